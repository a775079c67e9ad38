/*
 * Wraps one icon UUID as a custom packet payload. Its codec writes and reads only that UUID, as 16
 * bytes.
 */
package com.example.xaeroregions.network

import java.util.UUID

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class IconRequestPayload(
    val iconId: UUID
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<IconRequestPayload>(id("icon_request"))

        /**
         * The writer and reader handle the same single field, so the encoded payload holds the
         * UUID and nothing else.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, IconRequestPayload> =
            StreamCodec.of(
                { buf, payload -> buf.writeUUID(payload.iconId) },
                { buf -> IconRequestPayload(buf.readUUID()) }
            )
    }
}
