/*
 * Holds the pure size and distance checks used in drawing regions on the map. Callers pass in the
 * map scale, the camera position in blocks and a distance limit, and a limit of zero or less turns
 * off distance culling.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.common.region.RegionBounds
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object RegionRenderPolicy {
    private const val DETAILED_FOG_MIN_CHUNK_PIXELS = 8.0

    /**
     * This is the on-screen pixels per 16-block chunk; scale 1 with guiScale 2 gives 8, which
     * enables detailed fog. The floor on guiScale avoids dividing by zero.
     */
    fun useDetailedFog(scale: Double, guiScale: Double): Boolean =
        16.0 * scale / guiScale.coerceAtLeast(0.0001) >= DETAILED_FOG_MIN_CHUNK_PIXELS

    fun intersectsCameraDistance(
        bounds: RegionBounds,
        cameraX: Double,
        cameraZ: Double,
        distance: Int,
    ): Boolean {
        // A non-positive distance means there is no limit, so every region passes.
        if (distance <= 0) {
            return true
        }

        return bounds.maxX >= cameraX - distance &&
            bounds.minX <= cameraX + distance &&
            bounds.maxZ >= cameraZ - distance &&
            bounds.minZ <= cameraZ + distance
    }

    /**
     * A non-positive minimum disables the size check.
     */
    fun markerLargeEnough(projectedWidth: Int, projectedHeight: Int, minimumSize: Int): Boolean =
        minimumSize <= 0 || max(projectedWidth, projectedHeight) >= minimumSize

    fun clampChunkBoundsToDistance(
        minChunkX: Int,
        minChunkZ: Int,
        maxChunkX: Int,
        maxChunkZ: Int,
        cameraX: Double,
        cameraZ: Double,
        distance: Int,
    ): ChunkBounds {
        if (distance <= 0) {
            return ChunkBounds(minChunkX, minChunkZ, maxChunkX, maxChunkZ)
        }

        // floor, not truncation, maps negative block positions to the right chunk; cameraX 10 with
        // distance 40 gives floor(-30 / 16) = -2.
        val distanceMinChunkX = floor((cameraX - distance) / 16.0).toInt()
        val distanceMinChunkZ = floor((cameraZ - distance) / 16.0).toInt()
        val distanceMaxChunkX = floor((cameraX + distance) / 16.0).toInt()
        val distanceMaxChunkZ = floor((cameraZ + distance) / 16.0).toInt()

        // When the range lies outside the distance window, min can exceed max, which leaves an
        // empty range.
        return ChunkBounds(
            max(minChunkX, distanceMinChunkX),
            max(minChunkZ, distanceMinChunkZ),
            min(maxChunkX, distanceMaxChunkX),
            min(maxChunkZ, distanceMaxChunkZ),
        )
    }
}
