/*
 * Bootstraps the mod when it is constructed. It logs the version and warns if Xaero's World Map is
 * absent. It then wires event listeners: payload handler registration goes on the mod bus, while
 * command registration, player login, game-mode change and post-tick player events go on the
 * global NeoForge bus and are forwarded to the server handler objects. On the client distribution
 * it also loads the client event object by name through reflection, so this class holds no
 * compile-time reference to it.
 */
package com.example.xaeroregions

import com.example.xaeroregions.network.RegionNetwork
import com.example.xaeroregions.server.RegionCommands
import com.example.xaeroregions.server.RegionServerEvents
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModList
import net.neoforged.fml.common.Mod
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.tick.PlayerTickEvent
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Mod(XaeroRegionsMod.MOD_ID)
class XaeroRegionsMod(modBus: IEventBus) {
    init {
        LOGGER.info("Loading Xaero Regions ${VERSION}")

        // This only warns. Every registration below still runs whether or not the map mod is
        // present.
        if (!ModList.get().isLoaded("xaeroworldmap")) {
            LOGGER.warn("Xaero's World Map is not loaded. Server data and networking remain available, but map UI integration is disabled.")
        }

        modBus.addListener<RegisterPayloadHandlersEvent> { event -> RegionNetwork.register(event) }

        NeoForge.EVENT_BUS.addListener<RegisterCommandsEvent> { event -> RegionCommands.register(event) }
        NeoForge.EVENT_BUS.addListener<PlayerEvent.PlayerLoggedInEvent> { event -> RegionServerEvents.onPlayerLoggedIn(event) }
        NeoForge.EVENT_BUS.addListener<PlayerEvent.PlayerChangeGameModeEvent> { event -> RegionServerEvents.onPlayerChangedGameMode(event) }
        NeoForge.EVENT_BUS.addListener<PlayerTickEvent.Post> { event -> RegionServerEvents.onPlayerTick(event) }

        if (FMLEnvironment.dist == Dist.CLIENT) {
            registerClientEvents(modBus)
        }
    }

    private fun registerClientEvents(modBus: IEventBus) {
        try {
            // Every reflective step sits inside this try. A missing class, a missing INSTANCE
            // field or a failing register call ends in the warning below instead of stopping mod
            // loading.
            val clientEventsClass = Class.forName("com.example.xaeroregions.client.ClientEvents")
            val instance = clientEventsClass.getField("INSTANCE").get(null)
            // Prefer register(IEventBus); fall back to a no-argument register().
            try {
                val registerWithBus = clientEventsClass.getMethod("register", IEventBus::class.java)
                registerWithBus.invoke(instance, modBus)
            } catch (ignored: Throwable) {
                val registerNoArgs = clientEventsClass.getMethod("register")
                registerNoArgs.invoke(instance)
            }
        } catch (t: Throwable) {
            LOGGER.warn("Client event registration failed; Xaero map UI integration is disabled.", t)
        }
    }

    companion object {
        const val MOD_ID: String = "xaeroregions"

        val LOGGER: Logger = LoggerFactory.getLogger(MOD_ID)

        /**
         * This is recomputed on each access. It yields "unknown" when no container with this mod
         * id is found.
         */
        val VERSION: String
            get() = ModList.get()
                .getModContainerById(MOD_ID)
                .map { it.modInfo.version.toString() }
                .orElse("unknown")
    }
}
