/*
 * Carries an icon upload: the icon's UUID, a name of at most 96 characters, and the raw bytes.
 * RegionCodecs caps the bytes at IconValidator.MAX_BYTES when writing and when reading. The reader
 * must take the fields back in the same order the writer emits them.
 */
package com.example.xaeroregions.network

import java.util.UUID

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class IconUploadPayload(
    val iconId: UUID,
    val originalName: String,
    val bytes: ByteArray
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    /**
     * A data class compares ByteArray fields by reference, so equals and hashCode are overridden
     * here to compare the bytes by content.
     */
    override fun equals(other: Any?): Boolean {
        return other is IconUploadPayload &&
            iconId == other.iconId &&
            originalName == other.originalName &&
            bytes.contentEquals(other.bytes)
    }

    override fun hashCode(): Int {
        var result = iconId.hashCode()
        result = 31 * result + originalName.hashCode()
        result = 31 * result + bytes.contentHashCode()
        return result
    }

    companion object {
        val TYPE = CustomPacketPayload.Type<IconUploadPayload>(id("icon_upload"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, IconUploadPayload> =
            StreamCodec.of(
                { buf, payload ->
                    buf.writeUUID(payload.iconId)
                    // The 96 limit must match the one passed to readUtf below, and writeUtf throws
                    // if the name is longer.
                    buf.writeUtf(payload.originalName, 96)
                    RegionCodecs.writeIconBytes(buf, payload.bytes)
                },
                { buf ->
                    IconUploadPayload(
                        iconId = buf.readUUID(),
                        originalName = buf.readUtf(96),
                        bytes = RegionCodecs.readIconBytes(buf)
                    )
                }
            )
    }
}
