/*
 * Defines a payload that carries no data: the codec's encoder writes nothing and its decoder
 * builds a fresh default instance, so only its type, keyed by id("sync_request"), identifies it.
 */
package com.example.xaeroregions.network

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Sync request payload; the codec writes and reads no data. */
data class SyncRequestPayload(val ignored: Boolean = true) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<SyncRequestPayload> = CustomPacketPayload.Type(id("sync_request"))

        /**
         * Since nothing is written, the ignored field never travels; every decoded payload has
         * ignored = true whatever the sender held.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, SyncRequestPayload> = StreamCodec.of(
            { _, _ -> },
            { _ -> SyncRequestPayload() }
        )
    }
}
