// Stand-in for Minecraft's player entity (net.minecraft.world.entity.player).
package net.minecraft.world.entity.player

import com.mojang.authlib.GameProfile
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.world.level.Level
import java.util.UUID
import kotlin.math.floor

abstract class Player(private var level: Level, val gameProfile: GameProfile) {
    var x = 0.5
    var y = 64.0
    var z = 0.5
    var tickCount = 0

    val uuid: UUID get() = gameProfile.id
    val blockX: Int get() = floor(x).toInt()
    val blockZ: Int get() = floor(z).toInt()

    open fun level(): Level = level

    fun setLevel(level: Level) {
        this.level = level
    }

    fun blockPosition(): BlockPos = BlockPos(blockX, floor(y).toInt(), blockZ)

    /**
     * Shows a message in chat, or above the hotbar when actionBar is true.
     */
    abstract fun displayClientMessage(message: Component, actionBar: Boolean)
}
