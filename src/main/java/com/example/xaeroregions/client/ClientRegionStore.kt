/*
 * Holds the client's copy of regions in a RegionIndex, along with the two permission flags sent by
 * the server. It answers management and visibility queries by filtering that copy.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.common.region.Region
import com.example.xaeroregions.common.region.RegionIndex
import java.util.UUID

object ClientRegionStore {
    private val index = RegionIndex()
    /**
     * Both flags stay false until a permission payload arrives.
     */
    var canCreateRegions: Boolean = false
        private set
    var canManageAllRegions: Boolean = false
        private set

    fun replaceAll(regions: Collection<Region>) = index.replaceAll(regions)

    fun upsert(region: Region) = index.upsert(region)

    fun remove(id: UUID) = index.remove(id)

    fun setPermission(canCreate: Boolean, canManageAll: Boolean) {
        canCreateRegions = canCreate
        canManageAllRegions = canManageAll
    }

    /**
     * && binds tighter than ||, so manage-all alone grants access. Otherwise the player needs
     * create permission and must be the region's creator, and a null player id then always fails.
     */
    fun canManage(region: Region, playerId: UUID?): Boolean {
        return canManageAllRegions || canCreateRegions && playerId != null && region.createdBy == playerId
    }

    fun all(): List<Region> = index.all()

    fun allInDimension(dimension: String): List<Region> = index.all().filter { ClientDimensionMatcher.matches(it.dimension, dimension) }

    /**
     * The overlap test includes its edges: a region spanning chunks 5..10 counts for a view of
     * 10..20 because 10 >= 10.
     */
    fun visibleCandidates(dimension: String, minChunkX: Int, minChunkZ: Int, maxChunkX: Int, maxChunkZ: Int): List<Region> {
        return index.all().filter { region ->
            ClientDimensionMatcher.matches(region.dimension, dimension) &&
                region.bounds.maxChunkX() >= minChunkX &&
                region.bounds.minChunkX() <= maxChunkX &&
                region.bounds.maxChunkZ() >= minChunkZ &&
                region.bounds.minChunkZ() <= maxChunkZ
        }
    }
}
