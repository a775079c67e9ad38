// Stand-in for Xaero's World Map screen (xaero.map.gui): draws explored chunks around a camera,
// zooms on scroll and pans on a left drag.
package xaero.map.gui

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import xaero.map.WorldMapSession
import kotlin.math.floor
import kotlin.math.pow

class GuiMap(var cameraX: Double, var cameraZ: Double) : Screen(Component.literal("World Map")) {
    var scale = 2.0

    private fun blocksPerGui(): Double = Minecraft.getInstance().window.guiScale / scale

    /**
     * Explored chunks are filled with two flat alternating shades and the player is a small white
     * square, whereas Xaero's World Map draws terrain colours and a player arrow.
     */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        graphics.fill(0, 0, width, height, 0xFF101010.toInt())
        val processor = WorldMapSession.getCurrentSession()?.getMapProcessor()
        val minChunkX = Math.floorDiv(floor(cameraX - width / 2 * blocksPerGui()).toInt(), 16)
        val maxChunkX = Math.floorDiv(floor(cameraX + width / 2 * blocksPerGui()).toInt(), 16)
        val minChunkZ = Math.floorDiv(floor(cameraZ - height / 2 * blocksPerGui()).toInt(), 16)
        val maxChunkZ = Math.floorDiv(floor(cameraZ + height / 2 * blocksPerGui()).toInt(), 16)
        if (processor != null && (maxChunkX - minChunkX) * (maxChunkZ - minChunkZ) < 250_000) {
            for (cx in minChunkX..maxChunkX) for (cz in minChunkZ..maxChunkZ) {
                if (!processor.isExplored(cx, cz)) continue
                val shade = if ((cx + cz) % 2 == 0) 0xFF4E6B3A.toInt() else 0xFF48633A.toInt()
                graphics.fill(toScreenX(cx * 16.0), toScreenY(cz * 16.0), toScreenX(cx * 16.0 + 16), toScreenY(cz * 16.0 + 16), shade)
            }
        }
        Minecraft.getInstance().player?.let { player ->
            val x = toScreenX(player.x)
            val y = toScreenY(player.z)
            graphics.fill(x - 2, y - 2, x + 2, y + 2, -1)
        }
        super.render(graphics, mouseX, mouseY, partialTick)
    }

    private fun toScreenX(blockX: Double): Int = floor(width / 2 + (blockX - cameraX) / blocksPerGui()).toInt()
    private fun toScreenY(blockZ: Double): Int = floor(height / 2 + (blockZ - cameraZ) / blocksPerGui()).toInt()

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        scale = (scale * 2.0.pow(scrollY)).coerceIn(0.0625, 16.0)
        return true
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (button != 0) return false
        cameraX -= dragX * blocksPerGui()
        cameraZ -= dragY * blocksPerGui()
        return true
    }
}
