/*
 * Stores and fetches PNG icon bytes under the world's data/xaeroregions/icons directory, one file
 * per icon UUID named "<uuid>.png". Saving validates the bytes first and returns a sanitized name
 * rather than the path, while loading returns null when the file is absent, outside the directory
 * or unreadable.
 */
package com.example.xaeroregions.server

import com.example.xaeroregions.XaeroRegionsMod
import com.example.xaeroregions.common.icon.IconValidator
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.storage.LevelResource
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID

object IconStorage {
    fun save(server: MinecraftServer, iconId: UUID, originalName: String, bytes: ByteArray): Result<String> {
        val validation = IconValidator.validatePng(bytes)
        if (!validation.ok) return Result.failure(IllegalArgumentException(validation.message))
        return runCatching {
            val dir = iconDir(server)
            Files.createDirectories(dir)
            // The sanitized name is only returned, never used as the file name, so "../My
            // Icon!.png" yields "My_Icon_.png" while the file is still written as <uuid>.png.
            val safeName = sanitizeName(originalName).ifBlank { "$iconId.png" }
            val target = dir.resolve("$iconId.png").normalize()
            // require throws inside runCatching, so an escaped path becomes a failed Result and is
            // logged like any I/O error.
            require(target.startsWith(dir)) { "Icon path escaped storage directory." }
            // TRUNCATE_EXISTING makes a second save under the same UUID replace the earlier icon
            // entirely.
            Files.write(target, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
            safeName
        }.onFailure { XaeroRegionsMod.LOGGER.warn("Failed to save custom Xaero region icon $iconId", it) }
    }

    fun load(server: MinecraftServer, iconId: UUID): ByteArray? {
        val dir = iconDir(server)
        val target = dir.resolve("$iconId.png").normalize()
        if (!target.startsWith(dir) || !Files.isRegularFile(target)) return null
        return runCatching { Files.readAllBytes(target) }.getOrNull()
    }

    private fun iconDir(server: MinecraftServer): Path =
        server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("xaeroregions").resolve("icons").normalize()

    /**
     * Drops any directory part using either separator style, turns each disallowed character into
     * an underscore and keeps at most 96 characters; a blank result makes save fall back to the
     * UUID name.
     */
    private fun sanitizeName(name: String): String =
        name.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .take(96)
}
