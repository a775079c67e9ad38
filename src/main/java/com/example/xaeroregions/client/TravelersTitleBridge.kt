/*
 * Shows a region's display name and its category as a title through the travelerstitles mod's
 * biome title renderer, which is reached by reflection, and returns whether that worked. The
 * renderer is looked up on first use and kept in `renderer`. Any throwable during lookup or
 * invocation sets `unavailable`, so every later call returns false at once and the caller shows
 * its own overlay instead. The warning is logged only for the first failure.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.XaeroRegionsMod
import com.example.xaeroregions.common.region.Region
import net.minecraft.network.chat.Component
import net.neoforged.fml.ModList

internal object TravelersTitleBridge {
    private var renderer: Any? = null
    private var unavailable = false
    private var loggedFailure = false

    fun show(region: Region): Boolean {
        // Returns false without touching reflection when no mod with the id "travelerstitles" is
        // loaded.
        if (unavailable || !ModList.get().isLoaded("travelerstitles")) return false
        return try {
            // If resolveRenderer throws, `renderer` stays null and the catch below sets
            // `unavailable`, so the lookup is not retried.
            val biomeTitleRenderer = renderer ?: resolveRenderer().also {
                renderer = it
            }
            val title: Component = Component.literal(region.displayName())
            // A null or blank category gives a null subtitle, which is passed through to
            // displayTitle as null.
            val subtitle = region.category
                ?.takeIf(String::isNotBlank)
                ?.let(Component::literal)
            // Both methods are looked up by name and exact parameter types on the renderer's
            // runtime class on every call, since only the instance is cached.
            biomeTitleRenderer.javaClass.getMethod("setColor", String::class.java)
                .invoke(biomeTitleRenderer, rgbHex(region.argb))
            biomeTitleRenderer.javaClass.getMethod("displayTitle", Component::class.java, Component::class.java)
                .invoke(biomeTitleRenderer, title, subtitle)
            true
        } catch (throwable: Throwable) {
            // Disable the integration after the first failure so the fallback overlay is used from then on.
            unavailable = true
            if (!loggedFailure) {
                loggedFailure = true
                XaeroRegionsMod.LOGGER.warn("Traveler's Titles integration failed; using Xaero Regions fallback title overlay.", throwable)
            }
            false
        }
    }

    private fun resolveRenderer(): Any {
        val commonClass = Class.forName("com.yungnickyoung.minecraft.travelerstitles.TravelersTitlesCommon")
        val titleManager = commonClass.getField("titleManager").get(null)
        return titleManager.javaClass.getField("biomeTitleRenderer").get(titleManager)
    }

    private fun rgbHex(argb: Int): String {
        // Alpha is masked off and the rest is padded to six hex digits, e.g. 0x80FF8800 gives
        // "ff8800" and 0xFF0000FF gives "ff", padded to "0000ff".
        return (argb and 0x00FFFFFF).toUInt().toString(16).padStart(6, '0')
    }
}
