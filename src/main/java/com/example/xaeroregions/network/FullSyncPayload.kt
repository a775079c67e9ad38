/*
 * Bundles everything one player sees into a single payload. The codec writes a count-prefixed list
 * of regions, then one of points, then the custom icon id list, and the reader takes them back in
 * that same order. Counts are capped on both sides: the writer truncates a list before writing it,
 * and the reader clamps the count it is announced.
 */
package com.example.xaeroregions.network

import com.example.xaeroregions.common.region.Region
import com.example.xaeroregions.common.region.RegionPointMarker
import java.util.UUID

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Everything one player may see: the regions not hidden for them, their own points and the ids of
 * every custom icon.
 */
data class FullSyncPayload(
    val regions: List<Region>,
    val points: List<RegionPointMarker>,
    val customIconIds: List<UUID>
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<FullSyncPayload>(id("full_sync"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, FullSyncPayload> =
            StreamCodec.of(
                { buf, payload ->
                    // Lists are cut to the same caps the reader applies.
                    val regions = payload.regions.take(RegionCodecs.MAX_REGIONS_PER_SYNC)
                    // The count is written after capping, so it always equals the number of
                    // regions that follow.
                    buf.writeVarInt(regions.size)
                    regions.forEach { RegionCodecs.writeRegion(buf, it) }
                    val points = payload.points.take(RegionCodecs.MAX_POINTS_PER_SYNC)
                    buf.writeVarInt(points.size)
                    points.forEach { RegionCodecs.writePoint(buf, it) }
                    // Icon ids are cut to the region cap, and writeUuidList writes its own count
                    // ahead of them.
                    RegionCodecs.writeUuidList(buf, payload.customIconIds.take(RegionCodecs.MAX_REGIONS_PER_SYNC))
                },
                { buf ->
                    val regionCount = buf.readVarInt().coerceIn(0, RegionCodecs.MAX_REGIONS_PER_SYNC)
                    // Reads exactly regionCount regions in order; a negative varint is coerced to
                    // 0 and yields an empty list.
                    val regions = List(regionCount) { RegionCodecs.readRegion(buf) }
                    val pointCount = buf.readVarInt().coerceIn(0, RegionCodecs.MAX_POINTS_PER_SYNC)
                    val points = List(pointCount) { RegionCodecs.readPoint(buf) }
                    // The icon id list comes last, matching the writer's order.
                    FullSyncPayload(regions, points, RegionCodecs.readUuidList(buf))
                }
            )
    }
}
