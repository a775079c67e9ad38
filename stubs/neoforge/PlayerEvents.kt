// Stand-in for NeoForge's player events (net.neoforged.neoforge.event.entity.player).
package net.neoforged.neoforge.event.entity.player

import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.GameType
import net.neoforged.bus.api.Event

abstract class PlayerEvent(val entity: Player) : Event() {
    class PlayerLoggedInEvent(entity: Player) : PlayerEvent(entity)

    /**
     * Unlike NeoForge's, this event can't be cancelled and its new mode can't be set.
     */
    class PlayerChangeGameModeEvent(entity: Player, val currentGameMode: GameType, val newGameMode: GameType) : PlayerEvent(entity)
}
