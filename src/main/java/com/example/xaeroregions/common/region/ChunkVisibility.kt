package com.example.xaeroregions.common.region

/**
 * Tells whether a chunk has been explored on the map.
 */
interface ChunkVisibility {
    fun isExplored(dimension: String, chunkX: Int, chunkZ: Int): Boolean
}
