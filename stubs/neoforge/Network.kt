// Stand-in for NeoForge's payload sending (net.neoforged.neoforge.network): hands payloads to the
// host's connections.
package net.neoforged.neoforge.network

import host.Host
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.level.ServerPlayer

/**
 * Each method here takes one payload, whereas NeoForge's also accept further payloads.
 */
object PacketDistributor {
    fun sendToServer(payload: CustomPacketPayload) = Host.current.network.sendToServer(payload)

    fun sendToPlayer(player: ServerPlayer, payload: CustomPacketPayload) = Host.current.network.sendToPlayer(player, payload)

    fun sendToAllPlayers(payload: CustomPacketPayload) =
        Host.current.server.playerList.players.toList().forEach { sendToPlayer(it, payload) }
}
