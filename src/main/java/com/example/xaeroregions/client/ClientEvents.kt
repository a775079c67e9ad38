/*
 * Routes client-side game events to the region tool, overlay renderers and network sync. The
 * mod-bus entry point registers the title overlay and then every game-bus listener below. Screen
 * input handlers pass each event to RegionToolController and cancel it when the controller reports
 * it was consumed, so the underlying screen never sees it. Render events first refresh tool
 * availability, then advance the map tool, and finally draw the region overlay only when map state
 * can be read for the screen.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.network.RegionNetwork
import net.minecraft.client.Minecraft
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.ClientPlayerChangeGameTypeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.ScreenEvent
import net.neoforged.neoforge.common.NeoForge

object ClientEvents {
    /**
     * Needs the mod bus only for the title overlay; the game-bus listeners are added by the
     * no-argument overload.
     */
    fun register(modBus: IEventBus) {
        register()
        RegionTitleOverlay.register(modBus)
    }

    fun register() {
        // Each listener's event type is taken from its parameter type, so the handler signatures
        // decide which events are received.
        NeoForge.EVENT_BUS.addListener(::onInit)
        NeoForge.EVENT_BUS.addListener(::onRender)
        NeoForge.EVENT_BUS.addListener(::onMousePressed)
        NeoForge.EVENT_BUS.addListener(::onMouseDragged)
        NeoForge.EVENT_BUS.addListener(::onMouseReleased)
        NeoForge.EVENT_BUS.addListener(::onMouseScrolled)
        NeoForge.EVENT_BUS.addListener(::onKeyPressed)
        NeoForge.EVENT_BUS.addListener(::onGameTypeChanged)
        NeoForge.EVENT_BUS.addListener(::onClientTick)
    }

    private fun onInit(event: ScreenEvent.Init.Post) {
        RegionToolController.onInit(event)
    }

    private fun onRender(event: ScreenEvent.Render.Post) {
        val screen = event.screen
        // Availability is updated on every screen render, including non-map screens, before any
        // map-specific work.
        RegionToolController.updateAvailability(screen)
        if (XaeroMapAccess.isMapScreen(screen)) RegionToolController.onMapRenderTick(screen, event.mouseX.toDouble(), event.mouseY.toDouble())
        // A null state means no map data is available for this screen, so overlay drawing is
        // skipped for the frame.
        val state = XaeroMapAccess.state(screen, event.mouseX.toDouble(), event.mouseY.toDouble()) ?: return
        RegionOverlayRenderer.render(screen, event.guiGraphics, state, event.partialTick)
    }

    private fun onMousePressed(event: ScreenEvent.MouseButtonPressed.Pre) {
        // A true result means the tool handled the click, and cancelling stops the screen from
        // also acting on it.
        if (RegionToolController.onMousePressed(event.screen, event.button, event.mouseX, event.mouseY)) {
            event.isCanceled = true
        }
    }

    private fun onMouseDragged(event: ScreenEvent.MouseDragged.Pre) {
        if (RegionToolController.onMouseDragged(event.screen, event.mouseButton, event.mouseX, event.mouseY)) {
            event.isCanceled = true
        }
    }

    private fun onMouseReleased(event: ScreenEvent.MouseButtonReleased.Pre) {
        if (RegionToolController.onMouseReleased(event.screen, event.button, event.mouseX, event.mouseY)) {
            event.isCanceled = true
        }
    }

    private fun onMouseScrolled(event: ScreenEvent.MouseScrolled.Pre) {
        if (RegionToolController.onMouseScrolled(event.screen, event.mouseX, event.mouseY)) event.isCanceled = true
    }

    private fun onKeyPressed(event: ScreenEvent.KeyPressed.Pre) {
        if (RegionToolController.onKeyPressed(event.screen, event.keyCode)) event.isCanceled = true
    }

    private fun onGameTypeChanged(event: ClientPlayerChangeGameTypeEvent) {
        // With no local player there is nothing to compare against, so the event is ignored.
        val player = Minecraft.getInstance().player ?: return
        // Only the local player's own game-type change triggers a resync; changes reported for
        // other players are skipped.
        if (event.info.profile.id != player.uuid) return
        RegionNetwork.requestSyncFromClient()
    }

    private fun onClientTick(@Suppress("UNUSED_PARAMETER") event: ClientTickEvent.Post) {
        // The event carries nothing used here; it only drives the title controller once per client
        // tick.
        RegionTitleController.onClientTick()
    }
}
