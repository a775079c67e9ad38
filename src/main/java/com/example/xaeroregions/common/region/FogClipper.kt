package com.example.xaeroregions.common.region

/**
 * Computes which parts of a region are visible (covered by at least one explored chunk).
 *
 * This is pure logic on region geometry + a ChunkVisibility implementation.
 */
object FogClipper {
    /**
     * Above this estimated chunk area, bounded queries go through RegionGeometry, and the anchor
     * fallback samples only boundary chunks.
     */
    private const val MAX_CACHED_REGION_CHUNKS = 65_536L

    /**
     * Returns the set of chunks (within [minChunkX..maxChunkX] x [minChunkZ..maxChunkZ])
     * that belong to [region] AND are currently explored.
     */
    fun visibleChunks(
        region: Region,
        visibility: ChunkVisibility,
        minChunkX: Int,
        minChunkZ: Int,
        maxChunkX: Int,
        maxChunkZ: Int
    ): Set<ChunkKey> {
        return regionChunksWithin(region, minChunkX, minChunkZ, maxChunkX, maxChunkZ)
            .asSequence()
            .filter { (cx, cz) -> cx in minChunkX..maxChunkX && cz in minChunkZ..maxChunkZ }
            .filter { (cx, cz) ->
                visibility.isExplored(region.dimension, cx, cz)
            }
            .mapTo(mutableSetOf()) { (cx, cz) -> ChunkKey(region.dimension, cx, cz) }
    }

    /** Returns chunk-aligned spans for visible chunks inside a region. */
    fun visibleSpans(region: Region, visibility: ChunkVisibility): Map<ChunkKey, List<BlockSpan>> =
        visibleSpans(region, visibility, null, null, null, null)

    /**
     * Returns chunk-aligned spans for visible chunks within the viewport inside a region.
     * If bounds are omitted, this falls back to scanning the region chunk set.
     */
    fun visibleSpans(
        region: Region,
        visibility: ChunkVisibility,
        minChunkX: Int?,
        minChunkZ: Int?,
        maxChunkX: Int?,
        maxChunkZ: Int?
    ): Map<ChunkKey, List<BlockSpan>> {
        val result = LinkedHashMap<ChunkKey, List<BlockSpan>>()
        // The windowed lookup needs all four bounds. With only some bounds given, every covered
        // chunk is scanned and the per-side checks below apply the ones present.
        val chunks = if (minChunkX != null && minChunkZ != null && maxChunkX != null && maxChunkZ != null) {
            regionChunksWithin(region, minChunkX, minChunkZ, maxChunkX, maxChunkZ)
        } else {
            region.coveredChunks
        }
        for ((cx, cz) in chunks) {
            if (minChunkX != null && cx < minChunkX) continue
            if (maxChunkX != null && cx > maxChunkX) continue
            if (minChunkZ != null && cz < minChunkZ) continue
            if (maxChunkZ != null && cz > maxChunkZ) continue
            if (!visibility.isExplored(region.dimension, cx, cz)) continue
            val spans = RegionGeometry.scanlineSpansForChunk(region, cx, cz)
            // Chunks whose scanline spans come back empty are left out of the map.
            if (spans.isNotEmpty()) {
                result[ChunkKey(region.dimension, cx, cz)] = spans
            }
        }
        return result
    }

    /**
     * Returns the region anchor if it is explored; otherwise the explored vertex or chunk
     * center nearest to the anchor, or null if nothing is explored yet.
     */
    fun anchorVisibleOrFallback(region: Region, visibility: ChunkVisibility): BlockPoint? {
        val anchor = region.effectiveAnchor()
        if (visibility.isExplored(region.dimension, anchor.chunkX(), anchor.chunkZ())) return anchor
        // Look for any of the region's vertices or chunks that is explored.
        val candidates = mutableListOf<BlockPoint>()
        candidates.addAll(region.vertices)
        val sampleChunks = if (region.estimatedCoveredChunkArea <= MAX_CACHED_REGION_CHUNKS) {
            region.coveredChunks
        } else {
            // Large regions only sample their boundary chunks.
            region.boundaryChunks
        }
        for ((cx, cz) in sampleChunks) {
            if (!visibility.isExplored(region.dimension, cx, cz)) continue
            // Chunk centre at 16 blocks per chunk, so chunk (2, -1) gives block (40, -8).
            candidates.add(BlockPoint(cx * 16 + 8, cz * 16 + 8))
        }
        // Vertices were added unchecked, so they are filtered here. On a distance tie the earlier
        // candidate wins, so vertices beat chunk centres. An empty list yields null.
        return candidates
            .filter { visibility.isExplored(region.dimension, it.chunkX(), it.chunkZ()) }
            .minByOrNull { squaredDistance(anchor, it) }
    }

    /**
     * Returns whether every chunk in the region is currently explored.
     */
    fun fullyExplored(region: Region, visibility: ChunkVisibility): Boolean {
        // Walks every covered chunk whatever the region size. A region with no covered chunks
        // counts as fully explored.
        return region.coveredChunks.all { (cx, cz) -> visibility.isExplored(region.dimension, cx, cz) }
    }

    private fun regionChunksWithin(
        region: Region,
        minChunkX: Int,
        minChunkZ: Int,
        maxChunkX: Int,
        maxChunkZ: Int
    ): Set<Pair<Int, Int>> =
        if (region.estimatedCoveredChunkArea <= MAX_CACHED_REGION_CHUNKS) {
            region.coveredChunks.filterTo(LinkedHashSet()) { (cx, cz) ->
                cx in minChunkX..maxChunkX && cz in minChunkZ..maxChunkZ
            }
        } else {
            RegionGeometry.chunksForRegionWithin(region, minChunkX, minChunkZ, maxChunkX, maxChunkZ)
        }

    private fun squaredDistance(a: BlockPoint, b: BlockPoint): Long {
        // Widened to Long before subtracting and squaring so that large block coordinates cannot
        // overflow Int.
        val dx = a.x.toLong() - b.x
        val dz = a.z.toLong() - b.z
        return dx * dx + dz * dz
    }
}
