/*
 * Each client tick, finds the region that contains the player's block column in the current
 * dimension and shows its title once on entry. When regions overlap, the one with the smallest
 * bounding-box area wins, and ties go to the nearer bounds minimum corner by squared distance.
 * currentRegionId is cleared whenever there is no player, level or containing region, so entering
 * the same region again shows its title again.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.common.region.BlockPoint
import com.example.xaeroregions.common.region.Region
import com.example.xaeroregions.common.region.RegionGeometry
import net.minecraft.client.Minecraft
import java.util.UUID

object RegionTitleController {
    private var currentRegionId: UUID? = null

    fun onClientTick() {
        // The overlay countdown advances even on ticks that return early below.
        RegionTitleOverlay.tick()
        val player = Minecraft.getInstance().player
        if (player == null) {
            currentRegionId = null
            return
        }

        val level = player.level()
        if (level == null) {
            currentRegionId = null
            return
        }

        val point = BlockPoint(player.blockPosition().x, player.blockPosition().z)
        val dimension = ClientDimensionMatcher.normalize(level.dimension().location().toString())
        val region = ClientRegionStore.allInDimension(dimension)
            .asSequence()
            .filter { RegionGeometry.pointInPolygon(point, it.vertices) }
            .minWithOrNull(
                compareBy<Region> { boundsArea(it) }
                    .thenBy { distanceTo(point, BlockPoint(it.bounds.minX, it.bounds.minZ)) },
            )
            ?: run {
                // Leaving every region resets the id, so re-entering counts as a change.
                currentRegionId = null
                return
            }

        // Staying in the same region shows nothing, so the title appears only on a change.
        if (currentRegionId == region.id) {
            return
        }

        currentRegionId = region.id
        // The Travelers title bridge is tried first, and the overlay is used only when show
        // returns false.
        if (
            !TravelersTitleBridge.show(region)
        ) {
            RegionTitleOverlay.show(region)
        }
    }

    private fun boundsArea(region: Region): Long {
        val width = region.bounds.maxX.toLong() - region.bounds.minX.toLong() + 1L
        val height = region.bounds.maxZ.toLong() - region.bounds.minZ.toLong() + 1L
        return width * height
    }

    private fun distanceTo(a: BlockPoint, b: BlockPoint): Long {
        val dx = a.x.toLong() - b.x.toLong()
        val dz = a.z.toLong() - b.z.toLong()
        return dx * dx + dz * dz
    }
}
