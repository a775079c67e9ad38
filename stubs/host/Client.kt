// Host stand-in: the local client. It receives its payloads, ticks, and draws each frame: the GUI
// layers, the open screen, then ScreenEvent.Render.Post, into an image that `shot` writes out.
package host

import com.mojang.authlib.GameProfile
import com.mojang.blaze3d.vertex.BufferUploader
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.LayeredDraw
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.client.player.LocalPlayer
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.GameType
import net.neoforged.bus.api.Event
import net.neoforged.bus.api.ICancellableEvent
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModList
import net.neoforged.neoforge.client.event.ClientPlayerChangeGameTypeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent
import net.neoforged.neoforge.client.event.ScreenEvent
import net.neoforged.neoforge.common.NeoForge
import org.lwjgl.glfw.GLFW
import xaero.map.MapProcessor
import xaero.map.WorldMapSession
import xaero.map.gui.GuiMap
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

class ClientSide(private val host: Host, val profile: GameProfile, gameDir: Path) {
    val name: String get() = profile.name
    val minecraft = Minecraft(gameDir.toFile()).also { Minecraft.setInstance(it) }
    val player: LocalPlayer get() = minecraft.player ?: throw IllegalStateException("$name is not in a world")
    private val mapProcessor = MapProcessor()
    private var mouseX = 0.0
    private var mouseY = 0.0
    var frame = BufferedImage(minecraft.window.width, minecraft.window.height, BufferedImage.TYPE_INT_ARGB)
        private set

    fun joined(serverPlayer: ServerPlayer) {
        val level = ClientLevel(serverPlayer.level().dimension())
        minecraft.level = level
        minecraft.player = LocalPlayer(level, profile).also { follow(it, serverPlayer) }
        if (ModList.get().isLoaded("xaeroworldmap")) WorldMapSession.current = WorldMapSession(mapProcessor)
    }

    fun left() {
        minecraft.setScreen(null)
        minecraft.player = null
        minecraft.level = null
        WorldMapSession.current = null
    }

    private fun follow(player: LocalPlayer, serverPlayer: ServerPlayer) {
        player.x = serverPlayer.x
        player.y = serverPlayer.y
        player.z = serverPlayer.z
        mapProcessor.explore(Math.floorDiv(player.blockX, 16), Math.floorDiv(player.blockZ, 16), EXPLORE_RADIUS)
    }

    fun tick() {
        minecraft.player?.let { player ->
            host.server.playerList.getPlayerByName(name)?.let { follow(player, it) }
            player.tickCount++
        }
        // Only the Post phase is posted, whereas NeoForge's client posts ClientTickEvent.Pre
        // before each tick and Post after it.
        NeoForge.EVENT_BUS.post(ClientTickEvent.Post())
    }

    fun gameModeChanged(changed: GameProfile, old: GameType, new: GameType) {
        NeoForge.EVENT_BUS.post(ClientPlayerChangeGameTypeEvent(PlayerInfo(changed), old, new))
    }

    /**
     * Draws one frame; the host does so after every action, so `shot` writes the current one.
     */
    fun render() {
        frame = BufferedImage(minecraft.window.width, minecraft.window.height, BufferedImage.TYPE_INT_ARGB)
        val graphics = GuiGraphics.onImage(frame, minecraft.window.guiScale)
        BufferUploader.target = graphics
        val screen = minecraft.screen
        // The world behind the GUI: a plain sky colour.
        graphics.fill(0, 0, minecraft.window.guiScaledWidth, minecraft.window.guiScaledHeight, 0xFF5A7FA8.toInt())
        layers.forEach { (_, layer) -> layer.render(graphics, DELTA) }
        // No ScreenEvent.Render.Pre is posted, so nothing can cancel the screen's drawing, unlike
        // NeoForge, which posts a cancellable Render.Pre before the screen renders.
        if (screen != null) {
            screen.render(graphics, mouseX.toInt(), mouseY.toInt(), 0f)
            NeoForge.EVENT_BUS.post(ScreenEvent.Render.Post(screen, graphics, mouseX.toInt(), mouseY.toInt(), 0f))
        }
        graphics.graphics2D.dispose()
    }

    private fun <T> posted(event: T): Boolean where T : Event, T : ICancellableEvent = NeoForge.EVENT_BUS.post(event).isCanceled

    private fun openScreen(): Screen = minecraft.screen ?: throw IllegalStateException("No screen is open")

    /**
     * Runs a client action line; null when the action is not a client one.
     */
    fun run(words: List<String>, rest: (Int) -> String): Unit? {
        if (words.size > 1 && words.last() == "shift" && words[0] in setOf("click", "release", "press")) {
            Screen.shiftDown = true
            try {
                return run(words.dropLast(1)) { n -> rest(n).trimEnd().removeSuffix("shift").trimEnd() }
            } finally {
                Screen.shiftDown = false
            }
        }
        val number = { i: Int -> words[i].toDouble() }
        val button = { i: Int -> words.getOrNull(i)?.toInt() ?: 0 }
        when (words[0]) {
            "map" -> {
                check(WorldMapSession.current != null) { "The world map is not installed" }
                minecraft.setScreen(GuiMap(player.x, player.z))
            }
            "close" -> minecraft.setScreen(null)
            "mouse" -> { mouseX = number(1); mouseY = number(2) }
            "click" -> {
                mouseX = number(1); mouseY = number(2)
                val screen = openScreen()
                // Here and for drags, releases, scrolls and keys, only the Pre event is posted,
                // whereas NeoForge's client also posts the matching Post event after the screen
                // handles the input.
                if (!posted(ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button(3)))) screen.mouseClicked(mouseX, mouseY, button(3))
            }
            "drag" -> {
                val dragX = number(1) - mouseX
                val dragY = number(2) - mouseY
                mouseX = number(1); mouseY = number(2)
                val screen = openScreen()
                if (!posted(ScreenEvent.MouseDragged.Pre(screen, mouseX, mouseY, button(3), dragX, dragY))) screen.mouseDragged(mouseX, mouseY, button(3), dragX, dragY)
            }
            "release" -> {
                mouseX = number(1); mouseY = number(2)
                val screen = openScreen()
                if (!posted(ScreenEvent.MouseButtonReleased.Pre(screen, mouseX, mouseY, button(3)))) screen.mouseReleased(mouseX, mouseY, button(3))
            }
            "scroll" -> {
                mouseX = number(1); mouseY = number(2)
                val screen = openScreen()
                // The horizontal scroll is always zero here, whereas the game's mouse handler also
                // passes the wheel's horizontal offset.
                if (!posted(ScreenEvent.MouseScrolled.Pre(screen, mouseX, mouseY, 0.0, number(3)))) screen.mouseScrolled(mouseX, mouseY, 0.0, number(3))
            }
            "key" -> repeat(words.getOrNull(2)?.toInt() ?: 1) { key(words[1]) }
            "type" -> rest(1).forEach { c -> openScreen().charTyped(c, 0) }
            "press" -> {
                val label = rest(1).trim()
                val widget = openScreen().widgets.firstOrNull { it.visible && it.message.getString() == label }
                    ?: throw IllegalArgumentException("No widget shows '$label'")
                val at = listOf("${widget.x + widget.width / 2}", "${widget.y + widget.height / 2}")
                run(listOf("click") + at, rest)
                return run(listOf("release") + at, rest)
            }
            "screen" -> {
                val screen = minecraft.screen
                if (screen == null) {
                    Host.print("[$name] screen: none")
                } else {
                    Host.print("[$name] screen: ${screen.title.getString()}")
                    screen.widgets.forEach { Host.print("  '${it.message.getString()}' at ${it.x},${it.y} ${it.width}x${it.height}${it.describe()}") }
                }
            }
            "shot" -> {
                val file = Path.of(rest(1).trim())
                file.toAbsolutePath().parent?.let(Files::createDirectories)
                ImageIO.write(frame, "png", file.toFile())
                Host.print("[$name] shot: $file")
            }
            else -> return null
        }
        return Unit
    }

    private fun key(spec: String) {
        val shift = spec.startsWith("shift+", ignoreCase = true)
        val keyName = spec.substringAfter("+").uppercase()
        val code = KEYS[keyName] ?: keyName.singleOrNull()?.takeIf { it in 'A'..'Z' || it in '0'..'9' }?.code
            ?: throw IllegalArgumentException("Unknown key $keyName")
        val screen = openScreen()
        Screen.shiftDown = shift
        try {
            val modifiers = if (shift) GLFW.GLFW_MOD_SHIFT else 0
            // Only keyPressed is delivered, whereas in the real client a printable key also
            // arrives as a typed character, which here only the type action sends.
            if (!posted(ScreenEvent.KeyPressed.Pre(screen, code, 0, modifiers))) screen.keyPressed(code, 0, modifiers)
        } finally {
            Screen.shiftDown = false
        }
    }

    companion object {
        private const val EXPLORE_RADIUS = 4

        // GLFW's key codes are compile-time constants, so naming them loads no native library.
        private val KEYS = mapOf(
            "ENTER" to GLFW.GLFW_KEY_ENTER,
            "KP_ENTER" to GLFW.GLFW_KEY_KP_ENTER,
            "ESCAPE" to GLFW.GLFW_KEY_ESCAPE,
            "BACKSPACE" to GLFW.GLFW_KEY_BACKSPACE,
            "DELETE" to GLFW.GLFW_KEY_DELETE,
            "TAB" to GLFW.GLFW_KEY_TAB,
            "SPACE" to GLFW.GLFW_KEY_SPACE,
        )
        private val DELTA = DeltaTracker { 0f }
        private val layers = mutableListOf<Pair<ResourceLocation, LayeredDraw.Layer>>()

        fun registerLayers(modBus: IEventBus) {
            layers.clear()
            modBus.post(RegisterGuiLayersEvent(layers))
        }
    }
}
