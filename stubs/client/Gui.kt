// Stand-in for Minecraft's GUI drawing (net.minecraft.client.gui): GuiGraphics and the font paint
// into the host's frame image, with the JDK's font for text.
package net.minecraft.client.gui

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.DeltaTracker
import net.minecraft.network.chat.Component
import org.joml.Vector3f
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage

class Font {
    val lineHeight = 9
    private val awtFont = java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8)
    private val metrics = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().run {
        font = awtFont
        fontMetrics
    }

    /**
     * Widths come from the JDK's 8-point sans-serif font, so they differ from the game's own glyph
     * widths.
     */
    fun width(text: String): Int = metrics.stringWidth(text)
    fun width(text: Component): Int = width(text.getString())

    internal fun draw(graphics: Graphics2D, text: String, x: Float, y: Float, scale: Float, color: Int, shadow: Boolean) {
        graphics.font = awtFont.deriveFont(8f * scale)
        val baseline = y + 7f * scale
        if (shadow) {
            // The shadow is always dark grey at the text's alpha, whereas Minecraft's shadow is
            // the text colour scaled to a quarter of its brightness.
            graphics.color = Color(((color ushr 24) shl 24) or 0x3F3F3F, true)
            graphics.drawString(text, x + scale, baseline + scale)
        }
        graphics.color = Color(color, true)
        graphics.drawString(text, x, baseline)
    }
}

/**
 * Paints in GUI coordinates onto [graphics2D], through the pose stack.
 */
class GuiGraphics(val graphics2D: Graphics2D) {
    private val pose = PoseStack()

    fun pose(): PoseStack = pose

    fun fill(x1: Int, y1: Int, x2: Int, y2: Int, color: Int) {
        val a = pose.last().pose().transformPosition(Vector3f(minOf(x1, x2).toFloat(), minOf(y1, y2).toFloat(), 0f))
        val b = pose.last().pose().transformPosition(Vector3f(maxOf(x1, x2).toFloat(), maxOf(y1, y2).toFloat(), 0f))
        graphics2D.color = Color(color, true)
        graphics2D.fill(java.awt.geom.Rectangle2D.Float(a.x, a.y, b.x - a.x, b.y - a.y))
    }

    fun drawString(font: Font, text: String, x: Int, y: Int, color: Int, shadow: Boolean = true): Int {
        val at = pose.last().pose().transformPosition(Vector3f(x.toFloat(), y.toFloat(), 0f))
        // A colour without alpha bits is drawn opaque.
        val argb = if (color ushr 24 == 0) color or 0xFF000000.toInt() else color
        // Only the pose's x scale sizes the glyphs, so a rotation or shear in the pose moves the
        // text's start but does not turn the text, unlike Minecraft, which transforms every glyph.
        font.draw(graphics2D, text, at.x, at.y, pose.last().pose().m00(), argb, shadow)
        return x + font.width(text)
    }

    fun drawString(font: Font, text: Component, x: Int, y: Int, color: Int, shadow: Boolean = true): Int =
        drawString(font, text.getString(), x, y, color, shadow)

    fun drawCenteredString(font: Font, text: String, x: Int, y: Int, color: Int) {
        drawString(font, text, x - font.width(text) / 2, y, color, true)
    }

    fun drawCenteredString(font: Font, text: Component, x: Int, y: Int, color: Int) = drawCenteredString(font, text.getString(), x, y, color)

    companion object {
        /**
         * A GuiGraphics over [image], which is [guiScale] image pixels per GUI unit.
         */
        fun onImage(image: BufferedImage, guiScale: Double): GuiGraphics {
            val graphics = image.createGraphics()
            graphics.transform = AffineTransform.getScaleInstance(guiScale, guiScale)
            return GuiGraphics(graphics)
        }
    }
}

class LayeredDraw {
    fun interface Layer {
        fun render(guiGraphics: GuiGraphics, deltaTracker: DeltaTracker)
    }
}
