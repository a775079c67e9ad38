/*
 * Tests region geometry and fog clipping on a square that spans negative and positive chunks. It
 * covers chunk maths, covered chunks, the point-in-polygon test, per-chunk scanline spans and the
 * anchor. It then checks which chunks and spans stay visible for a chosen set of explored chunks,
 * and how the anchor falls back when the centroid is hidden.
 */
package com.example.xaeroregions

import com.example.xaeroregions.common.region.BlockPoint
import com.example.xaeroregions.common.region.BlockSpan
import com.example.xaeroregions.common.region.ChunkKey
import com.example.xaeroregions.common.region.ChunkVisibility
import com.example.xaeroregions.common.region.FogClipper
import com.example.xaeroregions.common.region.RegionGeometry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GeometryTest {
    // A square across the origin: blocks -20..11 on both axes, chunks -2..0.
    private val square = region(-20, -20, 12, -20, 12, 12, -20, 12)

    /**
     * A ChunkVisibility that reports only the listed chunk pairs as explored, whatever the
     * dimension.
     */
    private fun explored(vararg chunks: Pair<Int, Int>) = object : ChunkVisibility {
        override fun isExplored(dimension: String, chunkX: Int, chunkZ: Int) = (chunkX to chunkZ) in chunks
    }

    @Test
    fun `chunks, spans and point tests across negative coordinates`() {
        // Block -1 lies in chunk -1 and block 16 in chunk 1, which shows the floor division.
        assertEquals(BlockPoint(-1, 15).chunkX() to BlockPoint(-1, 16).chunkZ(), -1 to 1)
        assertEquals((-2..0).flatMap { z -> (-2..0).map { x -> x to z } }.toSet(), square.coveredChunks)
        // The minimum corner (-20, -20) counts as inside, while x = 12 on the far edge counts as
        // outside, matching blocks -20..11.
        assertTrue(RegionGeometry.pointInPolygon(BlockPoint(-20, -20), square.vertices))
        assertFalse(RegionGeometry.pointInPolygon(BlockPoint(12, 0), square.vertices))
        // Chunk (-2, -2) spans blocks -32..-17: the square covers columns -20..-17 of rows -20..-17.
        assertEquals((-20..-17).map { BlockSpan(it, -20, -17) }, RegionGeometry.scanlineSpansForChunk(square, -2, -2))
        // A thin triangle whose only interior lies in chunk (1, 0).
        val triangle = region(16, 0, 31, 0, 16, 15)
        // The triangle (16,0), (31,0), (16,15) stays within blocks 16..31 and 0..15, which is
        // chunk (1, 0).
        assertEquals(setOf(1 to 0), triangle.coveredChunks)
        // The anchor is the vertex average: (16 + 31 + 16) / 3 = 21 and (0 + 0 + 15) / 3 = 5.
        assertEquals(BlockPoint(21, 5), triangle.effectiveAnchor())
    }

    @Test
    fun `fog clipping keeps explored chunks only`() {
        val visibility = explored(-1 to -1, 0 to 0, 5 to 5)
        // Explored chunk (5, 5) lies outside the square, and narrowing the range to start at 0
        // drops (-1, -1).
        assertEquals(setOf(ChunkKey("minecraft:overworld", -1, -1), ChunkKey("minecraft:overworld", 0, 0)), FogClipper.visibleChunks(square, visibility, -5, -5, 5, 5))
        assertEquals(setOf(ChunkKey("minecraft:overworld", 0, 0)), FogClipper.visibleChunks(square, visibility, 0, 0, 5, 5))
        assertEquals(setOf(ChunkKey("minecraft:overworld", -1, -1)), FogClipper.visibleSpans(square, visibility, null, null, -1, null).keys)
        // The square covers nine chunks and only two of them are explored.
        assertFalse(FogClipper.fullyExplored(square, visibility))
    }

    @Test
    fun `anchor falls back to the nearest explored vertex or chunk centre`() {
        // The centroid (-4, -4) lies in chunk (-1, -1).
        assertEquals(BlockPoint(-4, -4), FogClipper.anchorVisibleOrFallback(square, explored(-1 to -1)))
        // With only chunk (0, 0) explored, the result is (8, 8), eight blocks into that chunk on
        // each axis.
        assertEquals(BlockPoint(8, 8), FogClipper.anchorVisibleOrFallback(square, explored(0 to 0)))
        // (-20, 12) is the square's vertex that lies in chunk (-2, 0).
        assertEquals(BlockPoint(-20, 12), FogClipper.anchorVisibleOrFallback(square, explored(-2 to 0)))
        // When no chunk is explored there is no anchor.
        assertNull(FogClipper.anchorVisibleOrFallback(square, explored()))
    }
}
