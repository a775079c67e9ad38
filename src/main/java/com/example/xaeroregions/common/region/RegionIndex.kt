package com.example.xaeroregions.common.region

import java.util.UUID

/**
 * Regions by id, in the order they were first added.
 */
class RegionIndex {
    private val regions = LinkedHashMap<UUID, Region>()

    fun replaceAll(values: Collection<Region>) {
        regions.clear()
        values.forEach { regions[it.id] = it }
    }

    fun upsert(region: Region) {
        regions[region.id] = region
    }

    fun remove(id: UUID) {
        regions.remove(id)
    }

    fun all(): List<Region> = regions.values.toList()
}
