// Stand-in for Brigadier's command context (com.mojang.brigadier.context).
package com.mojang.brigadier.context

class CommandContext<S>(val source: S, val input: String, private val arguments: Map<String, Any?>) {
    fun <V> getArgument(name: String, type: Class<V>): V {
        if (!arguments.containsKey(name)) throw IllegalArgumentException("No such argument '$name' exists on this command")
        val value = arguments[name]
        // A value of the wrong type throws ClassCastException here, whereas Brigadier throws
        // IllegalArgumentException.
        return type.cast(value)
    }
}
