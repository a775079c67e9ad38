// Host stand-in: the connections between the integrated server and its players. Every payload is
// encoded with its registered codec and decoded on the other side before its handler runs.
package host

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.PacketFlow
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.event.PayloadRegistration
import net.neoforged.neoforge.network.handling.IPayloadContext
import java.util.concurrent.CompletableFuture

class Network(private val host: Host) {
    val registrations = LinkedHashMap<String, PayloadRegistration<*>>()
    private val deliveries = ArrayDeque<() -> Unit>()
    private val serverWork = ArrayDeque<Runnable>()
    val clientWork = ArrayDeque<Runnable>()

    /**
     * From the local client, or with [from] from any player's client.
     */
    fun sendToServer(payload: CustomPacketPayload, from: ServerPlayer? = host.localServerPlayer()) {
        val sender = from ?: throw IllegalStateException("No client is connected to send ${payload.type()}")
        val (registration, bytes) = encode(payload, PacketFlow.SERVERBOUND)
        deliveries += {
            if (sender in host.server.playerList.players) {
                registration.handler.handle(registration.codec.decode(RegistryFriendlyByteBuf(bytes)), ServerContext(sender))
            }
        }
    }

    fun sendToPlayer(player: ServerPlayer, payload: CustomPacketPayload) {
        val (registration, bytes) = encode(payload, PacketFlow.CLIENTBOUND)
        // Each clientbound payload is decoded and printed for any player, but its handler runs
        // only when that player is the local client. In NeoForge, every player's own client
        // receives and handles its payloads.
        deliveries += {
            val decoded = registration.codec.decode(RegistryFriendlyByteBuf(bytes))
            Host.print("[${player.gameProfile.name}] <- $decoded")
            host.client?.takeIf { it.name == player.gameProfile.name }?.let { client ->
                registration.handler.handle(decoded, ClientContext(client))
            }
        }
    }

    /**
     * Delivers payloads and runs queued work until nothing is left.
     */
    fun pump() {
        var steps = 0
        while (steps++ < 100_000) {
            val next: () -> Unit = deliveries.removeFirstOrNull()
                ?: serverWork.removeFirstOrNull()?.let { task -> { task.run() } }
                ?: clientWork.removeFirstOrNull()?.let { task -> { task.run() } }
                ?: return
            next()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun encode(payload: CustomPacketPayload, flow: PacketFlow): Pair<PayloadRegistration<CustomPacketPayload>, ByteArray> {
        val registration = registrations[payload.type().id.toString()] as PayloadRegistration<CustomPacketPayload>?
        require(registration != null && flow in registration.flows) { "Payload ${payload.type()} is not registered to travel $flow" }
        val buffer = RegistryFriendlyByteBuf()
        registration.codec.encode(buffer, payload)
        return registration to buffer.toByteArray()
    }

    private fun queue(queue: ArrayDeque<Runnable>, task: Runnable): CompletableFuture<Void?> {
        val future = CompletableFuture<Void?>()
        queue += Runnable {
            try {
                task.run()
                future.complete(null)
            } catch (error: Throwable) {
                future.completeExceptionally(error)
            }
        }
        return future
    }

    private inner class ServerContext(private val player: ServerPlayer) : IPayloadContext {
        override fun player(): Player = player
        override fun flow() = PacketFlow.SERVERBOUND
        override fun enqueueWork(task: Runnable) = queue(serverWork, task)
        override fun disconnect(reason: Component) = host.disconnect(player, reason)
    }

    private inner class ClientContext(private val client: ClientSide) : IPayloadContext {
        override fun player(): Player = client.player
        override fun flow() = PacketFlow.CLIENTBOUND
        override fun enqueueWork(task: Runnable) = queue(clientWork, task)
        override fun disconnect(reason: Component) = host.disconnect(host.localServerPlayer()!!, reason)
    }
}
