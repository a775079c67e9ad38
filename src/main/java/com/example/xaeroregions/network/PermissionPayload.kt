/*
 * Sends two permission flags as a custom packet payload: whether regions may be created, and
 * whether all regions may be managed. The codec writes them as two booleans in a fixed order, and
 * the reader takes them back in that same order.
 */
package com.example.xaeroregions.network

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class PermissionPayload(
    val canCreateRegions: Boolean,
    val canManageAllRegions: Boolean
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<PermissionPayload>(id("permission"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, PermissionPayload> =
            StreamCodec.of(
                { buf, payload ->
                    buf.writeBoolean(payload.canCreateRegions)
                    // Swapping these two writes without also swapping the reads would silently
                    // exchange the meaning of the two flags.
                    buf.writeBoolean(payload.canManageAllRegions)
                },
                { buf ->
                    PermissionPayload(
                        canCreateRegions = buf.readBoolean(),
                        canManageAllRegions = buf.readBoolean()
                    )
                }
            )
    }
}
