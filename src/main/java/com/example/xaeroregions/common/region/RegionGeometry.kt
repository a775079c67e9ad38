/*
 * Computes polygon geometry over integer block coordinates on the x–z plane: bounding boxes,
 * vertex averages, point containment, which 16-block chunks a polygon touches, and per-row block
 * spans inside a chunk. The chunk queries build on one another: chunksForRegion passes the
 * region's own chunk bounds to chunksForRegionWithin, which merges region.boundaryChunks with
 * chunks found by horizontal scanlines. scanlineSpansForChunk first rejects chunks using the
 * bounds and polygonIntersectsChunk, then scans each block row through its centre. Vertex lists
 * are treated as closed rings, with the last vertex joined back to the first. No state is kept
 * between calls, and each call returns a newly built collection.
 */
package com.example.xaeroregions.common.region

import kotlin.math.ceil
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object RegionGeometry {
    /**
     * One pass keeps running minimum and maximum values, so [(3,-2),(10,5),(7,0)] gives
     * RegionBounds(3,-2,10,5). An empty list fails the require check with
     * IllegalArgumentException.
     */
    fun bounds(vertices: List<BlockPoint>): RegionBounds {
        require(vertices.isNotEmpty()) { "vertices cannot be empty" }

        var minX = vertices.first().x
        var maxX = vertices.first().x
        var minZ = vertices.first().z
        var maxZ = vertices.first().z
        for (vertex in vertices.drop(1)) {
            minX = min(minX, vertex.x)
            maxX = max(maxX, vertex.x)
            minZ = min(minZ, vertex.z)
            maxZ = max(maxZ, vertex.z)
        }
        return RegionBounds(minX, minZ, maxX, maxZ)
    }

    fun centroid(vertices: List<BlockPoint>): BlockPoint {
        require(vertices.isNotEmpty()) { "vertices cannot be empty" }
        // Sums are taken as Long so large coordinates cannot overflow Int. The result is the plain
        // mean of the vertices, not the area centroid, and for a concave polygon it may lie
        // outside the shape.
        val averageX = vertices.sumOf { it.x.toLong() }.toDouble() / vertices.size
        val averageZ = vertices.sumOf { it.z.toLong() }.toDouble() / vertices.size
        // roundToInt rounds ties up, so x values 0 and 3 average to 1.5 and give 2.
        return BlockPoint(averageX.roundToInt(), averageZ.roundToInt())
    }

    // Even-odd ray casting, testing the centre of the block.
    fun pointInPolygon(point: BlockPoint, vertices: List<BlockPoint>): Boolean {
        var inside = false
        // Starting previous at the last index makes the first edge tested the closing edge from
        // the last vertex to the first. An empty list returns false.
        var previous = vertices.lastIndex
        val testX = point.x + 0.5
        val testZ = point.z + 0.5

        for (current in vertices.indices) {
            val currentPoint = vertices[current]
            val previousPoint = vertices[previous]
            // The half-open z comparison only picks edges that straddle testZ, so horizontal edges
            // are skipped and the division never has a zero divisor. Because testZ ends in .5 and
            // vertices are integers, no vertex ever lies exactly on the ray. A crossing counts
            // when it lies to the right of testX.
            val intersects =
                ((currentPoint.z > testZ) != (previousPoint.z > testZ)) &&
                    (testX < (previousPoint.x - currentPoint.x) * (testZ - currentPoint.z) /
                        (previousPoint.z - currentPoint.z) + currentPoint.x)
            if (intersects) {
                inside = !inside
            }
            previous = current
        }
        return inside
    }

    /**
     * Yields lazily, row by row in z and then x, covering the whole chunk rectangle without
     * testing the polygon.
     */
    fun chunksForBounds(bounds: RegionBounds): Sequence<Pair<Int, Int>> = sequence {
        for (chunkZ in bounds.minChunkZ()..bounds.maxChunkZ()) {
            for (chunkX in bounds.minChunkX()..bounds.maxChunkX()) {
                yield(chunkX to chunkZ)
            }
        }
    }

    fun chunksForRegion(region: Region): Set<Pair<Int, Int>> {
        return chunksForRegionWithin(
            region,
            region.bounds.minChunkX(),
            region.bounds.minChunkZ(),
            region.bounds.maxChunkX(),
            region.bounds.maxChunkZ(),
        )
    }

    fun chunksForRegionWithin(
        region: Region,
        requestedMinChunkX: Int,
        requestedMinChunkZ: Int,
        requestedMaxChunkX: Int,
        requestedMaxChunkZ: Int,
    ): Set<Pair<Int, Int>> {
        // Clamps the requested window to the region's chunk bounds and returns an empty set when
        // the two do not overlap.
        val minChunkX = max(region.bounds.minChunkX(), requestedMinChunkX)
        val minChunkZ = max(region.bounds.minChunkZ(), requestedMinChunkZ)
        val maxChunkX = min(region.bounds.maxChunkX(), requestedMaxChunkX)
        val maxChunkZ = min(region.bounds.maxChunkZ(), requestedMaxChunkZ)
        if (minChunkX > maxChunkX || minChunkZ > maxChunkZ) return emptySet()

        // The result starts with the precomputed boundary chunks inside the window. The linked set
        // keeps their order and drops duplicates that the scanlines add later.
        val result = region.boundaryChunks.asSequence()
            .filterTo(linkedSetOf()) { (chunkX, chunkZ) ->
                chunkX in minChunkX..maxChunkX && chunkZ in minChunkZ..maxChunkZ
            }

        for (chunkZ in minChunkZ..maxChunkZ) {
            // Clips this chunk row to the region's z extent; for example, chunkZ 2 covers 32 to
            // 47.999, and minZ 40 moves rowTop to 40.
            val rowTop = max(region.bounds.minZ.toDouble(), chunkZ * 16.0)
            val rowBottom = min(region.bounds.maxZ.toDouble(), chunkZ * 16.0 + 15.999)
            if (rowTop > rowBottom) continue

            // Sample each chunk row near its top, middle and bottom.
            val middleZ = (rowTop + rowBottom) * 0.5
            // Only three z values are sampled per row, so chunks the polygon touches solely
            // between samples come only from boundaryChunks.
            listOf(rowTop + 0.001, middleZ, rowBottom).forEach { z ->
                addScanlineChunks(region.vertices, z, chunkZ, minChunkX, maxChunkX, result)
            }
        }
        return result
    }

    /**
     * Samples each closed edge every stepBlocks or fewer blocks and maps samples to chunks with
     * floorDiv, so block -1 falls in chunk -1.
     */
    fun edgeChunks(vertices: List<BlockPoint>, stepBlocks: Int = 8): Set<Pair<Int, Int>> {
        val result = linkedSetOf<Pair<Int, Int>>()
        val step = max(1, stepBlocks)
        for (index in vertices.indices) {
            val start = vertices[index]
            val end = vertices[(index + 1) % vertices.size]
            val dx = end.x - start.x
            val dz = end.z - start.z
            // For dx=20 and step 8, steps is 20/8+1=3, so samples land at x offsets 0, 7, 13 and
            // 20.
            val steps = max(abs(dx), abs(dz)) / step + 1
            for (sample in 0..steps) {
                val t = if (steps == 0) 0.0 else sample.toDouble() / steps
                val x = (start.x + dx * t).roundToInt()
                val z = (start.z + dz * t).roundToInt()
                result += Math.floorDiv(x, 16) to Math.floorDiv(z, 16)
            }
        }
        return result
    }

    private fun addScanlineChunks(
        vertices: List<BlockPoint>,
        scanZ: Double,
        chunkZ: Int,
        minChunkX: Int,
        maxChunkX: Int,
        output: MutableSet<Pair<Int, Int>>,
    ) {
        // Collects the x values where edges cross the line z=scanZ, using the same half-open rule
        // as pointInPolygon.
        val intersections = mutableListOf<Double>()
        for (index in vertices.indices) {
            val start = vertices[index]
            val end = vertices[(index + 1) % vertices.size]
            val crossesHorizontally =
                (start.z <= scanZ && end.z > scanZ) || (end.z <= scanZ && start.z > scanZ)
            if (!crossesHorizontally) continue

            val t = (scanZ - start.z) / (end.z - start.z)
            intersections += start.x + t * (end.x - start.x)
        }

        intersections.sort()
        var index = 0
        // After sorting, crossings pair up as entry and exit. ceil and floor keep only whole
        // blocks between them, so 5.3 and 40.7 give blocks 6..40 and therefore chunks 0..2, then
        // clamped to the window.
        while (index + 1 < intersections.size) {
            val startBlock = ceil(intersections[index]).toInt()
            val endBlock = floor(intersections[index + 1]).toInt()
            if (startBlock <= endBlock) {
                val start = max(minChunkX, Math.floorDiv(startBlock, 16))
                val end = min(maxChunkX, Math.floorDiv(endBlock, 16))
                for (chunkX in start..end) output += chunkX to chunkZ
            }
            index += 2
        }
    }

    fun polygonIntersectsChunk(
        vertices: List<BlockPoint>,
        chunkX: Int,
        chunkZ: Int,
    ): Boolean {
        // The chunk counts as hit if any polygon vertex lies in it, if any corner block centre is
        // inside the polygon (this covers a chunk fully enclosed by the polygon), or if any edge
        // meets the chunk's rectangle.
        val minX = chunkX * 16
        val maxX = minX + 15
        val minZ = chunkZ * 16
        val maxZ = minZ + 15

        if (vertices.any { it.x in minX..maxX && it.z in minZ..maxZ }) return true

        val rectanglePoints = arrayOf(
            BlockPoint(minX, minZ),
            BlockPoint(maxX, minZ),
            BlockPoint(maxX, maxZ),
            BlockPoint(minX, maxZ),
        )
        if (rectanglePoints.any { pointInPolygon(it, vertices) }) return true

        // forEachEdge is inline, so this return leaves polygonIntersectsChunk directly.
        forEachEdge(vertices) { start, end ->
            if (
                segmentIntersectsRect(
                    start,
                    end,
                    minX.toDouble(),
                    minZ.toDouble(),
                    (maxX + 1).toDouble(),
                    (maxZ + 1).toDouble(),
                )
            ) {
                return true
            }
        }
        return false
    }

    fun scanlineSpansForChunk(
        region: Region,
        chunkX: Int,
        chunkZ: Int,
    ): List<BlockSpan> {
        // The cheap bounds test runs before the edge checks.
        if (!region.bounds.intersectsChunk(chunkX, chunkZ)) return emptyList()
        if (!polygonIntersectsChunk(region.vertices, chunkX, chunkZ)) return emptyList()

        val minZ = max(region.bounds.minZ, chunkZ * 16)
        val maxZ = min(region.bounds.maxZ, chunkZ * 16 + 15)
        val minX = chunkX * 16
        val maxX = chunkX * 16 + 15
        val spans = ArrayList<BlockSpan>(16)

        for (z in minZ..maxZ) {
            // Each row is scanned through block centres, so a vertex z, which is always an
            // integer, never lies on the scanline.
            val scanZ = z + 0.5
            val xs = mutableListOf<Double>()
            forEachEdge(region.vertices) { start, end ->
                val crosses = (start.z <= scanZ && end.z > scanZ) || (end.z <= scanZ && start.z > scanZ)
                if (crosses) {
                    val t = (scanZ - start.z) / (end.z - start.z)
                    xs += start.x + t * (end.x - start.x)
                }
            }
            xs.sort()

            var index = 0
            while (index + 1 < xs.size) {
                // Spans are clamped to the chunk's columns; crossings 3.2 and 9.0 in chunk 0 give
                // BlockSpan(z, 4, 9).
                val start = max(minX, ceil(xs[index]).toInt())
                val end = min(maxX, floor(xs[index + 1]).toInt())
                if (start <= end) spans += BlockSpan(z, start, end)
                index += 2
            }
        }
        return spans
    }

    /**
     * Uses the same edge sampling as edgeChunks but returns block points. Each edge includes both
     * of its ends, so a shared vertex appears twice in the list.
     */
    fun sampledEdgePoints(vertices: List<BlockPoint>, stepBlocks: Int = 1): List<BlockPoint> {
        val step = max(1, stepBlocks)
        val result = mutableListOf<BlockPoint>()
        forEachEdge(vertices) { start, end ->
            val dx = end.x - start.x
            val dz = end.z - start.z
            val steps = max(abs(dx), abs(dz)) / step + 1
            for (index in 0..steps) {
                val t = if (steps == 0) 0.0 else index.toDouble() / steps
                result += BlockPoint(
                    x = (start.x + dx * t).roundToInt(),
                    z = (start.z + dz * t).roundToInt(),
                )
            }
        }
        return result
    }

    // Calls action for every edge, including the closing edge back to the first vertex.
    private inline fun forEachEdge(
        vertices: List<BlockPoint>,
        action: (BlockPoint, BlockPoint) -> Unit,
    ) {
        for (index in vertices.indices) {
            // The modulo wraps the last index back to 0. A single vertex yields one edge from the
            // point to itself.
            action(vertices[index], vertices[(index + 1) % vertices.size])
        }
    }

    /**
     * An edge meets the rectangle if either endpoint lies inside it, bounds included, or if the
     * edge crosses one of its four sides. An edge lying wholly inside is caught by the endpoint
     * tests.
     */
    private fun segmentIntersectsRect(
        start: BlockPoint,
        end: BlockPoint,
        minX: Double,
        minZ: Double,
        maxX: Double,
        maxZ: Double,
    ): Boolean {
        if (start.x.toDouble() in minX..maxX && start.z.toDouble() in minZ..maxZ) return true
        if (end.x.toDouble() in minX..maxX && end.z.toDouble() in minZ..maxZ) return true
        return linesIntersect(
            start.x.toDouble(), start.z.toDouble(), end.x.toDouble(), end.z.toDouble(),
            minX, minZ, maxX, minZ,
        ) || linesIntersect(
            start.x.toDouble(), start.z.toDouble(), end.x.toDouble(), end.z.toDouble(),
            maxX, minZ, maxX, maxZ,
        ) || linesIntersect(
            start.x.toDouble(), start.z.toDouble(), end.x.toDouble(), end.z.toDouble(),
            maxX, maxZ, minX, maxZ,
        ) || linesIntersect(
            start.x.toDouble(), start.z.toDouble(), end.x.toDouble(), end.z.toDouble(),
            minX, maxZ, minX, minZ,
        )
    }

    private fun linesIntersect(
        ax: Double,
        az: Double,
        bx: Double,
        bz: Double,
        cx: Double,
        cz: Double,
        dx: Double,
        dz: Double,
    ): Boolean {
        val o1 = orient(ax, az, bx, bz, cx, cz)
        val o2 = orient(ax, az, bx, bz, dx, dz)
        val o3 = orient(cx, cz, dx, dz, ax, az)
        val o4 = orient(cx, cz, dx, dz, bx, bz)
        // Each segment's endpoints must lie on opposite sides of the other segment's line, or on
        // that line; the <= comparison counts touching as intersecting.
        return o1 * o2 <= 0.0 && o3 * o4 <= 0.0
    }

    /**
     * This is the cross product of q−p and r−p; its sign tells which side of the line from p to q
     * the point r lies on, and zero means the three points are collinear.
     */
    private fun orient(
        px: Double,
        pz: Double,
        qx: Double,
        qz: Double,
        rx: Double,
        rz: Double,
    ): Double = (qx - px) * (rz - pz) - (qz - pz) * (rx - px)
}
