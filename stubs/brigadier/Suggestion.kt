// Stand-in for Brigadier's suggestions (com.mojang.brigadier.suggestion).
package com.mojang.brigadier.suggestion

import com.mojang.brigadier.context.CommandContext
import java.util.Locale
import java.util.concurrent.CompletableFuture

/**
 * Holds only a start offset, whereas Brigadier's Suggestion holds a string range and an optional
 * tooltip.
 */
data class Suggestion(val start: Int, val text: String)

class Suggestions(val list: List<Suggestion>)

fun interface SuggestionProvider<S> {
    fun getSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}

class SuggestionsBuilder(val input: String, val start: Int) {
    private val result = mutableListOf<Suggestion>()

    val remaining: String = input.substring(start)
    val remainingLowerCase: String = remaining.lowercase(Locale.ROOT)

    fun suggest(text: String): SuggestionsBuilder {
        if (text != remaining) result += Suggestion(start, text)
        return this
    }

    fun build(): Suggestions = Suggestions(result.distinct().sortedBy { it.text.lowercase(Locale.ROOT) })

    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(build())
}
