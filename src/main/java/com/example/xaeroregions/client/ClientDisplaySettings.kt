/*
 * Keeps the client display preferences in memory and persists them to
 * config/xaeroregions-client.properties under the game directory. Each public accessor is
 * synchronized and calls ensureLoaded first, so the file is read lazily on first use and at most
 * once per run. Loading falls back to the default for each key that is missing or unparsable,
 * clamps the numbers, then rewrites the file so it lists every key. toggleRegionNames flips its
 * flag and saves at once.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.XaeroRegionsMod
import net.minecraft.client.Minecraft
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

object ClientDisplaySettings {
    private const val SHOW_REGION_NAMES: String = "showRegionNames"
    private const val SHOW_REGION_ICONS: String = "showRegionIcons"
    private const val DECLUTTER_MARKERS: String = "declutterMarkers"
    private const val MAX_RENDER_DISTANCE: String = "maxRenderDistanceBlocks"
    private const val MIN_MARKER_SIZE: String = "minRegionMarkerSizePixels"

    /**
     * This is set before any file access, so a failed load is never retried and the defaults stay
     * in effect.
     */
    private var loaded: Boolean = false
    private var showRegionNamesValue: Boolean = true
    private var showRegionIconsValue: Boolean = true
    private var declutterMarkersValue: Boolean = true
    /**
     * These initial values are the defaults. They match the fallbacks used in ensureLoaded.
     */
    private var maxRenderDistanceValue: Int = 8192
    private var minMarkerSizeValue: Int = 10

    @Synchronized
    fun showRegionNames(): Boolean {
        ensureLoaded()
        return showRegionNamesValue
    }

    @Synchronized
    fun toggleRegionNames(): Boolean {
        ensureLoaded()
        showRegionNamesValue = !showRegionNamesValue
        save()
        return showRegionNamesValue
    }

    @Synchronized
    fun snapshot(): ClientDisplayOptions {
        ensureLoaded()
        return ClientDisplayOptions(
            showRegionNames = showRegionNamesValue,
            showRegionIcons = showRegionIconsValue,
            declutterMarkers = declutterMarkersValue,
            maxRenderDistanceBlocks = maxRenderDistanceValue,
            minRegionMarkerSizePixels = minMarkerSizeValue
        )
    }

    private fun ensureLoaded() {
        if (loaded) return
        loaded = true
        val path = settingsPath()
        // With no file present, the current defaults are written out, which creates the file.
        if (!Files.isRegularFile(path)) {
            save()
            return
        }
        try {
            val properties = Properties()
            Files.newInputStream(path).use { properties.load(it) }
            // toBooleanStrictOrNull accepts only exact "true" or "false", so "TRUE" or "yes" falls
            // back to true.
            showRegionNamesValue = properties.getProperty(SHOW_REGION_NAMES)?.toBooleanStrictOrNull() ?: true
            showRegionIconsValue = properties.getProperty(SHOW_REGION_ICONS)?.toBooleanStrictOrNull() ?: true
            declutterMarkersValue = properties.getProperty(DECLUTTER_MARKERS)?.toBooleanStrictOrNull() ?: true
            // For example, "2000000" becomes 1000000, "-5" becomes 0, and "abc" gives 8192.
            maxRenderDistanceValue = properties.getProperty(MAX_RENDER_DISTANCE)?.toIntOrNull()?.coerceIn(0, 1_000_000) ?: 8192
            minMarkerSizeValue = properties.getProperty(MIN_MARKER_SIZE)?.toIntOrNull()?.coerceIn(0, 128) ?: 10
            save()
        } catch (t: Throwable) {
            XaeroRegionsMod.LOGGER.warn("Failed to load Xaero Regions client display settings; using defaults.", t)
        }
    }

    /**
     * This rewrites the whole file from the current fields. Errors are only logged, so in-memory
     * changes stand even when writing fails.
     */
    private fun save() {
        val path = settingsPath()
        try {
            Files.createDirectories(path.parent)
            val properties = Properties()
            properties.setProperty(SHOW_REGION_NAMES, showRegionNamesValue.toString())
            properties.setProperty(SHOW_REGION_ICONS, showRegionIconsValue.toString())
            properties.setProperty(DECLUTTER_MARKERS, declutterMarkersValue.toString())
            properties.setProperty(MAX_RENDER_DISTANCE, maxRenderDistanceValue.toString())
            properties.setProperty(MIN_MARKER_SIZE, minMarkerSizeValue.toString())
            Files.newOutputStream(path).use { output ->
                properties.store(output, "Xaero Regions client display settings")
            }
        } catch (t: Throwable) {
            XaeroRegionsMod.LOGGER.warn("Failed to save Xaero Regions client display settings.", t)
        }
    }

    /**
     * This depends on the running Minecraft client instance for the game directory.
     */
    private fun settingsPath(): Path {
        return Minecraft.getInstance().gameDirectory.toPath()
            .resolve("config")
            .resolve("xaeroregions-client.properties")
    }
}
