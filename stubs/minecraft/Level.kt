// Stand-in for Minecraft's level and game mode (net.minecraft.world.level).
package net.minecraft.world.level

import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation

open class Level(private val dimension: ResourceKey<Level>, val isClientSide: Boolean) {
    fun dimension(): ResourceKey<Level> = dimension

    companion object {
        val OVERWORLD: ResourceKey<Level> = ResourceKey(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"))
    }
}

enum class GameType(val id: String) {
    SURVIVAL("survival"),
    CREATIVE("creative"),
    ADVENTURE("adventure"),
    SPECTATOR("spectator");

    companion object {
        /**
         * An unknown name gives null here, unlike Minecraft, which falls back to SURVIVAL.
         */
        fun byName(name: String): GameType? = entries.firstOrNull { it.id == name.lowercase() }
    }
}
