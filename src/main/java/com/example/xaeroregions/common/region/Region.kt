/*
 * Models a polygon region in one dimension with display styling and audit fields. Construction
 * validates the data, derived geometry is computed lazily once per instance, and
 * withServerMetadata returns a normalized, stamped copy.
 */
package com.example.xaeroregions.common.region

import java.util.UUID

data class Region(
    val id: UUID,
    val dimension: String,
    val vertices: List<BlockPoint>,
    val argb: Int,
    val opacity: Float,
    val name: String,
    val category: String?,
    val icon: RegionIconRef,
    val anchor: BlockPoint?,
    val createdAt: Long,
    val updatedAt: Long,
    val createdBy: UUID?,
    val updatedBy: UUID?,
) {
    /**
     * This also runs for every copy(), so each Region instance holds at least three vertices, an
     * in-range opacity and in-range text lengths.
     */
    init {
        require(vertices.size >= 3) { "A region must have at least three vertices." }
        require(opacity in 0.0f..1.0f) { "Opacity must be between 0 and 1." }
        require(name.length <= MAX_NAME_LENGTH) { "Region name is too long." }
        require((category?.length ?: 0) <= MAX_CATEGORY_LENGTH) { "Region category is too long." }
    }

    val bounds: RegionBounds by lazy { RegionGeometry.bounds(vertices) }

    // Chunk count of the bounding box, an upper bound for the covered area.
    val estimatedCoveredChunkArea: Long by lazy {
        // The +1L makes the multiplication Long; chunk X -1..1 and Z 0..0 give 3 × 1 = 3.
        val widthChunks = bounds.maxChunkX() - bounds.minChunkX() + 1L
        val depthChunks = bounds.maxChunkZ() - bounds.minChunkZ() + 1L
        widthChunks * depthChunks
    }
    val boundaryChunks: Set<Pair<Int, Int>> by lazy { RegionGeometry.edgeChunks(vertices) }
    val coveredChunks: Set<Pair<Int, Int>> by lazy { RegionGeometry.chunksForRegion(this) }

    fun displayName(): String = name.ifBlank { "Unnamed Region" }

    fun effectiveAnchor(): BlockPoint = anchor ?: RegionGeometry.centroid(vertices)

    /**
     * A blank name becomes "Unnamed Region" before trimming and a blank category becomes null;
     * creation fields are kept.
     */
    fun withServerMetadata(actor: UUID?, now: Long): Region = copy(
        opacity = opacity.coerceIn(0.0f, 1.0f),
        name = displayName().trim().take(MAX_NAME_LENGTH),
        category = RegionCategory.normalize(category)?.take(MAX_CATEGORY_LENGTH),
        updatedAt = now,
        updatedBy = actor,
    )

    companion object {
        const val MAX_NAME_LENGTH = 64
        const val MAX_CATEGORY_LENGTH = 48
    }
}
