// Stand-in for Minecraft's server level and player (net.minecraft.server.level).
package net.minecraft.server.level

import com.mojang.authlib.GameProfile
import host.Host
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.GameType
import net.minecraft.world.level.Level
import net.minecraft.world.level.storage.DimensionDataStorage
import java.nio.file.Path

class ServerLevel(val server: MinecraftServer, dimension: ResourceKey<Level>, dataFolder: Path) : Level(dimension, false) {
    val dataStorage = DimensionDataStorage(dataFolder)
}

class ServerPlayer(val server: MinecraftServer, level: ServerLevel, gameProfile: GameProfile, var permissionLevel: Int) :
    Player(level, gameProfile) {
    var gameMode: GameType = GameType.SURVIVAL

    fun hasPermissions(level: Int): Boolean = permissionLevel >= level

    fun sendSystemMessage(message: Component) = displayClientMessage(message, false)

    /**
     * Prints the message to the host's output instead of sending it to the player's client as
     * Minecraft does.
     */
    override fun displayClientMessage(message: Component, actionBar: Boolean) {
        Host.print("[${gameProfile.name}] ${if (actionBar) "action bar" else "chat"}: ${message.getString()}")
    }
}
