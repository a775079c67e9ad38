/*
 * Writes regions, point markers, UUID lists and icon bytes to a FriendlyByteBuf and reads them
 * back. Each read method consumes fields in exactly the order its write method emits them.
 * Optional values are preceded by a presence boolean. On read, counts are clamped to fixed caps
 * and strings are read with length limits.
 */
package com.example.xaeroregions.network

import com.example.xaeroregions.common.icon.IconValidator
import com.example.xaeroregions.common.region.BlockPoint
import com.example.xaeroregions.common.region.PredefinedPointIcons
import com.example.xaeroregions.common.region.Region
import com.example.xaeroregions.common.region.RegionIconKind
import com.example.xaeroregions.common.region.RegionIconRef
import com.example.xaeroregions.common.region.RegionPointMarker
import com.example.xaeroregions.common.region.RegionPointMode

import java.util.UUID

import net.minecraft.network.FriendlyByteBuf

object RegionCodecs {
    /**
     * MAX_REGIONS_PER_SYNC bounds the size read by readUuidList, and MAX_VERTICES bounds the
     * vertex count read by readRegion.
     */
    const val MAX_REGIONS_PER_SYNC = 10_000
    const val MAX_POINTS_PER_SYNC = 10_000
    const val MAX_VERTICES = 4096

    /**
     * The order of these writes is the wire format, so readRegion must be changed in step with any
     * change here.
     */
    fun writeRegion(buf: FriendlyByteBuf, region: Region) {
        buf.writeUUID(region.id)
        buf.writeUtf(region.dimension)
        buf.writeVarInt(region.vertices.size)
        for (vertex in region.vertices) {
            buf.writeInt(vertex.x)
            buf.writeInt(vertex.z)
        }
        buf.writeInt(region.argb)
        buf.writeFloat(region.opacity)
        buf.writeUtf(region.name, Region.MAX_NAME_LENGTH)
        // Nullable fields are written as a presence flag followed by the value only when present,
        // so a null costs one byte.
        buf.writeBoolean(region.category != null)
        region.category?.let { buf.writeUtf(it, Region.MAX_CATEGORY_LENGTH) }
        // writeEnum sends the constant's ordinal as a VarInt, so both ends need RegionIconKind and
        // RegionPointMode constants in the same order.
        buf.writeEnum(region.icon.kind)
        // The icon id is limited to 64 characters, matching the limit in readRegion.
        buf.writeUtf(region.icon.id, 64)
        buf.writeBoolean(region.anchor != null)
        region.anchor?.let {
            buf.writeInt(it.x)
            buf.writeInt(it.z)
        }
        buf.writeLong(region.createdAt)
        buf.writeLong(region.updatedAt)
        writeNullableUuid(buf, region.createdBy)
        writeNullableUuid(buf, region.updatedBy)
    }

    fun readRegion(buf: FriendlyByteBuf): Region {
        val id = buf.readUUID()
        val dimension = buf.readUtf(256)
        // A negative count becomes 0 and anything above MAX_VERTICES becomes 4096, so a count of
        // 5000 reads as 4096.
        val vertexCount = buf.readVarInt().coerceIn(0, MAX_VERTICES)
        val vertices = ArrayList<BlockPoint>(vertexCount)
        repeat(vertexCount) {
            vertices += BlockPoint(buf.readInt(), buf.readInt())
        }
        val argb = buf.readInt()
        // Opacity is clamped to 0..1, so 1.5 reads as 1.0 and -0.2 reads as 0.0.
        val opacity = buf.readFloat().coerceIn(0f, 1f)
        val name = buf.readUtf(Region.MAX_NAME_LENGTH)
        val category = if (buf.readBoolean()) buf.readUtf(Region.MAX_CATEGORY_LENGTH) else null
        val kind = buf.readEnum(RegionIconKind::class.java)
        // A blank icon id falls back to the default pin icon
        val iconId = buf.readUtf(64).ifBlank { "pin" }
        val anchor = if (buf.readBoolean()) BlockPoint(buf.readInt(), buf.readInt()) else null
        val createdAt = buf.readLong()
        val updatedAt = buf.readLong()
        val createdBy = readNullableUuid(buf)
        val updatedBy = readNullableUuid(buf)
        return Region(
            id = id,
            dimension = dimension,
            vertices = vertices,
            argb = argb,
            opacity = opacity,
            name = name,
            category = category,
            icon = RegionIconRef(kind, iconId),
            anchor = anchor,
            createdAt = createdAt,
            updatedAt = updatedAt,
            createdBy = createdBy,
            updatedBy = updatedBy
        )
    }

    fun writePoint(buf: FriendlyByteBuf, point: RegionPointMarker) {
        buf.writeUUID(point.id)
        buf.writeUUID(point.owner)
        buf.writeUtf(point.ownerName, RegionPointMarker.MAX_OWNER_NAME_LENGTH)
        buf.writeUtf(point.dimension, RegionPointMarker.MAX_DIMENSION_LENGTH)
        buf.writeInt(point.x)
        buf.writeInt(point.y)
        buf.writeInt(point.z)
        buf.writeEnum(point.mode)
        buf.writeUtf(point.iconId, 64)
        buf.writeUtf(point.label, RegionPointMarker.MAX_LABEL_LENGTH)
        buf.writeLong(point.createdAt)
        writeNullableUuid(buf, point.createdBy)
    }

    /**
     * Kotlin evaluates arguments in the order they are written, even named ones, so this list must
     * follow the field order of writePoint.
     */
    fun readPoint(buf: FriendlyByteBuf): RegionPointMarker {
        val point = RegionPointMarker(
            id = buf.readUUID(),
            owner = buf.readUUID(),
            ownerName = buf.readUtf(RegionPointMarker.MAX_OWNER_NAME_LENGTH),
            dimension = buf.readUtf(RegionPointMarker.MAX_DIMENSION_LENGTH),
            x = buf.readInt(),
            y = buf.readInt(),
            z = buf.readInt(),
            mode = buf.readEnum(RegionPointMode::class.java),
            iconId = PredefinedPointIcons.normalize(buf.readUtf(64)) ?: "point",
            label = buf.readUtf(RegionPointMarker.MAX_LABEL_LENGTH),
            createdAt = buf.readLong(),
            createdBy = readNullableUuid(buf)
        )
        return point.sanitized()
    }

    fun writeUuidList(buf: FriendlyByteBuf, values: List<UUID>) {
        buf.writeVarInt(values.size)
        for (id in values) buf.writeUUID(id)
    }

    fun readUuidList(buf: FriendlyByteBuf): List<UUID> {
        // The size is clamped to 0..MAX_REGIONS_PER_SYNC, so a count of 20000 reads only 10000
        // UUIDs.
        val size = buf.readVarInt().coerceIn(0, MAX_REGIONS_PER_SYNC)
        return List(size) { buf.readUUID() }
    }

    fun writeIconBytes(buf: FriendlyByteBuf, bytes: ByteArray) {
        // The limit is MAX_BYTES, which is the same cap readIconBytes passes to readByteArray.
        require(bytes.size <= IconValidator.MAX_BYTES) { "Icon packet exceeds maximum size." }
        // writeByteArray puts the array's length before it as a VarInt.
        buf.writeByteArray(bytes)
    }

    /**
     * readByteArray throws if the length before the array exceeds IconValidator.MAX_BYTES.
     */
    fun readIconBytes(buf: FriendlyByteBuf): ByteArray = buf.readByteArray(IconValidator.MAX_BYTES)

    private fun writeNullableUuid(buf: FriendlyByteBuf, value: UUID?) {
        buf.writeBoolean(value != null)
        value?.let { buf.writeUUID(it) }
    }

    /**
     * This mirrors writeNullableUuid: a false flag yields null without reading any UUID bytes.
     */
    private fun readNullableUuid(buf: FriendlyByteBuf): UUID? = if (buf.readBoolean()) buf.readUUID() else null
}
