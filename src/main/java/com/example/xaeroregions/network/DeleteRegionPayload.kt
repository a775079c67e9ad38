/*
 * Wraps the id of a region to remove, and the same shape travels in both directions. STREAM_CODEC
 * encodes it as a single UUID.
 */
package com.example.xaeroregions.network

import java.util.UUID

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Removes a region by id: asked for by the client, relayed by the server.
 */
data class DeleteRegionPayload(val id: UUID) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Named "xaeroregions:delete_region"; the writer and reader below mirror each other field
         * for field.
         */
        val TYPE = CustomPacketPayload.Type<DeleteRegionPayload>(id("delete_region"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, DeleteRegionPayload> =
            StreamCodec.of(
                { buf, payload -> buf.writeUUID(payload.id) },
                { buf -> DeleteRegionPayload(buf.readUUID()) }
            )
    }
}
