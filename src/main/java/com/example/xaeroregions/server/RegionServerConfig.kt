/*
 * Loads the server-side region permission policy from config/xaeroregions-server.properties the
 * first time policy() is called, then returns the cached value on every later call. A missing file
 * is created from the built-in defaults. An existing file is parsed, out-of-range entries are
 * clamped, bad entries fall back to defaults, and the file is written back. Read and write
 * failures are logged and never thrown.
 */
package com.example.xaeroregions.server

import com.example.xaeroregions.XaeroRegionsMod
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

object RegionServerConfig {
    private const val PERMISSION_LEVEL = "operatorPermissionLevel"
    private const val ALLOW_NON_OPERATOR_CREATION = "allowNonOperatorRegionCreation"

    /**
     * Set before any file access, so a failed load is not retried and the defaults in value stay
     * in effect.
     */
    private var loaded = false
    private var value = RegionPermissionPolicy(permissionLevel = 2, allowNonOperatorRegionCreation = false)

    /**
     * Synchronized so concurrent first calls cannot both run load().
     */
    @Synchronized
    fun policy(): RegionPermissionPolicy {
        if (!loaded) {
            load()
        }
        return value
    }

    private fun load() {
        loaded = true
        val file = Path.of("config", "xaeroregions-server.properties")
        // When the file is absent, save writes out the current defaults and nothing is read.
        if (!Files.isRegularFile(file)) {
            save(file)
            return
        }

        runCatching {
            val properties = Properties()
            Files.newInputStream(file).use(properties::load)
            value = RegionPermissionPolicy(
                permissionLevel = properties.getProperty(PERMISSION_LEVEL)?.toIntOrNull()?.coerceIn(0, 4) ?: 2,
                allowNonOperatorRegionCreation = properties.getProperty(ALLOW_NON_OPERATOR_CREATION)?.toBooleanStrictOrNull() ?: false,
            )
            // Rewrite the file so missing or invalid entries are replaced with the values in use.
            save(file)
        }.onFailure {
            XaeroRegionsMod.LOGGER.warn("Failed to load Xaero Regions server configuration; using defaults.", it)
        }
    }

    private fun save(file: Path) {
        runCatching {
            Files.createDirectories(file.parent)
            val properties = Properties().apply {
                setProperty(PERMISSION_LEVEL, value.permissionLevel.toString())
                setProperty(ALLOW_NON_OPERATOR_CREATION, value.allowNonOperatorRegionCreation.toString())
            }
            // Writes whatever value currently holds, so after a successful load the file matches
            // the policy in use.
            Files.newOutputStream(file).use { properties.store(it, "Xaero Regions server permissions") }
        }.onFailure {
            XaeroRegionsMod.LOGGER.warn("Failed to create Xaero Regions server configuration.", it)
        }
    }
}
