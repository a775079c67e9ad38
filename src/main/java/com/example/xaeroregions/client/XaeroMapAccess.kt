package com.example.xaeroregions.client

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

/**
 * Reads the world map screen by reflection, so nothing links to the map mod.
 */
object XaeroMapAccess {
    private const val MAP_SCREEN_CLASS = "xaero.map.gui.GuiMap"

    fun isMapScreen(screen: Screen?): Boolean = screen != null && screen.javaClass.name == MAP_SCREEN_CLASS

    /**
     * The map's view, or null for other screens or when the map cannot be read. The mouse
     * position does not change the view.
     */
    fun state(screen: Screen, mouseX: Double, mouseY: Double): MapScreenState? {
        if (!isMapScreen(screen)) return null
        return runCatching {
            MapScreenState(
                dimension = ClientDimensionMatcher.normalize(null),
                cameraX = (screen.javaClass.getMethod("getCameraX").invoke(screen) as Number).toDouble(),
                cameraZ = (screen.javaClass.getMethod("getCameraZ").invoke(screen) as Number).toDouble(),
                scale = (screen.javaClass.getMethod("getScale").invoke(screen) as Number).toDouble(),
                guiScale = Minecraft.getInstance().window.guiScale,
            )
        }.getOrNull()
    }

    fun state(screen: Screen): MapScreenState? = state(screen, 0.0, 0.0)
}
