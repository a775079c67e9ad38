package com.example.xaeroregions.common.icon

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/**
 * Checks an uploaded icon before it is sent or stored: a readable PNG within the packet's byte
 * limit and small enough to draw as a map marker.
 */
object IconValidator {
    const val MAX_BYTES = 65536
    const val MAX_SIZE = 64

    private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A)

    data class Result(val ok: Boolean, val message: String)

    fun validatePng(bytes: ByteArray): Result {
        if (bytes.isEmpty()) return Result(false, "The icon file is empty.")
        if (bytes.size > MAX_BYTES) return Result(false, "The icon file is larger than 64 KiB.")
        if (bytes.size < PNG_SIGNATURE.size || !bytes.copyOf(PNG_SIGNATURE.size).contentEquals(PNG_SIGNATURE)) {
            return Result(false, "The icon must be a PNG image.")
        }
        val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: return Result(false, "The icon PNG could not be read.")
        if (image.width > MAX_SIZE || image.height > MAX_SIZE) {
            return Result(false, "The icon must be at most ${MAX_SIZE}x$MAX_SIZE pixels.")
        }
        return Result(true, "The icon is valid.")
    }
}
