// Stand-in for Minecraft's client (net.minecraft.client): the game instance with its player,
// level, game folder, font, window and screen stack.
package net.minecraft.client

import com.mojang.blaze3d.platform.Window
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.components.DebugScreenOverlay
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.neoforged.neoforge.client.event.ScreenEvent
import net.neoforged.neoforge.common.NeoForge
import java.io.File

class Minecraft(val gameDirectory: File) {
    var player: LocalPlayer? = null
    var level: ClientLevel? = null
    val font = Font()
    val window = Window(960, 540, 2.0)
    val debugOverlay = DebugScreenOverlay()
    var screen: Screen? = null
        private set

    /**
     * Opens a screen (null closes it): the screen is laid out, then ScreenEvent.Init.Post is posted.
     */
    fun setScreen(next: Screen?) {
        screen = next
        if (next != null) {
            next.init(this, window.guiScaledWidth, window.guiScaledHeight)
            NeoForge.EVENT_BUS.post(ScreenEvent.Init.Post(next) { next.addWidget(it) })
        }
    }

    companion object {
        private var instance: Minecraft? = null

        fun getInstance(): Minecraft = instance ?: throw IllegalStateException("No client is running")

        fun setInstance(minecraft: Minecraft) {
            instance = minecraft
        }
    }
}

fun interface DeltaTracker {
    fun getGameTimeDeltaPartialTick(runsNormally: Boolean): Float
}
