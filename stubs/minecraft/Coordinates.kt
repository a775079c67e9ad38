// Stand-in for Minecraft's block position argument (net.minecraft.commands.arguments.coordinates):
// three whole numbers, each absolute or relative to the source with ~.
package net.minecraft.commands.arguments.coordinates

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.context.CommandContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.core.BlockPos

class Coordinates(private val values: List<Pair<Boolean, Int>>) {
    fun resolve(origin: BlockPos): BlockPos {
        val base = listOf(origin.x, origin.y, origin.z)
        val (x, y, z) = values.mapIndexed { i, (relative, value) -> if (relative) base[i] + value else value }
        return BlockPos(x, y, z)
    }
}

class BlockPosArgument private constructor() : ArgumentType<Coordinates> {
    override fun parse(reader: StringReader): Coordinates {
        val values = (0 until 3).map { index ->
            if (index > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw reader.syntax("Incomplete (expected 3 coordinates)")
                reader.skip()
            }
            // Only ~ and plain whole numbers are read here; the local ^ notation that Minecraft
            // accepts makes readInt throw.
            val relative = reader.canRead() && reader.peek() == '~'
            if (relative) reader.skip()
            relative to if (relative && (!reader.canRead() || reader.peek() == ' ')) 0 else reader.readInt()
        }
        return Coordinates(values)
    }

    companion object {
        fun blockPos(): BlockPosArgument = BlockPosArgument()

        fun getBlockPos(context: CommandContext<CommandSourceStack>, name: String): BlockPos {
            val origin = context.source.entity?.blockPosition() ?: BlockPos(0, 0, 0)
            return context.getArgument(name, Coordinates::class.java).resolve(origin)
        }
    }
}
