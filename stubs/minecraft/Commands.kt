// Stand-in for Minecraft's command sources and builders (net.minecraft.commands).
package net.minecraft.commands

import com.mojang.brigadier.LiteralArgumentBuilder
import com.mojang.brigadier.RequiredArgumentBuilder
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier

/**
 * Who runs a command: here always a player, in their level.
 */
class CommandSourceStack(val entity: ServerPlayer?, val server: MinecraftServer, val level: ServerLevel) {
    fun sendSuccess(message: Supplier<Component>, allowLogging: Boolean) {
        entity?.sendSystemMessage(message.get())
    }
}

object Commands {
    fun literal(name: String): LiteralArgumentBuilder<CommandSourceStack> = LiteralArgumentBuilder.literal(name)

    fun <T> argument(name: String, type: ArgumentType<T>): RequiredArgumentBuilder<CommandSourceStack, T> =
        RequiredArgumentBuilder.argument(name, type)
}

object SharedSuggestionProvider {
    /**
     * Offers the candidates that start with what has been typed, ignoring case.
     */
    fun suggest(candidates: Iterable<String>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        candidates.filter { it.lowercase(Locale.ROOT).startsWith(builder.remainingLowerCase) }.forEach { builder.suggest(it) }
        return builder.buildFuture()
    }
}
