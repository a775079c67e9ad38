/*
 * Builds solid-colour PNGs of a given size and checks the validator and the server icon storage.
 * Small readable PNGs pass; empty, non-PNG, truncated and oversized inputs fail. Storage saves
 * under the world's data folder by id, cleans the given file name and refuses invalid bytes.
 */
package com.example.xaeroregions

import com.example.xaeroregions.common.icon.IconValidator
import com.example.xaeroregions.server.IconStorage
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import javax.imageio.ImageIO

/**
 * Paints every pixel with argb in an ARGB image, then encodes it as PNG.
 */
fun png(size: Int, argb: Int = 0xFFCC3333.toInt()): ByteArray {
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, argb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

class IconTest {
    @Test
    fun `only small readable PNGs pass`() {
        assertTrue(IconValidator.validatePng(png(16)).ok)
        assertFalse(IconValidator.validatePng(ByteArray(0)).ok)
        assertFalse(IconValidator.validatePng("GIF89a".toByteArray()).ok)
        // The first 40 bytes keep the PNG signature but cut off the image, so reading it fails.
        assertFalse(IconValidator.validatePng(png(16).copyOf(40)).ok)
        // 65 pixels is one more than MAX_SIZE.
        assertEquals("The icon must be at most 64x64 pixels.", IconValidator.validatePng(png(65)).message)
    }

    @Test
    fun `storage keeps valid icons under the world's data folder`() {
        val world = Files.createTempDirectory(Path.of("").toAbsolutePath(), "world")
        val server = MinecraftServer(world)
        val id = UUID.randomUUID()
        // "..\\dir/my flag.png" comes back as "my_flag.png": the directory parts are dropped and
        // the space becomes an underscore.
        assertEquals("my_flag.png", IconStorage.save(server, id, "..\\dir/my flag.png", png(8)).getOrThrow())
        // The file is named by the icon id, not by the given name.
        assertArrayEquals(png(8), Files.readAllBytes(world.resolve("data/xaeroregions/icons/$id.png")))
        assertArrayEquals(png(8), IconStorage.load(server, id))

        val bad = UUID.randomUUID()
        // Bytes that are not a PNG make save fail and leave nothing to load.
        assertTrue(IconStorage.save(server, bad, "bad.png", "nope".toByteArray()).isFailure)
        assertNull(IconStorage.load(server, bad))
    }
}
