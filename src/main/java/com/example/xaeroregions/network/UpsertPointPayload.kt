/*
 * Carries one point marker to its owner's client. The whole field layout is delegated to
 * RegionCodecs.writePoint and readPoint, so a change to the point format made there applies both
 * here and in the full sync.
 */
package com.example.xaeroregions.network

import com.example.xaeroregions.common.region.RegionPointMarker
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * A point marker sent to its owner.
 */
data class UpsertPointPayload(val point: RegionPointMarker) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<UpsertPointPayload>(id("upsert_point"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, UpsertPointPayload> =
            StreamCodec.of(
                { buf, payload -> RegionCodecs.writePoint(buf, payload.point) },
                { buf -> UpsertPointPayload(RegionCodecs.readPoint(buf)) }
            )
    }
}
