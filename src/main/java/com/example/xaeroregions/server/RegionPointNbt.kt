/*
 * Converts region point markers to and from NBT compound tags. write stores each field under a
 * fixed key, and read rebuilds a marker from the same keys, so key names must stay matched between
 * the two. Reading requires the id and owner UUIDs, falls back to defaults for unrecognised values
 * and ends by calling sanitized.
 */
package com.example.xaeroregions.server

import com.example.xaeroregions.common.region.PredefinedPointIcons
import com.example.xaeroregions.common.region.RegionPointMarker
import com.example.xaeroregions.common.region.RegionPointMode
import net.minecraft.nbt.CompoundTag

object RegionPointNbt {

    fun write(point: RegionPointMarker): CompoundTag {
        val tag = CompoundTag()
        tag.putUUID("id", point.id)
        tag.putUUID("owner", point.owner)
        tag.putString("ownerName", point.ownerName)
        tag.putString("dimension", point.dimension)
        tag.putInt("x", point.x)
        tag.putInt("y", point.y)
        tag.putInt("z", point.z)
        tag.putString("mode", point.mode.id)
        tag.putString("iconId", point.iconId)
        tag.putString("label", point.label)
        tag.putLong("createdAt", point.createdAt)
        // The key is left out when createdBy is null, and read maps a missing key back to null
        // through hasUUID.
        point.createdBy?.let { tag.putUUID("createdBy", it) }
        return tag
    }

    /**
     * Any exception thrown while reading or sanitizing becomes null, so callers get the same
     * result for a malformed tag as for one missing its ids.
     */
    fun read(tag: CompoundTag): RegionPointMarker? = runCatching {
        // Because runCatching is inline, this return exits read itself.
        if (!tag.hasUUID("id") || !tag.hasUUID("owner")) return null
        // An unparseable mode becomes WAIT_COMMAND, and an icon id that normalize rejects becomes
        // "point".
        RegionPointMarker(
            id = tag.getUUID("id"),
            owner = tag.getUUID("owner"),
            ownerName = tag.getString("ownerName"),
            dimension = tag.getString("dimension"),
            x = tag.getInt("x"),
            y = tag.getInt("y"),
            z = tag.getInt("z"),
            mode = RegionPointMode.parse(tag.getString("mode")) ?: RegionPointMode.WAIT_COMMAND,
            iconId = PredefinedPointIcons.normalize(tag.getString("iconId")) ?: "point",
            label = tag.getString("label"),
            createdAt = tag.getLong("createdAt"),
            createdBy = if (tag.hasUUID("createdBy")) tag.getUUID("createdBy") else null,
        ).sanitized()
    }.getOrNull()
}
