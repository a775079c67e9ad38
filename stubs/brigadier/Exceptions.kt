// Stand-in for Brigadier's command errors (com.mojang.brigadier.exceptions).
package com.mojang.brigadier.exceptions

import com.mojang.brigadier.Message
import com.mojang.brigadier.StringReader

/**
 * Stack traces are never recorded here, whereas Brigadier records them unless
 * ENABLE_COMMAND_STACK_TRACES is turned off.
 */
class CommandSyntaxException(val rawMessage: Message, private val input: String?, private val cursor: Int) :
    Exception(rawMessage.getString(), null, false, false) {
    override val message: String
        get() {
            if (input == null) return rawMessage.getString()
            val shown = input.substring(maxOf(0, cursor - 10), minOf(cursor, input.length))
            return "${rawMessage.getString()} at position $cursor: ${if (cursor > 10) "..." else ""}$shown<--[HERE]"
        }
}

class SimpleCommandExceptionType(private val message: Message) {
    fun create(): CommandSyntaxException = CommandSyntaxException(message, null, -1)

    fun createWithContext(reader: StringReader): CommandSyntaxException = CommandSyntaxException(message, reader.string, reader.cursor)
}
