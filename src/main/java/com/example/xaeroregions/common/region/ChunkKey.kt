package com.example.xaeroregions.common.region

/**
 * Identifies a chunk inside a dimension. The chunk-XZ pair can be packed into a Long.
 */
data class ChunkKey(val dimension: String, val x: Int, val z: Int) {
    fun packedXZ(): Long = pack(x, z)

    companion object {
        // z fills the high 32 bits; masking x stops a negative x from sign-extending over z, so
        // pack(-1, 0) is 0x00000000FFFFFFFF.
        fun pack(x: Int, z: Int): Long = (z.toLong() shl 32) or (x.toLong() and 0xFFFFFFFFL)
        fun unpackX(key: Long): Int = key.toInt()
        fun unpackZ(key: Long): Int = (key ushr 32).toInt()
    }
}
