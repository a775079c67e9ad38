/*
 * Sends a custom icon's id, its stored name and its PNG bytes to clients. Because the bytes are an
 * array, equals and hashCode are written by hand, so two payloads compare by array contents rather
 * than by reference. The codec limits the name to 96 characters and leaves the byte limits to
 * RegionCodecs.
 */
package com.example.xaeroregions.network

import java.util.UUID

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * A stored custom icon sent to clients, under the name the server stored it with.
 */
data class IconDataPayload(
    val iconId: UUID,
    val name: String,
    val bytes: ByteArray
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    /**
     * Payloads with different arrays but the same bytes count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is IconDataPayload &&
            iconId == other.iconId &&
            name == other.name &&
            bytes.contentEquals(other.bytes)
    }

    /**
     * Combines the three fields with the usual factor of 31 and uses contentHashCode, so it stays
     * consistent with equals.
     */
    override fun hashCode(): Int {
        var result = iconId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + bytes.contentHashCode()
        return result
    }

    companion object {
        val TYPE = CustomPacketPayload.Type<IconDataPayload>(id("icon_data"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, IconDataPayload> =
            StreamCodec.of(
                { buf, payload ->
                    buf.writeUUID(payload.iconId)
                    // The reader uses the same limit of 96.
                    buf.writeUtf(payload.name, 96)
                    RegionCodecs.writeIconBytes(buf, payload.bytes)
                },
                { buf ->
                    IconDataPayload(
                        iconId = buf.readUUID(),
                        name = buf.readUtf(96),
                        bytes = RegionCodecs.readIconBytes(buf)
                    )
                }
            )
    }
}
