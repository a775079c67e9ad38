// Stand-in for NeoForge's client events (net.neoforged.neoforge.client.event).
package net.neoforged.neoforge.client.event

import net.minecraft.client.DeltaTracker
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.LayeredDraw
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.GameType
import net.neoforged.bus.api.Event
import net.neoforged.bus.api.ICancellableEvent

abstract class ClientTickEvent : Event() {
    class Post : ClientTickEvent()
}

class ClientPlayerChangeGameTypeEvent(val info: PlayerInfo, val currentGameType: GameType, val newGameType: GameType) : Event()

class RegisterGuiLayersEvent(private val layers: MutableList<Pair<ResourceLocation, LayeredDraw.Layer>>) : Event() {
    fun registerAboveAll(id: ResourceLocation, layer: LayeredDraw.Layer) {
        layers += id to layer
    }
}

abstract class ScreenEvent(val screen: Screen) : Event() {
    abstract class Init(screen: Screen) : ScreenEvent(screen) {
        class Post(screen: Screen, private val add: (AbstractWidget) -> Unit) : Init(screen) {
            /**
             * Takes only an AbstractWidget, whereas NeoForge's addListener takes any
             * GuiEventListener.
             */
            fun addListener(listener: AbstractWidget) = add(listener)
        }
    }

    abstract class Render(screen: Screen, val guiGraphics: GuiGraphics, val mouseX: Int, val mouseY: Int, val partialTick: Float) : ScreenEvent(screen) {
        class Post(screen: Screen, guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) :
            Render(screen, guiGraphics, mouseX, mouseY, partialTick)
    }

    abstract class MouseButtonPressed(screen: Screen, val mouseX: Double, val mouseY: Double, val button: Int) : ScreenEvent(screen) {
        class Pre(screen: Screen, mouseX: Double, mouseY: Double, button: Int) : MouseButtonPressed(screen, mouseX, mouseY, button), ICancellableEvent
    }

    abstract class MouseButtonReleased(screen: Screen, val mouseX: Double, val mouseY: Double, val button: Int) : ScreenEvent(screen) {
        class Pre(screen: Screen, mouseX: Double, mouseY: Double, button: Int) : MouseButtonReleased(screen, mouseX, mouseY, button), ICancellableEvent
    }

    abstract class MouseDragged(screen: Screen, val mouseX: Double, val mouseY: Double, val mouseButton: Int, val dragX: Double, val dragY: Double) : ScreenEvent(screen) {
        class Pre(screen: Screen, mouseX: Double, mouseY: Double, mouseButton: Int, dragX: Double, dragY: Double) :
            MouseDragged(screen, mouseX, mouseY, mouseButton, dragX, dragY), ICancellableEvent
    }

    abstract class MouseScrolled(screen: Screen, val mouseX: Double, val mouseY: Double, val scrollDeltaX: Double, val scrollDeltaY: Double) : ScreenEvent(screen) {
        class Pre(screen: Screen, mouseX: Double, mouseY: Double, scrollDeltaX: Double, scrollDeltaY: Double) :
            MouseScrolled(screen, mouseX, mouseY, scrollDeltaX, scrollDeltaY), ICancellableEvent
    }

    abstract class KeyPressed(screen: Screen, val keyCode: Int, val scanCode: Int, val modifiers: Int) : ScreenEvent(screen) {
        class Pre(screen: Screen, keyCode: Int, scanCode: Int, modifiers: Int) : KeyPressed(screen, keyCode, scanCode, modifiers), ICancellableEvent
    }
}
