/*
 * Draws a fading region title and an optional category subtitle as a GUI layer above all others.
 * show arms a countdown of TOTAL_TICKS (86), and tick lowers it once per client tick. render turns
 * the remaining ticks plus partial tick into alpha, giving a 12-tick fade-in, 50 full ticks and a
 * 24-tick fade-out. register must be called on the mod bus for the layer to exist at all.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.common.region.Region
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent
import kotlin.math.roundToInt

object RegionTitleOverlay {
    private const val FADE_IN_TICKS = 12
    private const val DISPLAY_TICKS = 50
    private const val FADE_OUT_TICKS = 24
    private const val TOTAL_TICKS = FADE_IN_TICKS + DISPLAY_TICKS + FADE_OUT_TICKS

    private var title: Component? = null
    private var subtitle: Component? = null
    private var color = 0xffffff
    private var ticksRemaining = 0

    fun register(modBus: IEventBus) {
        modBus.addListener(::registerLayer)
    }

    fun show(region: Region) {
        title = Component.literal(region.displayName())
        subtitle = region.category?.takeIf { it.isNotBlank() }?.let(Component::literal)
        // The region's own alpha byte is dropped so that the fade alpha can be put there.
        color = region.argb and 0xffffff
        ticksRemaining = TOTAL_TICKS
    }

    fun tick() {
        if (ticksRemaining <= 0) {
            return
        }

        ticksRemaining--
        if (ticksRemaining <= 0) {
            // Clearing the title makes render exit at its first check until the next show.
            title = null
            subtitle = null
        }
    }

    private fun registerLayer(event: RegisterGuiLayersEvent) {
        event.registerAboveAll(
            ResourceLocation.fromNamespaceAndPath("xaeroregions", "region_title"),
        ) { graphics, deltaTracker ->
            render(graphics, deltaTracker)
        }
    }

    private fun render(graphics: GuiGraphics, deltaTracker: DeltaTracker) {
        val currentTitle = title ?: return
        if (ticksRemaining <= 0) {
            return
        }

        val minecraft = Minecraft.getInstance()
        if (minecraft.debugOverlay.showDebugScreen()) {
            return
        }

        val alpha = opacity(deltaTracker.getGameTimeDeltaPartialTick(false))
        // Frames at alpha 8 or below are skipped entirely.
        if (alpha <= 8) {
            return
        }

        val font = minecraft.font
        val centerX = minecraft.window.guiScaledWidth / 2
        val titleY = 26
        val titleScale = 1.75f
        // The alpha goes in the top byte above the 24-bit RGB color.
        val titleColor = (alpha shl 24) or color

        graphics.pose().pushPose()
        graphics.pose().translate(centerX.toFloat(), titleY.toFloat(), 0f)
        graphics.pose().scale(titleScale, titleScale, titleScale)
        val titleWidth = font.width(currentTitle)
        graphics.drawString(font, currentTitle, -titleWidth / 2, 0, titleColor, true)
        graphics.pose().popPose()

        val currentSubtitle = subtitle ?: return
        val subtitleColor = (alpha shl 24) or 0xffffff
        val subtitleWidth = font.width(currentSubtitle)
        graphics.drawString(font, currentSubtitle, centerX - subtitleWidth / 2, titleY + 24, subtitleColor, true)
    }

    private fun opacity(partialTick: Float): Int {
        val remaining = ticksRemaining - partialTick
        val alpha = when {
            // Fade-in runs while more than 74 ticks remain. Just after show, with 86 ticks left
            // and partial tick 0.5, it gives (86 - 85.5) * 255 / 12, about 11. Fade-out at 12
            // ticks left with partial 0 gives 127.5, which rounds to 128.
            ticksRemaining > TOTAL_TICKS - FADE_IN_TICKS -> (TOTAL_TICKS - remaining) * 255f / FADE_IN_TICKS
            ticksRemaining <= FADE_OUT_TICKS -> remaining * 255f / FADE_OUT_TICKS
            else -> 255f
        }
        return alpha.roundToInt().coerceIn(0, 255)
    }
}
