// Stand-in for Minecraft's chat components (net.minecraft.network.chat): literal and translatable
// text, resolved through the lang files that the host loads.
package net.minecraft.network.chat

import com.mojang.brigadier.Message

interface Component : Message {
    companion object {
        fun literal(text: String): MutableComponent = MutableComponent(text, null, emptyArray())

        fun translatable(key: String, vararg args: Any?): MutableComponent = MutableComponent(null, key, arrayOf(*args))
    }
}

class MutableComponent(private val text: String?, val key: String?, private val args: Array<Any?>) : Component {
    override fun getString(): String {
        if (text != null) return text
        val pattern = Language.get(key!!)
        val shown = args.map { if (it is Component) it.getString() else it.toString() }.toTypedArray()
        return runCatching { String.format(pattern, *shown) }.getOrDefault(pattern)
    }

    override fun toString(): String = getString()
}

/**
 * The English lang table; a missing key shows as the key itself.
 */
object Language {
    private val table = HashMap<String, String>()

    fun add(entries: Map<String, String>) = table.putAll(entries)

    fun get(key: String): String = table[key] ?: key
}
