/*
 * Holds an inclusive block-coordinate rectangle, checked non-empty at construction, and maps it to
 * chunk indices and chunk overlap tests.
 */
package com.example.xaeroregions.common.region

data class RegionBounds(
    val minX: Int,
    val minZ: Int,
    val maxX: Int,
    val maxZ: Int,
) {
    init {
        require(minX <= maxX) { "minX must be <= maxX" }
        require(minZ <= maxZ) { "minZ must be <= maxZ" }
    }

    fun minChunkX(): Int = BlockPoint.floorDiv16(minX)
    fun maxChunkX(): Int = BlockPoint.floorDiv16(maxX)
    fun minChunkZ(): Int = BlockPoint.floorDiv16(minZ)
    fun maxChunkZ(): Int = BlockPoint.floorDiv16(maxZ)

    /**
     * Chunk n spans blocks 16n..16n+15, so chunk -1 covers -16..-1; bounds that only touch a chunk
     * edge still count as overlapping.
     */
    fun intersectsChunk(chunkX: Int, chunkZ: Int): Boolean {
        val chunkMinX = chunkX * 16
        val chunkMaxX = chunkMinX + 15
        val chunkMinZ = chunkZ * 16
        val chunkMaxZ = chunkMinZ + 15
        return maxX >= chunkMinX && minX <= chunkMaxX && maxZ >= chunkMinZ && minZ <= chunkMaxZ
    }
}
