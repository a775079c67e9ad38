/*
 * Turns dimension identifiers into namespaced form and compares a stored identifier against a
 * current one. Blank or "placeholder" values are resolved from the client's loaded level.
 */
package com.example.xaeroregions.client

import net.minecraft.client.Minecraft

object ClientDimensionMatcher {
    fun normalize(raw: String?): String {
        val value = raw?.trim().orEmpty()
        // With no level loaded, currentLevelDimension returns null, so the overworld id is used.
        if (value.isBlank() || value == "placeholder") return currentLevelDimension() ?: "minecraft:overworld"
        // A value that already has a colon is kept as is. Bare vanilla names gain the minecraft
        // namespace, e.g. "the_nether" becomes "minecraft:the_nether". Any other bare name passes
        // through unchanged.
        return if (':' in value) {
            value
        } else when (value) {
            "overworld" -> "minecraft:overworld"
            "the_nether" -> "minecraft:the_nether"
            "the_end" -> "minecraft:the_end"
            else -> value
        }
    }

    fun matches(stored: String, current: String): Boolean {
        return normalizeStored(stored) == normalize(current)
    }

    fun currentLevelDimension(): String? {
        return Minecraft.getInstance().level?.dimension()?.location()?.toString()
    }

    private fun normalizeStored(raw: String): String {
        // A stored "placeholder" always means the overworld, unlike normalize, which would resolve
        // it to the current level.
        return if (raw == "placeholder") "minecraft:overworld" else normalize(raw)
    }
}
