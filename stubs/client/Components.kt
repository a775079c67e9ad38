// Stand-in for Minecraft's widgets (net.minecraft.client.gui.components): buttons and text boxes
// that draw themselves and take clicks, keys and typed characters.
package net.minecraft.client.gui.components

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

interface Renderable {
    fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float)
}

abstract class AbstractWidget(var x: Int, var y: Int, val width: Int, val height: Int, var message: Component) : Renderable {
    var visible = true
    var active = true
    var isFocused = false

    fun isMouseOver(mouseX: Double, mouseY: Double): Boolean =
        visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height

    open fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean = false
    open fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean = false
    open fun charTyped(c: Char, modifiers: Int): Boolean = false

    /**
     * What the host's screen listing shows after the label.
     */
    open fun describe(): String = ""
}

class Button private constructor(x: Int, y: Int, width: Int, height: Int, message: Component, private val onPress: OnPress) :
    AbstractWidget(x, y, width, height, message) {
    fun interface OnPress {
        fun onPress(button: Button)
    }

    class Builder(private val message: Component, private val onPress: OnPress) {
        private var bounds = intArrayOf(0, 0, 150, 20)

        fun bounds(x: Int, y: Int, width: Int, height: Int): Builder {
            bounds = intArrayOf(x, y, width, height)
            return this
        }

        fun build(): Button = Button(bounds[0], bounds[1], bounds[2], bounds[3], message, onPress)
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!active || button != 0 || !isMouseOver(mouseX, mouseY)) return false
        onPress.onPress(this)
        return true
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        if (!visible) return
        // Draws flat fills and a centred label instead of the game's button sprites.
        graphics.fill(x, y, x + width, y + height, if (active) 0xFF6F6F6F.toInt() else 0xFF3A3A3A.toInt())
        graphics.fill(x, y + height - 1, x + width, y + height, 0xFF202020.toInt())
        val font = Minecraft.getInstance().font
        graphics.drawCenteredString(font, message, x + width / 2, y + (height - 8) / 2, if (active) -1 else 0xFFA0A0A0.toInt())
    }

    override fun describe(): String = if (!visible) " hidden" else if (!active) " inactive" else ""

    companion object {
        fun builder(message: Component, onPress: OnPress): Builder = Builder(message, onPress)
    }
}

class EditBox(private val font: Font, x: Int, y: Int, width: Int, height: Int, message: Component) :
    AbstractWidget(x, y, width, height, message) {
    private var responder: ((String) -> Unit)? = null

    var value: String = ""
        set(text) {
            field = text
            responder?.invoke(text)
        }

    fun setResponder(responder: (String) -> Unit) {
        this.responder = responder
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        isFocused = isMouseOver(mouseX, mouseY)
        return isFocused
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (!isFocused) return false
        when (keyCode) {
            GLFW.GLFW_KEY_BACKSPACE -> if (value.isNotEmpty()) value = value.dropLast(1)
            // Delete clears the whole text here, whereas Minecraft's EditBox deletes the character
            // after the cursor.
            GLFW.GLFW_KEY_DELETE -> value = ""
            else -> return false
        }
        return true
    }

    override fun charTyped(c: Char, modifiers: Int): Boolean {
        if (!isFocused) return false
        // Appends at the end with no character filter and no length cap, unlike Minecraft's
        // EditBox, which inserts at the cursor, drops disallowed characters and stops at its
        // maximum length (32 by default).
        value += c
        return true
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        if (!visible) return
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, if (isFocused) -1 else 0xFFA0A0A0.toInt())
        graphics.fill(x, y, x + width, y + height, 0xFF000000.toInt())
        graphics.drawString(font, value + if (isFocused) "_" else "", x + 4, y + (height - 8) / 2, 0xFFE0E0E0.toInt(), true)
    }

    override fun describe(): String = " = \"$value\"${if (isFocused) " focused" else ""}"
}

class DebugScreenOverlay {
    var shown = false

    fun showDebugScreen(): Boolean = shown
}
