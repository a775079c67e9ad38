/*
 * Mirrors the player's point markers on the client, keyed by id: a full sync replaces them all,
 * single updates insert or overwrite, deletes drop one, and rendering filters them by dimension.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.common.region.RegionPointMarker
import java.util.UUID

/**
 * The local player's point markers, as the server last sent them.
 */
object ClientPointStore {
    /**
     * Keeps insertion order, and an upsert of an existing id keeps that id's position.
     */
    private val points = LinkedHashMap<UUID, RegionPointMarker>()

    fun replaceAll(values: Collection<RegionPointMarker>) {
        points.clear()
        values.forEach { points[it.id] = it }
    }

    fun upsert(point: RegionPointMarker) {
        points[point.id] = point
    }

    fun remove(id: UUID) {
        points.remove(id)
    }

    fun allInDimension(dimension: String): List<RegionPointMarker> =
        points.values.filter { ClientDimensionMatcher.matches(it.dimension, dimension) }
}
