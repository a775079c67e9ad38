/*
 * Stores an icon's size and pixel array. Equality and hashing are overridden because a data class
 * compares arrays by reference, and the overrides make icons with identical contents equal.
 */
package com.example.xaeroregions.client

data class PixelIcon(
    val width: Int,
    val height: Int,
    val pixels: IntArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PixelIcon) return false
        return width == other.width &&
            height == other.height &&
            pixels.contentEquals(other.pixels)
    }

    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + pixels.contentHashCode()
        return result
    }
}
