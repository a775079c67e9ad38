/*
 * Orders regions by the value that RegionOverlayRenderer.projectedArea returns for the given
 * screen and map state. b is passed before a, so the largest value sorts first. The value is
 * recomputed on every comparison.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.common.region.Region
import net.minecraft.client.gui.screens.Screen

internal class ProjectedAreaComparator(
    private val screen: Screen,
    private val state: MapScreenState,
) : Comparator<Region> {
    override fun compare(a: Region, b: Region): Int =
        compareValues(
            RegionOverlayRenderer.projectedArea(screen, state, b),
            RegionOverlayRenderer.projectedArea(screen, state, a),
        )
}
