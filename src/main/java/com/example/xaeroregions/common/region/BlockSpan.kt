package com.example.xaeroregions.common.region

/**
 * One row of blocks inside a region: blocks startX..endX (inclusive) at block row z.
 */
data class BlockSpan(val z: Int, val startX: Int, val endX: Int)
