/*
 * Uploads one PNG from a fixed folder under the game directory as a custom icon. It picks the
 * first PNG by sorted path, validates its bytes, then sends them to the server under a fresh
 * random UUID and caches them locally. It returns that UUID, or null after showing the player a
 * message when no file is found or validation fails.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.common.icon.IconValidator
import com.example.xaeroregions.network.IconUploadPayload
import com.example.xaeroregions.network.RegionNetwork
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.name
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object ClientIconUpload {
    fun uploadNext(): UUID? {
        val mc = Minecraft.getInstance()
        val folder = mc.gameDirectory.toPath().resolve("xaeroregions").resolve("upload-icons")
        // Creating the folder first means listing works on first use and the player has a place to
        // drop files.
        Files.createDirectories(folder)
        // The stream holds an open directory handle, so use closes it, and sorting makes the
        // choice repeatable when several PNGs are present.
        val file = Files.list(folder).use { stream ->
            stream
                .filter { it.isPngFile() }
                .sorted()
                .findFirst()
                .orElse(null)
        }
        if (file == null) {
            mc.player?.displayClientMessage(Component.translatable("xaeroregions.message.icon_folder"), false)
            return null
        }
        val data = Files.readAllBytes(file)
        val validation = IconValidator.validatePng(data)
        if (!validation.ok) {
            mc.player?.displayClientMessage(Component.literal(validation.message), false)
            return null
        }
        // A new UUID is made for every upload, so the same file uploaded twice gets two different
        // ids.
        val id = UUID.randomUUID()
        RegionNetwork.sendIconUpload(IconUploadPayload(id, file.name, data))
        // Caching after sending lets this client resolve the new id at once through
        // ClientIconCache.icon.
        ClientIconCache.putCustom(id, data)
        return id
    }

    private fun Path.isPngFile(): Boolean =
        Files.isRegularFile(this) && fileName.toString().endsWith(".png", ignoreCase = true)
}
