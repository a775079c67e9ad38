// Stand-in for Minecraft's NBT (net.minecraft.nbt): compound and list tags, read with defaults for
// missing keys, and stored in the binary gzip format of level data files.
package net.minecraft.nbt

import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

interface Tag {
    fun getId(): Byte
    fun write(output: DataOutput)

    companion object {
        const val TAG_BYTE: Byte = 1
        const val TAG_INT: Byte = 3
        const val TAG_LONG: Byte = 4
        const val TAG_FLOAT: Byte = 5
        const val TAG_STRING: Byte = 8
        const val TAG_LIST: Byte = 9
        const val TAG_COMPOUND: Byte = 10
        const val TAG_INT_ARRAY: Byte = 11

        // Short, double, byte-array and long-array tags fall to the else branch and throw, while
        // Minecraft reads all of them.
        fun read(type: Byte, input: DataInput): Tag = when (type) {
            TAG_BYTE -> NumericTag(type, input.readByte())
            TAG_INT -> NumericTag(type, input.readInt())
            TAG_LONG -> NumericTag(type, input.readLong())
            TAG_FLOAT -> NumericTag(type, input.readFloat())
            TAG_STRING -> StringTag(input.readUTF())
            TAG_LIST -> ListTag().apply {
                val elementType = input.readByte()
                repeat(input.readInt()) { add(read(elementType, input)) }
            }
            TAG_COMPOUND -> CompoundTag().apply {
                while (true) {
                    val entryType = input.readByte()
                    if (entryType.toInt() == 0) break
                    put(input.readUTF(), read(entryType, input))
                }
            }
            TAG_INT_ARRAY -> IntArrayTag(IntArray(input.readInt()) { input.readInt() })
            else -> throw IllegalArgumentException("Unknown tag type $type")
        }
    }
}

class NumericTag(private val type: Byte, val value: Number) : Tag {
    override fun getId(): Byte = type
    override fun write(output: DataOutput) = when (type) {
        Tag.TAG_BYTE -> output.writeByte(value.toInt())
        Tag.TAG_INT -> output.writeInt(value.toInt())
        Tag.TAG_LONG -> output.writeLong(value.toLong())
        else -> output.writeFloat(value.toFloat())
    }
}

class StringTag(val value: String) : Tag {
    override fun getId(): Byte = Tag.TAG_STRING
    override fun write(output: DataOutput) = output.writeUTF(value)
}

class IntArrayTag(val value: IntArray) : Tag {
    override fun getId(): Byte = Tag.TAG_INT_ARRAY
    override fun write(output: DataOutput) {
        output.writeInt(value.size)
        value.forEach(output::writeInt)
    }
}

/**
 * Elements of mixed types are accepted here, and write records only the first element's id,
 * whereas Minecraft's ListTag rejects an element whose type differs from the list's.
 */
class ListTag : java.util.ArrayList<Tag>(), Tag {
    override fun getId(): Byte = Tag.TAG_LIST

    fun getCompound(index: Int): CompoundTag = getOrNull(index) as? CompoundTag ?: CompoundTag()

    override fun write(output: DataOutput) {
        output.writeByte(firstOrNull()?.getId()?.toInt() ?: 0)
        output.writeInt(size)
        forEach { it.write(output) }
    }
}

class CompoundTag : Tag {
    private val tags = LinkedHashMap<String, Tag>()

    override fun getId(): Byte = Tag.TAG_COMPOUND

    fun put(key: String, tag: Tag): Tag? = tags.put(key, tag)

    fun putUUID(key: String, value: UUID) {
        put(key, IntArrayTag(intArrayOf((value.mostSignificantBits ushr 32).toInt(), value.mostSignificantBits.toInt(), (value.leastSignificantBits ushr 32).toInt(), value.leastSignificantBits.toInt())))
    }

    fun hasUUID(key: String): Boolean = (tags[key] as? IntArrayTag)?.value?.size == 4

    fun getUUID(key: String): UUID {
        val ints = (tags[key] as? IntArrayTag)?.value?.takeIf { it.size == 4 } ?: throw IllegalArgumentException("Expected UUID-Tag at $key")
        return UUID((ints[0].toLong() shl 32) or (ints[1].toLong() and 0xFFFFFFFFL), (ints[2].toLong() shl 32) or (ints[3].toLong() and 0xFFFFFFFFL))
    }

    fun putString(key: String, value: String) { put(key, StringTag(value)) }
    fun putInt(key: String, value: Int) { put(key, NumericTag(Tag.TAG_INT, value)) }
    fun putLong(key: String, value: Long) { put(key, NumericTag(Tag.TAG_LONG, value)) }
    fun putFloat(key: String, value: Float) { put(key, NumericTag(Tag.TAG_FLOAT, value)) }
    fun putBoolean(key: String, value: Boolean) { put(key, NumericTag(Tag.TAG_BYTE, (if (value) 1 else 0).toByte())) }

    fun getString(key: String): String = (tags[key] as? StringTag)?.value ?: ""
    private fun number(key: String): Number = (tags[key] as? NumericTag)?.value ?: 0
    fun getInt(key: String): Int = number(key).toInt()
    fun getLong(key: String): Long = number(key).toLong()
    fun getFloat(key: String): Float = number(key).toFloat()
    fun getBoolean(key: String): Boolean = number(key).toInt() != 0
    fun getCompound(key: String): CompoundTag = tags[key] as? CompoundTag ?: CompoundTag()

    /**
     * An empty list when the key is missing, holds no list, or holds a list of another type.
     */
    fun getList(key: String, type: Int): ListTag {
        val list = tags[key] as? ListTag ?: return ListTag()
        return if (list.isEmpty() || list.first().getId().toInt() == type) list else ListTag()
    }

    override fun write(output: DataOutput) {
        tags.forEach { (key, tag) ->
            output.writeByte(tag.getId().toInt())
            output.writeUTF(key)
            tag.write(output)
        }
        output.writeByte(0)
    }
}

object NbtIo {
    fun writeCompressed(tag: CompoundTag, file: Path) {
        Files.createDirectories(file.parent)
        DataOutputStream(GZIPOutputStream(Files.newOutputStream(file))).use { output ->
            output.writeByte(Tag.TAG_COMPOUND.toInt())
            output.writeUTF("")
            tag.write(output)
        }
    }

    /**
     * No size or nesting limit is applied while reading here, while Minecraft reads through an
     * NbtAccounter that caps both.
     */
    fun readCompressed(file: Path): CompoundTag =
        DataInputStream(GZIPInputStream(Files.newInputStream(file))).use { input ->
            require(input.readByte() == Tag.TAG_COMPOUND) { "Root tag must be a compound" }
            input.readUTF()
            Tag.read(Tag.TAG_COMPOUND, input) as CompoundTag
        }
}
