// Stand-in for Brigadier's argument types (com.mojang.brigadier.arguments).
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.util.concurrent.CompletableFuture

/**
 * Unlike Brigadier's ArgumentType, this stub has no getExamples method.
 */
interface ArgumentType<T> {
    fun parse(reader: StringReader): T

    fun <S> listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> =
        builder.buildFuture()
}

/**
 * Brigadier's StringArgumentType exposes its kind through getType(); in this stub the kind is
 * private.
 */
class StringArgumentType private constructor(private val kind: Kind) : ArgumentType<String> {
    private enum class Kind { WORD, QUOTABLE, GREEDY }

    override fun parse(reader: StringReader): String = when (kind) {
        Kind.WORD -> reader.readUnquotedString()
        Kind.QUOTABLE -> reader.readString()
        Kind.GREEDY -> reader.remaining.also { reader.cursor = reader.string.length }
    }

    companion object {
        fun word() = StringArgumentType(Kind.WORD)
        fun string() = StringArgumentType(Kind.QUOTABLE)
        fun greedyString() = StringArgumentType(Kind.GREEDY)

        fun getString(context: CommandContext<*>, name: String): String = context.getArgument(name, String::class.java)
    }
}
