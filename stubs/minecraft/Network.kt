// Stand-in for Minecraft's network buffer (net.minecraft.network): the byte buffer that payload
// codecs read and write, with VarInt, length-capped UTF-8, UUID, enum and byte-array fields.
package net.minecraft.network

import java.util.UUID

open class FriendlyByteBuf(initial: ByteArray = ByteArray(0)) {
    private var data = initial.copyOf(maxOf(initial.size, 16))
    private var writerIndex = initial.size
    private var readerIndex = 0

    fun toByteArray(): ByteArray = data.copyOf(writerIndex)
    fun readableBytes(): Int = writerIndex - readerIndex

    fun writeByte(value: Int) {
        if (writerIndex == data.size) data = data.copyOf(data.size * 2)
        data[writerIndex++] = value.toByte()
    }

    fun readByte(): Byte {
        if (readerIndex >= writerIndex) throw IndexOutOfBoundsException("Read past the end of the buffer at $readerIndex")
        return data[readerIndex++]
    }

    fun writeBoolean(value: Boolean) = writeByte(if (value) 1 else 0)
    fun readBoolean(): Boolean = readByte().toInt() != 0
    fun writeInt(value: Int) { for (shift in 24 downTo 0 step 8) writeByte(value ushr shift) }
    fun readInt(): Int = (0 until 4).fold(0) { acc, _ -> (acc shl 8) or (readByte().toInt() and 0xFF) }
    fun writeLong(value: Long) { writeInt((value ushr 32).toInt()); writeInt(value.toInt()) }
    fun readLong(): Long = (readInt().toLong() shl 32) or (readInt().toLong() and 0xFFFFFFFFL)
    fun writeFloat(value: Float) = writeInt(value.toRawBits())
    fun readFloat(): Float = Float.fromBits(readInt())

    fun writeVarInt(value: Int) {
        var rest = value
        while (rest and 0x7F.inv() != 0) {
            writeByte((rest and 0x7F) or 0x80)
            rest = rest ushr 7
        }
        writeByte(rest)
    }

    fun readVarInt(): Int {
        var result = 0
        var shift = 0
        while (true) {
            val b = readByte().toInt()
            result = result or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
            if (shift >= 35) throw DecoderException("VarInt too big")
        }
    }

    fun writeUUID(value: UUID) { writeLong(value.mostSignificantBits); writeLong(value.leastSignificantBits) }
    fun readUUID(): UUID = UUID(readLong(), readLong())

    fun writeUtf(value: String, maxLength: Int = 32767) {
        if (value.length > maxLength) throw EncoderException("String too big (was ${value.length} characters, max $maxLength)")
        writeByteArray(value.toByteArray(Charsets.UTF_8))
    }

    fun readUtf(maxLength: Int = 32767): String {
        val length = readVarInt()
        if (length > maxLength * 3) throw DecoderException("The received encoded string buffer length is longer than maximum allowed ($length > ${maxLength * 3})")
        if (length < 0) throw DecoderException("The received encoded string buffer length is less than zero! Weird string!")
        val text = String(readBytes(length), Charsets.UTF_8)
        if (text.length > maxLength) throw DecoderException("The received string length is longer than maximum allowed (${text.length} > $maxLength)")
        return text
    }

    fun writeEnum(value: Enum<*>) = writeVarInt(value.ordinal)
    fun <T : Enum<T>> readEnum(type: Class<T>): T = type.enumConstants[readVarInt()]

    fun writeByteArray(value: ByteArray) {
        writeVarInt(value.size)
        value.forEach { writeByte(it.toInt()) }
    }

    fun readByteArray(maxLength: Int = Int.MAX_VALUE): ByteArray {
        val length = readVarInt()
        if (length > maxLength) throw DecoderException("ByteArray with size $length is bigger than allowed $maxLength")
        return readBytes(length)
    }

    private fun readBytes(length: Int): ByteArray {
        if (length > readableBytes()) throw IndexOutOfBoundsException("Needs $length bytes, ${readableBytes()} left")
        return ByteArray(length) { readByte() }
    }
}

/**
 * Unlike Minecraft's RegistryFriendlyByteBuf, this one carries no registry access, so it reads and
 * writes exactly as FriendlyByteBuf does.
 */
class RegistryFriendlyByteBuf(initial: ByteArray = ByteArray(0)) : FriendlyByteBuf(initial)

class EncoderException(message: String) : RuntimeException(message)
class DecoderException(message: String) : RuntimeException(message)
