/*
 * Writes a client properties file with out-of-range and invalid values before the game reads it.
 * It then checks that the names setting is honoured and that the file is rewritten with clamped
 * values, defaults and every key.
 */
package com.example.xaeroregions

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.Properties

/**
 * Runs in a JVM of its own, so the display settings are first read from the file written here.
 */
class DisplaySettingsTest {
    @Test
    fun `display settings are read, clamped, defaulted and rewritten`() {
        val host = game()
        val file = host.gameDir.resolve("config/xaeroregions-client.properties")
        Files.createDirectories(file.parent)
        // 2000000 becomes 1000000, -5 becomes 0, and the unreadable "maybe" falls back to true;
        // declutterMarkers is absent here and is written back as true.
        Files.writeString(file, "maxRenderDistanceBlocks=2000000\nminRegionMarkerSizePixels=-5\nshowRegionIcons=maybe\nshowRegionNames=false\n")
        assertShown(host.play("join Alice op", "map", "screen"), "'Names: Off'")
        val written = Properties().apply { Files.newInputStream(file).use(::load) }
        assertEquals(
            mapOf("maxRenderDistanceBlocks" to "1000000", "minRegionMarkerSizePixels" to "0", "showRegionIcons" to "true", "showRegionNames" to "false", "declutterMarkers" to "true"),
            written.stringPropertyNames().associateWith { written.getProperty(it) },
        )
    }
}
