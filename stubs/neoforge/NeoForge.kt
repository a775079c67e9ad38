// Stand-in for NeoForge's game event bus holder (net.neoforged.neoforge.common); the bus itself is
// the real net.neoforged:bus. The host makes a new one for each game it starts.
package net.neoforged.neoforge.common

import net.neoforged.bus.api.BusBuilder
import net.neoforged.bus.api.IEventBus

object NeoForge {
    @JvmField
    var EVENT_BUS: IEventBus = BusBuilder.builder().build()
}
