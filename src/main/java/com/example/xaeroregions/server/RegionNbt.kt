/*
 * Converts regions to and from NBT compound tags for world storage. write puts each field under a
 * fixed key and skips null category, anchor and author UUIDs, while read reverses this with
 * defaults and returns null on any exception or when fewer than three vertices are stored.
 */
package com.example.xaeroregions.server

import com.example.xaeroregions.common.region.BlockPoint
import com.example.xaeroregions.common.region.Region
import com.example.xaeroregions.common.region.RegionIconKind
import com.example.xaeroregions.common.region.RegionIconRef
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import java.util.UUID

object RegionNbt {
    fun write(region: Region): CompoundTag = CompoundTag().apply {
        putUUID("id", region.id)
        putString("dimension", region.dimension)
        put("vertices", ListTag().apply {
            region.vertices.forEach { vertex ->
                add(CompoundTag().apply {
                    putInt("x", vertex.x)
                    putInt("z", vertex.z)
                })
            }
        })
        putInt("argb", region.argb)
        putFloat("opacity", region.opacity)
        putString("name", region.name)
        // A null category is omitted, and read maps a blank string back to null, so an empty
        // category also reads back as null.
        region.category?.let { putString("category", it) }
        putString("iconKind", region.icon.kind.name)
        putString("iconId", region.icon.id)
        region.anchor?.let {
            putInt("anchorX", it.x)
            putInt("anchorZ", it.z)
            // hasAnchor marks presence because getInt yields 0 for absent keys, so an anchor at
            // 0,0 could not otherwise be told apart from no anchor.
            putBoolean("hasAnchor", true)
        }
        putLong("createdAt", region.createdAt)
        putLong("updatedAt", region.updatedAt)
        region.createdBy?.let { putUUID("createdBy", it) }
        region.updatedBy?.let { putUUID("updatedBy", it) }
    }

    fun read(tag: CompoundTag): Region? {
        return runCatching {
            // A missing key or a list of another element type gives an empty list here, which then
            // fails the three-vertex check.
            val verticesTag = tag.getList("vertices", Tag.TAG_COMPOUND.toInt())
            val vertices = (0 until verticesTag.size).map { i ->
                val point = verticesTag.getCompound(i)
                BlockPoint(point.getInt("x"), point.getInt("z"))
            }
            // runCatching is inline, so this return leaves read itself and the region is dropped
            // rather than built.
            if (vertices.size < 3) return null
            // Opacity is clamped, so a stored 1.5 reads as 1.0; a missing or unknown iconKind
            // falls back to PREDEFINED and a blank iconId to "pin".
            Region(
                id = tag.getUUID("id"),
                dimension = tag.getString("dimension"),
                vertices = vertices,
                argb = tag.getInt("argb"),
                opacity = tag.getFloat("opacity").coerceIn(0f, 1f),
                name = tag.getString("name"),
                category = tag.getString("category").ifBlank { null },
                icon = RegionIconRef(
                    kind = runCatching { RegionIconKind.valueOf(tag.getString("iconKind")) }.getOrDefault(RegionIconKind.PREDEFINED),
                    id = tag.getString("iconId").ifBlank { "pin" }
                ),
                anchor = if (tag.getBoolean("hasAnchor")) BlockPoint(tag.getInt("anchorX"), tag.getInt("anchorZ")) else null,
                createdAt = tag.getLong("createdAt"),
                updatedAt = tag.getLong("updatedAt"),
                createdBy = uuidOrNull(tag, "createdBy"),
                updatedBy = uuidOrNull(tag, "updatedBy")
            )
        }.getOrNull()
    }

    /**
     * Guards the optional author fields, which write leaves out when they are null.
     */
    private fun uuidOrNull(tag: CompoundTag, key: String): UUID? =
        if (tag.hasUUID(key)) tag.getUUID(key) else null
}
