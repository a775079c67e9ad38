package com.example.xaeroregions.common.region

/**
 * A block column in the X/Z plane.
 */
data class BlockPoint(val x: Int, val z: Int) {
    fun chunkX(): Int = floorDiv16(x)
    fun chunkZ(): Int = floorDiv16(z)

    companion object {
        // Rounds towards negative infinity, so block -1 lies in chunk -1.
        fun floorDiv16(value: Int): Int = Math.floorDiv(value, 16)
    }
}
