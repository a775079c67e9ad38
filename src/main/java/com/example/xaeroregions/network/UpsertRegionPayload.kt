package com.example.xaeroregions.network

import com.example.xaeroregions.common.region.Region
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * A created or edited region: sent by the client to save it, and by the server to every player.
 */
data class UpsertRegionPayload(val region: Region) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<UpsertRegionPayload>(id("upsert_region"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, UpsertRegionPayload> =
            StreamCodec.of(
                { buf, payload -> RegionCodecs.writeRegion(buf, payload.region) },
                { buf -> UpsertRegionPayload(RegionCodecs.readRegion(buf)) }
            )
    }
}
