/*
 * A screen rectangle with inclusive edges: two rectangles that share only a border still count as
 * intersecting.
 */
package com.example.xaeroregions.client

data class MarkerRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    fun intersects(other: MarkerRect): Boolean {
        return left <= other.right &&
            right >= other.left &&
            top <= other.bottom &&
            bottom >= other.top
    }
}
