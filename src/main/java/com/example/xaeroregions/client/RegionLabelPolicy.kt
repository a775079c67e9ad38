/*
 * Shows a label only when the projected region exceeds the label by 12 horizontally and 8
 * vertically; for example, a 40-wide label needs at least 52.
 */
package com.example.xaeroregions.client

object RegionLabelPolicy {
    private const val HORIZONTAL_MARGIN = 12
    private const val VERTICAL_MARGIN = 8

    fun shouldRender(
        enabled: Boolean,
        projectedRegionWidth: Int,
        projectedRegionHeight: Int,
        labelWidth: Int,
        labelHeight: Int
    ): Boolean {
        return enabled &&
            projectedRegionWidth >= labelWidth + HORIZONTAL_MARGIN &&
            projectedRegionHeight >= labelHeight + VERTICAL_MARGIN
    }
}
