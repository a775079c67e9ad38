// Stand-in for Minecraft's screen (net.minecraft.client.gui.screens): widgets, focus and input.
package net.minecraft.client.gui.screens

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Renderable
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

abstract class Screen(val title: Component) {
    var width = 0
    var height = 0
    protected var minecraft: Minecraft? = null
    protected val font: Font get() = Minecraft.getInstance().font
    protected val renderables = mutableListOf<Renderable>()
    val widgets = mutableListOf<AbstractWidget>()

    fun init(minecraft: Minecraft, width: Int, height: Int) {
        this.minecraft = minecraft
        this.width = width
        this.height = height
        clearWidgets()
        init()
    }

    protected open fun init() {}

    fun <T : AbstractWidget> addWidget(widget: T): T {
        widgets += widget
        renderables += widget
        return widget
    }

    protected fun <T : AbstractWidget> addRenderableWidget(widget: T): T = addWidget(widget)

    protected fun clearWidgets() {
        widgets.clear()
        renderables.clear()
    }

    open fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderBlurredBackground(partialTick)
        renderables.forEach { it.render(graphics, mouseX, mouseY, partialTick) }
    }

    open fun renderBlurredBackground(partialTick: Float) {}

    open fun onClose() {
        minecraft?.setScreen(null)
    }

    open fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        for (widget in widgets.toList()) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                // A clicked widget keeps focus only if it set focus itself, so a clicked Button
                // never gains it, whereas Minecraft's screen focuses whichever child took the
                // click.
                widgets.forEach { it.isFocused = it === widget && it.isFocused }
                return true
            }
        }
        widgets.forEach { it.isFocused = false }
        return false
    }

    open fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean = false
    open fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean = false
    open fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean = false

    open fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Escape always closes, and Tab moves no focus here, whereas Minecraft's Escape honours
        // shouldCloseOnEsc and its Tab and arrow keys move focus between widgets.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose()
            return true
        }
        return widgets.any { it.isFocused && it.keyPressed(keyCode, scanCode, modifiers) }
    }

    open fun charTyped(c: Char, modifiers: Int): Boolean = widgets.any { it.isFocused && it.charTyped(c, modifiers) }

    companion object {
        /**
         * Set by the host while a shifted key or click is handled.
         */
        var shiftDown = false

        fun hasShiftDown(): Boolean = shiftDown
    }
}
