// Stand-in for NeoForge's payload registration (net.neoforged.neoforge.network.event).
package net.neoforged.neoforge.network.event

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.PacketFlow
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.neoforged.bus.api.Event
import net.neoforged.neoforge.network.handling.IPayloadHandler

/**
 * One registered payload type: its codec, the directions it may travel and its handler.
 */
class PayloadRegistration<T : CustomPacketPayload>(
    val version: String,
    val type: CustomPacketPayload.Type<T>,
    val codec: StreamCodec<RegistryFriendlyByteBuf, T>,
    val flows: Set<PacketFlow>,
    val handler: IPayloadHandler<T>,
)

class PayloadRegistrar(private val version: String, private val registrations: MutableMap<String, PayloadRegistration<*>>) {
    fun <T : CustomPacketPayload> playToServer(type: CustomPacketPayload.Type<T>, codec: StreamCodec<RegistryFriendlyByteBuf, T>, handler: IPayloadHandler<T>) =
        add(type, codec, setOf(PacketFlow.SERVERBOUND), handler)

    fun <T : CustomPacketPayload> playToClient(type: CustomPacketPayload.Type<T>, codec: StreamCodec<RegistryFriendlyByteBuf, T>, handler: IPayloadHandler<T>) =
        add(type, codec, setOf(PacketFlow.CLIENTBOUND), handler)

    fun <T : CustomPacketPayload> playBidirectional(type: CustomPacketPayload.Type<T>, codec: StreamCodec<RegistryFriendlyByteBuf, T>, handler: IPayloadHandler<T>) =
        add(type, codec, PacketFlow.entries.toSet(), handler)

    private fun <T : CustomPacketPayload> add(
        type: CustomPacketPayload.Type<T>,
        codec: StreamCodec<RegistryFriendlyByteBuf, T>,
        flows: Set<PacketFlow>,
        handler: IPayloadHandler<T>,
    ): PayloadRegistrar {
        require(type.id.toString() !in registrations) { "Payload ${type.id} is already registered" }
        registrations[type.id.toString()] = PayloadRegistration(version, type, codec, flows, handler)
        return this
    }
}

class RegisterPayloadHandlersEvent(private val registrations: MutableMap<String, PayloadRegistration<*>>) : Event() {
    fun registrar(version: String): PayloadRegistrar = PayloadRegistrar(version, registrations)
}
