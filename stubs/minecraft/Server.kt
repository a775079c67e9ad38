// Stand-in for Minecraft's server (net.minecraft.server): the world folder and its overworld.
package net.minecraft.server

import net.minecraft.server.level.ServerLevel
import net.minecraft.server.players.PlayerList
import net.minecraft.world.level.Level
import net.minecraft.world.level.storage.LevelResource
import java.nio.file.Path

class MinecraftServer(private val worldFolder: Path) {
    val playerList = PlayerList()
    /**
     * Only an overworld exists here; Minecraft also has the Nether and the End.
     */
    private val overworld = ServerLevel(this, Level.OVERWORLD, worldFolder.resolve("data"))

    fun overworld(): ServerLevel = overworld

    fun getWorldPath(resource: LevelResource): Path = worldFolder.resolve(resource.id).normalize()
}
