// Stand-in for Minecraft's entity argument (net.minecraft.commands.arguments): a player name or @s.
package net.minecraft.commands.arguments

import com.mojang.brigadier.LiteralMessage
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.SharedSuggestionProvider
import net.minecraft.server.level.ServerPlayer
import java.util.concurrent.CompletableFuture

class EntitySelector(val name: String)

class EntityArgument private constructor() : ArgumentType<EntitySelector> {
    override fun parse(reader: StringReader): EntitySelector {
        val start = reader.cursor
        if (reader.canRead() && reader.peek() == '@') reader.skip()
        reader.readUnquotedString()
        return EntitySelector(reader.string.substring(start, reader.cursor))
    }

    override fun <S> listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        val source = context.source as? CommandSourceStack ?: return builder.buildFuture()
        return SharedSuggestionProvider.suggest(source.server.playerList.players.map { it.gameProfile.name } + "@s", builder)
    }

    companion object {
        private val NO_PLAYER = SimpleCommandExceptionType(LiteralMessage("No player was found"))

        fun player(): EntityArgument = EntityArgument()

        fun getPlayer(context: CommandContext<CommandSourceStack>, name: String): ServerPlayer {
            val selector = context.getArgument(name, EntitySelector::class.java).name
            val source = context.source
            // Any selector other than @s, such as @p or @a, is looked up as a player name here and
            // ends in No player was found, while Minecraft resolves those selectors.
            return (if (selector == "@s") source.entity else source.server.playerList.getPlayerByName(selector))
                ?: throw NO_PLAYER.create()
        }
    }
}
