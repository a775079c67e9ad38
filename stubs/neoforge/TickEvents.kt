// Stand-in for NeoForge's player tick events (net.neoforged.neoforge.event.tick).
package net.neoforged.neoforge.event.tick

import net.minecraft.world.entity.player.Player
import net.neoforged.bus.api.Event

abstract class PlayerTickEvent(val entity: Player) : Event() {
    class Post(entity: Player) : PlayerTickEvent(entity)
}
