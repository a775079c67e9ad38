/*
 * Holds a rectangle of chunk coordinates, which is empty when either axis has its min above its
 * max.
 */
package com.example.xaeroregions.client

data class ChunkBounds(
    val minX: Int,
    val minZ: Int,
    val maxX: Int,
    val maxZ: Int
) {
    val isEmpty: Boolean
        get() = minX > maxX || minZ > maxZ
}
