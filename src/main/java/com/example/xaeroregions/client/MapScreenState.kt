package com.example.xaeroregions.client

import com.example.xaeroregions.common.region.BlockPoint
import net.minecraft.client.gui.screens.Screen
import kotlin.math.floor

/**
 * One frame's view of the world map: the block at the screen centre is (cameraX, cameraZ), and one
 * block spans scale window pixels, that is scale / guiScale GUI pixels.
 */
data class MapScreenState(
    val dimension: String,
    val cameraX: Double,
    val cameraZ: Double,
    val scale: Double,
    val guiScale: Double,
) {
    private val guiPerBlock: Double get() = scale / guiScale

    fun worldToScreenX(screen: Screen, x: Double): Int = floor(screen.width / 2.0 + (x - cameraX) * guiPerBlock).toInt()
    fun worldToScreenY(screen: Screen, z: Double): Int = floor(screen.height / 2.0 + (z - cameraZ) * guiPerBlock).toInt()
    fun worldToScreenX(screen: Screen, x: Int): Int = worldToScreenX(screen, x.toDouble())
    fun worldToScreenY(screen: Screen, z: Int): Int = worldToScreenY(screen, z.toDouble())

    fun screenToBlockX(screenX: Double, screen: Screen): Int = floor(cameraX + (screenX - screen.width / 2.0) / guiPerBlock).toInt()
    fun screenToBlockZ(screenY: Double, screen: Screen): Int = floor(cameraZ + (screenY - screen.height / 2.0) / guiPerBlock).toInt()

    fun screenToChunkX(screenX: Int, screen: Screen): Int = BlockPoint.floorDiv16(screenToBlockX(screenX.toDouble(), screen))
    fun screenToChunkZ(screenY: Int, screen: Screen): Int = BlockPoint.floorDiv16(screenToBlockZ(screenY.toDouble(), screen))
}
