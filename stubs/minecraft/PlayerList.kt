// Stand-in for Minecraft's player list (net.minecraft.server.players).
package net.minecraft.server.players

import net.minecraft.server.level.ServerPlayer

class PlayerList {
    val players: MutableList<ServerPlayer> = mutableListOf()

    fun getPlayerByName(name: String): ServerPlayer? = players.firstOrNull { it.gameProfile.name.equals(name, ignoreCase = true) }
}
