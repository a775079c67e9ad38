/*
 * Decides what a server player may do with regions, reading the server permission policy again on
 * every call. Operator status means holding the policy's permission level; operators can create
 * and manage all regions, while non-operators can create regions only when the policy flag allows
 * it. They can manage only regions they created, and only under that same flag. The internal
 * overloads take plain values instead of a player.
 */
package com.example.xaeroregions.server

import com.example.xaeroregions.common.region.Region
import java.util.UUID
import net.minecraft.server.level.ServerPlayer

object RegionPermissions {

    fun grant(player: ServerPlayer): RegionPermissionGrant {
        val policy = RegionServerConfig.policy()
        val operator = player.hasPermissions(policy.permissionLevel)
        return RegionPermissionGrant(
            canCreateRegions = operator || policy.allowNonOperatorRegionCreation,
            canManageAllRegions = operator,
        )
    }

    fun canCreate(player: ServerPlayer): Boolean = grant(player).canCreateRegions

    fun canManage(player: ServerPlayer, region: Region): Boolean {
        val policy = RegionServerConfig.policy()
        return canManage(
            operator = player.hasPermissions(policy.permissionLevel),
            allowPlayerRegions = policy.allowNonOperatorRegionCreation,
            playerId = player.uuid,
            ownerId = region.createdBy,
        )
    }

    fun canAdminister(player: ServerPlayer): Boolean = player.hasPermissions(RegionServerConfig.policy().permissionLevel)

    internal fun canCreate(
        operator: Boolean,
        policy: RegionPermissionPolicy,
    ): Boolean = operator || policy.allowNonOperatorRegionCreation

    /**
     * With the flag on, a non-operator gets false for a region whose ownerId is null, since null
     * never equals their UUID.
     */
    internal fun canManage(
        operator: Boolean,
        allowPlayerRegions: Boolean,
        playerId: UUID,
        ownerId: UUID?,
    ): Boolean = operator || (allowPlayerRegions && ownerId == playerId)
}
