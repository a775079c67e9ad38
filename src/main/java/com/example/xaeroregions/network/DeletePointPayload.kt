/*
 * Carries the id of one point marker as a custom payload. The codec writes and reads only that
 * UUID, so both ends rely on this one-field layout.
 */
package com.example.xaeroregions.network

import java.util.UUID

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Removes a point marker from its owner's map.
 */
data class DeletePointPayload(val id: UUID) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Registered as "xaeroregions:delete_point" through id().
         */
        val TYPE = CustomPacketPayload.Type<DeletePointPayload>(id("delete_point"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, DeletePointPayload> =
            StreamCodec.of(
                { buf, payload -> buf.writeUUID(payload.id) },
                { buf -> DeletePointPayload(buf.readUUID()) }
            )
    }
}
