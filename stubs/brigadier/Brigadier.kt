// Stand-in for Brigadier, Minecraft's command library (com.mojang.brigadier): a command tree of
// literal and argument nodes, parsing with requirements, execution and suggestions.
package com.mojang.brigadier

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType
import com.mojang.brigadier.suggestion.SuggestionProvider
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.util.function.Predicate

interface Message {
    fun getString(): String
}

/**
 * As a data class, its toString gives LiteralMessage(text=...), while Brigadier's LiteralMessage
 * returns the bare text.
 */
data class LiteralMessage(private val text: String) : Message {
    override fun getString(): String = text
}

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

class StringReader(val string: String) {
    var cursor = 0

    val remaining: String get() = string.substring(cursor)

    fun canRead(): Boolean = cursor < string.length
    fun peek(): Char = string[cursor]
    fun skip() { cursor++ }

    fun readUnquotedString(): String {
        val start = cursor
        while (canRead() && isAllowedInUnquotedString(peek())) skip()
        return string.substring(start, cursor)
    }

    fun readQuotedString(): String {
        if (!canRead()) return ""
        val quote = peek()
        if (quote != '"' && quote != '\'') throw syntax("Expected quote to start a string")
        skip()
        val result = StringBuilder()
        var escaped = false
        while (canRead()) {
            val c = peek()
            skip()
            when {
                escaped -> { result.append(c); escaped = false }
                // Any escaped character is kept here; Brigadier accepts only an escaped quote or
                // backslash and throws on any other.
                c == '\\' -> escaped = true
                c == quote -> return result.toString()
                else -> result.append(c)
            }
        }
        throw syntax("Unclosed quoted string")
    }

    fun readString(): String = if (canRead() && (peek() == '"' || peek() == '\'')) readQuotedString() else readUnquotedString()

    fun readInt(): Int {
        val start = cursor
        // Brigadier also reads '.' as part of a number and then rejects 1.5 as an invalid integer;
        // here reading stops at the dot.
        while (canRead() && (peek().isDigit() || peek() == '-')) skip()
        val number = string.substring(start, cursor)
        if (number.isEmpty()) throw syntax("Expected integer")
        return number.toIntOrNull() ?: run { cursor = start; throw syntax("Invalid integer '$number'") }
    }

    fun syntax(message: String): CommandSyntaxException =
        SimpleCommandExceptionType(LiteralMessage(message)).createWithContext(this)

    companion object {
        fun isAllowedInUnquotedString(c: Char): Boolean =
            c in '0'..'9' || c in 'A'..'Z' || c in 'a'..'z' || c == '_' || c == '-' || c == '.' || c == '+'
    }
}

abstract class CommandNode<S>(val requirement: Predicate<S>, val command: Command<S>?) {
    val children = mutableListOf<CommandNode<S>>()
    abstract val name: String

    fun canUse(source: S): Boolean = requirement.test(source)
}

class RootCommandNode<S> : CommandNode<S>(Predicate { true }, null) {
    override val name = ""
}

class LiteralCommandNode<S>(val literal: String, requirement: Predicate<S>, command: Command<S>?) : CommandNode<S>(requirement, command) {
    override val name get() = literal
}

class ArgumentCommandNode<S, T>(
    override val name: String,
    val type: ArgumentType<T>,
    val customSuggestions: SuggestionProvider<S>?,
    requirement: Predicate<S>,
    command: Command<S>?,
) : CommandNode<S>(requirement, command)

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    protected val arguments = mutableListOf<CommandNode<S>>()
    protected var command: Command<S>? = null
    protected var requirement: Predicate<S> = Predicate { true }

    protected abstract fun getThis(): T
    abstract fun build(): CommandNode<S>

    fun then(argument: ArgumentBuilder<S, *>): T {
        arguments += argument.build()
        return getThis()
    }

    fun executes(command: Command<S>): T {
        this.command = command
        return getThis()
    }

    fun requires(requirement: Predicate<S>): T {
        this.requirement = requirement
        return getThis()
    }
}

class LiteralArgumentBuilder<S>(private val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun getThis() = this
    override fun build(): LiteralCommandNode<S> =
        LiteralCommandNode(literal, requirement, command).also { it.children += arguments }

    companion object {
        fun <S> literal(name: String) = LiteralArgumentBuilder<S>(name)
    }
}

class RequiredArgumentBuilder<S, T>(private val name: String, private val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    private var suggestionsProvider: SuggestionProvider<S>? = null

    override fun getThis() = this

    fun suggests(provider: SuggestionProvider<S>): RequiredArgumentBuilder<S, T> {
        suggestionsProvider = provider
        return this
    }

    override fun build(): ArgumentCommandNode<S, T> =
        ArgumentCommandNode(name, type, suggestionsProvider, requirement, command).also { it.children += arguments }

    companion object {
        fun <S, T> argument(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<S, T>(name, type)
    }
}

class CommandDispatcher<S> {
    val root = RootCommandNode<S>()

    fun register(command: LiteralArgumentBuilder<S>): LiteralCommandNode<S> =
        command.build().also { root.children += it }

    /**
     * Parses the whole input against the nodes the source may use and runs the command it ends on.
     */
    fun execute(input: String, source: S): Int {
        val reader = StringReader(input)
        val arguments = LinkedHashMap<String, Any?>()
        var node: CommandNode<S> = root
        while (reader.canRead()) {
            if (node !== root) {
                if (reader.peek() != ' ') throw reader.syntax("Expected whitespace to end one argument, but found trailing data")
                reader.skip()
            }
            var error: CommandSyntaxException? = null
            val start = reader.cursor
            // Takes the first usable child that parses, literals first; Brigadier parses every
            // relevant child and keeps the best result.
            val next = usableChildren(node, source).firstOrNull { child ->
                reader.cursor = start
                try {
                    parseNode(child, reader, arguments)
                    !reader.canRead() || reader.peek() == ' '
                } catch (e: CommandSyntaxException) {
                    error = e
                    false
                }
            } ?: run {
                reader.cursor = start
                // Brigadier's own text for the unknown-command error is Unknown command.
                throw error ?: reader.syntax(if (node === root) "Unknown or incomplete command" else "Incorrect argument for command")
            }
            node = next
        }
        val command = node.command ?: throw reader.syntax("Unknown or incomplete command")
        return command.run(CommandContext(source, input, arguments))
    }

    /**
     * The completions offered at the end of the input.
     */
    fun suggest(input: String, source: S): List<String> {
        val reader = StringReader(input)
        val arguments = LinkedHashMap<String, Any?>()
        var node: CommandNode<S> = root
        while (true) {
            val start = reader.cursor
            val next = usableChildren(node, source).firstOrNull { child ->
                reader.cursor = start
                runCatching { parseNode(child, reader, arguments) }.isSuccess && reader.canRead() && reader.peek() == ' '
            }
            if (next == null) {
                val context = CommandContext(source, input, arguments)
                // Concatenates each child's list in child order as plain strings; Brigadier merges
                // the suggestions into one de-duplicated list sorted without regard to case.
                return usableChildren(node, source).flatMap { child ->
                    val builder = SuggestionsBuilder(input, start)
                    when (child) {
                        is LiteralCommandNode -> builder.apply { if (child.literal.startsWith(remainingLowerCase)) suggest(child.literal) }.build()
                        is ArgumentCommandNode<S, *> -> (child.customSuggestions?.getSuggestions(context, builder) ?: child.type.listSuggestions(context, builder)).join()
                        else -> builder.build()
                    }.list.map { it.text }
                }
            }
            reader.skip()
            node = next
        }
    }

    private fun usableChildren(node: CommandNode<S>, source: S): List<CommandNode<S>> =
        node.children.filter { it.canUse(source) }.sortedBy { if (it is LiteralCommandNode) 0 else 1 }

    private fun parseNode(node: CommandNode<S>, reader: StringReader, arguments: MutableMap<String, Any?>) {
        when (node) {
            is LiteralCommandNode -> {
                val start = reader.cursor
                if (reader.readUnquotedString() != node.literal) {
                    reader.cursor = start
                    throw reader.syntax("Unknown or incomplete command")
                }
            }
            is ArgumentCommandNode<S, *> -> arguments[node.name] = node.type.parse(reader)
        }
    }
}
