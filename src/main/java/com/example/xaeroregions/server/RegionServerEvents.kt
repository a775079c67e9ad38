/*
 * Handles server-side player events for region syncing. On login the player gets a full region
 * sync. When their game mode changes, they get their current region permissions again. Every tenth
 * tick, any points waiting for the player to enter their current chunk are removed from saved
 * state, and the client is told to delete each one.
 */
package com.example.xaeroregions.server

import com.example.xaeroregions.common.region.BlockPoint
import com.example.xaeroregions.network.PermissionPayload
import com.example.xaeroregions.network.RegionNetwork
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.tick.PlayerTickEvent
import net.neoforged.neoforge.network.PacketDistributor

object RegionServerEvents {
    fun onPlayerLoggedIn(event: PlayerEvent.PlayerLoggedInEvent) {
        // Only server players are handled; other entity types return early.
        val player = event.entity as? ServerPlayer ?: return
        RegionNetwork.sendFullSync(player)
    }

    fun onPlayerChangedGameMode(event: PlayerEvent.PlayerChangeGameModeEvent) {
        val player = event.entity as? ServerPlayer ?: return
        PacketDistributor.sendToPlayer(player, permissionPayload(player))
    }

    fun onPlayerTick(event: PlayerTickEvent.Post) {
        val player = event.entity as? ServerPlayer ?: return
        // Only check every 10 ticks.
        if (player.level().isClientSide || player.tickCount % 10 != 0) {
            return
        }

        // Dimension key as a resource-location string, for example "minecraft:overworld", matching
        // how points are filtered.
        val dimension = player.level().dimension().location().toString()
        val stateData = RegionSavedData.get(player.server)
        // Points waiting for this player to enter the current chunk are consumed and removed on the client.
        val revealed = stateData.consumeWaitEnterPoints(
            owner = player.uuid,
            dimension = dimension,
            chunkX = BlockPoint.floorDiv16(player.blockX),
            chunkZ = BlockPoint.floorDiv16(player.blockZ),
        )
        // Sends one delete message per consumed point, by id; an empty result sends nothing.
        revealed.forEach { RegionNetwork.sendPointDelete(player, it.id) }
    }

    /**
     * Copies only the two creation and management flags from the grant into the network payload.
     */
    private fun permissionPayload(player: ServerPlayer): PermissionPayload {
        val permission = RegionPermissions.grant(player)
        return PermissionPayload(
            canCreateRegions = permission.canCreateRegions,
            canManageAllRegions = permission.canManageAllRegions,
        )
    }
}
