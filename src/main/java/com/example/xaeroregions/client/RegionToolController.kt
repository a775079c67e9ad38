/*
 * Lets the player outline a polygon on the map screen, smooth it into a closed path, and open it
 * as a new region draft in RegionEditScreen. The points list, the selecting flag and the last
 * cursor position are shared by every input handler and by the preview renderer. A selection
 * starts from the R button or key, gains points through middle clicks or P, and ends with a right
 * click or Enter. Handlers return true to consume an event and cancel the selection once canCreate
 * turns false.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.common.region.BlockPoint
import com.example.xaeroregions.common.region.Region
import com.example.xaeroregions.common.region.RegionGeometry
import com.example.xaeroregions.common.region.RegionIconRef
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.client.event.ScreenEvent
import org.lwjgl.glfw.GLFW
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt

object RegionToolController {
    /**
     * Control points in block coordinates (x, z), in click order; they are cleared whenever a
     * selection starts, ends or is cancelled.
     */
    private val points = mutableListOf<BlockPoint>()
    private var selecting = false
    private var regionButton: Button? = null
    private var namesButton: Button? = null
    /**
     * The last cursor position in screen coordinates; the handlers' default arguments fall back to
     * it, and the keyboard actions (P, E, T, finishing) use it as the cursor.
     */
    private var lastMouseX = 0.0
    private var lastMouseY = 0.0

    fun onInit(event: ScreenEvent.Init.Post) {
        val screen = event.screen
        if (!XaeroMapAccess.isMapScreen(screen)) return
        // A plain click starts a selection and a shift-click opens the manager; without permission
        // it only shows a message.
        val button = Button.builder(Component.literal("R")) {
            if (!canCreate()) {
                Minecraft.getInstance().player?.displayClientMessage(Component.translatable("xaeroregions.message.no_permission"), true)
            } else if (Screen.hasShiftDown()) {
                Minecraft.getInstance().setScreen(RegionManagerScreen(screen))
            } else {
                startSelection()
            }
        }.bounds(2, screen.height - 24, 22, 20).build()
        // Visibility is set from canCreate once at init; updateAvailability keeps it current
        // afterwards.
        button.visible = canCreate()
        button.active = button.visible
        regionButton = button
        event.addListener(button)

        // The label is rebuilt from the value that toggleRegionNames returns, so it shows the
        // setting as it now stands.
        val namesToggle = Button.builder(namesButtonText(ClientDisplaySettings.showRegionNames())) { b ->
            val enabled = ClientDisplaySettings.toggleRegionNames()
            b.message = namesButtonText(enabled)
            Minecraft.getInstance().player?.displayClientMessage(Component.translatable(if (enabled) "xaeroregions.message.names_shown" else "xaeroregions.message.names_hidden"), true)
        }.bounds(28, screen.height - 24, 96, 20).build()
        namesButton = namesToggle
        event.addListener(namesToggle)
    }

    fun onMousePressed(screen: Screen, button: Int, mouseX: Double = lastMouseX, mouseY: Double = lastMouseY): Boolean {
        if (!selecting || !XaeroMapAccess.isMapScreen(screen)) return false
        rememberMouse(mouseX, mouseY)
        if (!canCreate()) {
            cancelSelection()
            return false
        }
        // Button numbers follow GLFW (0 left, 1 right, 2 middle); left presses are swallowed but
        // do nothing, right finishes and middle adds a forced point.
        return when (button) {
            0 -> true
            1 -> { finishSelection(screen); true }
            2 -> { addScreenPoint(screen, mouseX, mouseY, true); true }
            else -> false
        }
    }

    fun onMouseDragged(screen: Screen, button: Int, mouseX: Double = lastMouseX, mouseY: Double = lastMouseY): Boolean {
        if (!selecting || !XaeroMapAccess.isMapScreen(screen)) return false
        rememberMouse(mouseX, mouseY)
        if (!canCreate()) {
            cancelSelection()
            return false
        }
        // Middle and left drags are consumed while selecting; right drags pass through.
        return button == 2 || button == 0
    }

    fun onMouseReleased(screen: Screen, button: Int, mouseX: Double = lastMouseX, mouseY: Double = lastMouseY): Boolean {
        if (!selecting || !XaeroMapAccess.isMapScreen(screen)) return false
        rememberMouse(mouseX, mouseY)
        if (!canCreate()) {
            cancelSelection()
            return false
        }
        // Releases of all three buttons are consumed while selecting.
        return button == 2 || button == 0 || button == 1
    }

    /**
     * The mouse position is recorded even when no selection is active and on any screen, so later
     * keyboard actions see the current cursor.
     */
    fun onMouseScrolled(screen: Screen, mouseX: Double = lastMouseX, mouseY: Double = lastMouseY): Boolean {
        rememberMouse(mouseX, mouseY)
        // Scrolling is never consumed, so the map can still zoom while selecting.
        return false
    }

    fun onKeyPressed(screen: Screen, keyCode: Int): Boolean {
        if (!XaeroMapAccess.isMapScreen(screen)) return false
        // Escape clears the selection just like cancelSelection and is consumed, so the map screen
        // does not get it while selecting.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && selecting) {
            selecting = false
            points.clear()
            return true
        }
        // Pressing R during a selection calls startSelection again, which drops the points
        // gathered so far.
        if (keyCode == GLFW.GLFW_KEY_R && canCreate()) {
            if (Screen.hasShiftDown()) Minecraft.getInstance().setScreen(RegionManagerScreen(screen)) else startSelection()
            return true
        }
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && selecting) {
            finishSelection(screen)
            return true
        }
        // Adds a point at the cursor from the keyboard.
        if (keyCode == GLFW.GLFW_KEY_P && selecting) {
            addScreenPoint(screen, lastMouseX, lastMouseY, true)
            return true
        }
        // E reports a miss with a message, while T silently falls back to the manager screen when
        // no editable region is under the cursor.
        if (keyCode == GLFW.GLFW_KEY_E && canCreate()) {
            editRegionAtCursor(screen, true)
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_T && canCreate()) {
            if (!editRegionAtCursor(screen, false)) Minecraft.getInstance().setScreen(RegionManagerScreen(screen))
            return true
        }
        if ((keyCode == GLFW.GLFW_KEY_BACKSPACE || keyCode == GLFW.GLFW_KEY_DELETE) && selecting) {
            // Backspace and Delete are consumed while selecting even when there is no point left
            // to remove.
            if (points.isNotEmpty()) {
                points.removeAt(points.lastIndex)
                Minecraft.getInstance().player?.displayClientMessage(Component.translatable("xaeroregions.message.selection_undo", points.size), true)
            }
            return true
        }
        return false
    }


    /**
     * Called each frame; besides tracking the cursor it ends a selection as soon as permission or
     * the player is lost.
     */
    fun onMapRenderTick(screen: Screen, mouseX: Double = lastMouseX, mouseY: Double = lastMouseY) {
        rememberMouse(mouseX, mouseY)
        if (selecting && XaeroMapAccess.isMapScreen(screen) && !canCreate()) cancelSelection()
    }

    fun renderSelectionPreview(screen: Screen, graphics: GuiGraphics, state: MapScreenState) {
        if (!selecting) return
        val font = Minecraft.getInstance().font
        // The hint panel spans x 130 to 412, to the right of the names button, which ends at 124.
        graphics.fill(130, screen.height - 24, 412, screen.height - 4, 0xAA000000.toInt())
        graphics.drawString(font, Component.translatable("xaeroregions.message.selection_hint"), 136, screen.height - 18, -1, false)
        val cursor = screenPoint(screen, lastMouseX, lastMouseY)
        // The cursor acts as a tentative last point: one clicked point plus the cursor draws an
        // open two-point line, and three or more are drawn smoothed and closed like the saved
        // shape.
        val basePreview = if (cursor != null) points + cursor else points
        val previewPath = if (basePreview.size >= 3) smoothClosedPath(basePreview) else simplified(basePreview)
        drawPath(graphics, state, previewPath, previewPath.size >= 3, 0xCCFFD166.toInt())
        if (cursor != null) {
            val x = state.worldToScreenX(screen, cursor.x)
            val y = state.worldToScreenY(screen, cursor.z)
            graphics.fill(x - 5, y, x + 6, y + 1, 0xEE66E3FF.toInt())
            graphics.fill(x, y - 5, x + 1, y + 6, 0xEE66E3FF.toInt())
        }
        for (p in points) {
            val x = state.worldToScreenX(screen, p.x)
            val y = state.worldToScreenY(screen, p.z)
            // Each control point gets a 9x9 dark square behind a 7x7 coloured square.
            graphics.fill(x - 4, y - 4, x + 5, y + 5, 0xAA000000.toInt())
            graphics.fill(x - 3, y - 3, x + 4, y + 4, 0xDDFFD166.toInt())
        }
    }

    fun updateAvailability(screen: Screen) {
        if (!XaeroMapAccess.isMapScreen(screen)) return
        val allowed = canCreate()
        // Only the region button follows permission; the names toggle stays usable.
        regionButton?.apply {
            visible = allowed
            active = allowed
        }
        if (!allowed) cancelSelection()
    }

    fun cancelSelection() {
        selecting = false
        points.clear()
    }

    private fun namesButtonText(enabled: Boolean): Component = Component.translatable(if (enabled) "xaeroregions.button.names_on" else "xaeroregions.button.names_off")

    private fun startSelection() {
        selecting = true
        points.clear()
        Minecraft.getInstance().player?.displayClientMessage(Component.translatable("xaeroregions.message.selection_started"), true)
    }

    private fun finishSelection(screen: Screen) {
        // Without map state it returns early and the selection stays active, so the player can try
        // again.
        val state = XaeroMapAccess.state(screen, lastMouseX, lastMouseY) ?: return
        val smooth = smoothClosedPath(points)
        val simplified = simplified(smooth)
        // Fewer than three distinct points after smoothing cannot form a polygon, so the points
        // are kept and only a message is shown.
        if (simplified.size < 3) {
            Minecraft.getInstance().player?.displayClientMessage(Component.translatable("xaeroregions.message.selection_need_points"), true)
            return
        }
        selecting = false
        points.clear()
        val now = System.currentTimeMillis()
        val owner = Minecraft.getInstance().player?.uuid
        val draft = Region(
            id = UUID.randomUUID(),
            dimension = state.dimension,
            vertices = simplified,
            argb = 0x994A90E2.toInt(),
            opacity = 0.45f,
            name = "Unnamed Region",
            category = null,
            icon = RegionIconRef.DEFAULT,
            anchor = null,
            createdAt = now,
            updatedAt = now,
            createdBy = owner,
            updatedBy = owner,
        )
        // The draft is not stored here; it is handed to RegionEditScreen with isNew set.
        Minecraft.getInstance().setScreen(RegionEditScreen(screen, draft, isNew = true))
    }

    private fun canCreate(): Boolean = ClientRegionStore.canCreateRegions && Minecraft.getInstance().player != null

    /**
     * Both callers pass force as true, so every resolved cursor position is added and the count
     * message is shown.
     */
    private fun addScreenPoint(screen: Screen, mouseX: Double, mouseY: Double, force: Boolean) {
        val p = screenPoint(screen, mouseX, mouseY) ?: return
        val before = points.size
        addPoint(p, force)
        if (points.size != before || force) Minecraft.getInstance().player?.displayClientMessage(Component.translatable("xaeroregions.message.selection_point", points.size), true)
    }

    private fun screenPoint(screen: Screen, mouseX: Double, mouseY: Double): BlockPoint? {
        val state = XaeroMapAccess.state(screen, mouseX, mouseY) ?: return null
        return BlockPoint(state.screenToBlockX(mouseX, screen), state.screenToBlockZ(mouseY, screen))
    }

    private fun editRegionAtCursor(screen: Screen, showMissingMessage: Boolean): Boolean {
        val p = screenPoint(screen, lastMouseX, lastMouseY)
        val state = XaeroMapAccess.state(screen, lastMouseX, lastMouseY)
        val dimension = state?.dimension
        if (p == null || dimension == null) {
            if (showMissingMessage) Minecraft.getInstance().player?.displayClientMessage(Component.translatable("xaeroregions.message.no_region_at_cursor"), true)
            return false
        }
        // Only regions the player may manage and that contain the point are considered; with
        // overlaps, the one whose effective anchor is nearest to the cursor wins.
        val target = ClientRegionStore.allInDimension(dimension)
            .filter { ClientRegionStore.canManage(it, Minecraft.getInstance().player?.uuid) }
            .filter { RegionGeometry.pointInPolygon(p, it.vertices) }
            .minByOrNull { distanceTo(p, it.effectiveAnchor()) }
        if (target != null) {
            cancelSelection()
            Minecraft.getInstance().setScreen(RegionEditScreen(screen, target, isNew = false))
            return true
        }
        if (showMissingMessage) Minecraft.getInstance().player?.displayClientMessage(Component.translatable("xaeroregions.message.no_region_at_cursor"), true)
        return false
    }

    /**
     * Squared distance in Long, since subtracting a Long widens the result and the squares then
     * cannot overflow Int; dx 3, dz 4 gives 25.
     */
    private fun distanceTo(a: BlockPoint, b: BlockPoint): Long { val dx = a.x - b.x.toLong(); val dz = a.z - b.z.toLong(); return dx * dx + dz * dz }

    private fun rememberMouse(mouseX: Double, mouseY: Double) {
        lastMouseX = mouseX
        lastMouseY = mouseY
    }

    /**
     * Unless forced, a point needs a Manhattan distance of at least 2 from the previous one: after
     * (0,0), (1,0) is dropped but (1,1) is kept.
     */
    private fun addPoint(point: BlockPoint, force: Boolean) {
        val last = points.lastOrNull()
        if (last == null || force || abs(last.x - point.x) + abs(last.z - point.z) >= 2) points.add(point)
    }

    /**
     * Drops consecutive duplicates and a last point equal to the first; [A, A, B, C, A] becomes
     * [A, B, C].
     */
    private fun simplified(points: List<BlockPoint>): List<BlockPoint> {
        val out = mutableListOf<BlockPoint>()
        for (p in points) if (out.lastOrNull() != p) out.add(p)
        if (out.size > 1 && out.first() == out.last()) out.removeAt(out.lastIndex)
        return out
    }

    /** Closed Catmull-Rom smoothing, used for both the preview and the saved geometry. */
    private fun smoothClosedPath(source: List<BlockPoint>): List<BlockPoint> {
        // Each control point p1 starts a curve segment toward p2, shaped by its neighbours p0 and
        // p3, sampled at t = 0, 1/8 … 7/8; t = 1 is skipped because the next segment begins there.
        // Three control points give at most 24 samples.
        val control = simplified(source)
        if (control.size < 3) return control
        val out = ArrayList<BlockPoint>(control.size * 8)
        val segments = 8
        for (i in control.indices) {
            // Adding control.size keeps the index non-negative, so for i = 0 the previous point
            // wraps to the last element.
            val p0 = control[(i - 1 + control.size) % control.size]
            val p1 = control[i]
            val p2 = control[(i + 1) % control.size]
            val p3 = control[(i + 2) % control.size]
            for (s in 0 until segments) {
                val t = s.toDouble() / segments.toDouble()
                val t2 = t * t
                val t3 = t2 * t
                // At t = 0 this reduces to p1 exactly, so every control point stays on the
                // smoothed path.
                val x = 0.5 * (
                    2.0 * p1.x + (-p0.x + p2.x) * t + (2.0 * p0.x - 5.0 * p1.x + 4.0 * p2.x - p3.x) * t2 + (-p0.x + 3.0 * p1.x - 3.0 * p2.x + p3.x) * t3
                )
                val z = 0.5 * (
                    2.0 * p1.z + (-p0.z + p2.z) * t + (2.0 * p0.z - 5.0 * p1.z + 4.0 * p2.z - p3.z) * t2 + (-p0.z + 3.0 * p1.z - 3.0 * p2.z + p3.z) * t3
                )
                out.add(BlockPoint(x.roundToInt(), z.roundToInt()))
            }
        }
        // Rounding to whole blocks can make neighbouring samples equal, so duplicates are removed
        // again.
        return simplified(out)
    }

    private fun drawPath(graphics: GuiGraphics, state: MapScreenState, path: List<BlockPoint>, close: Boolean, color: Int) {
        if (path.size < 2) return
        // A closed path draws one extra segment from the last point back to the first through the
        // modulo below; an open path stops one segment earlier.
        val lastIndex = if (close) path.lastIndex else path.lastIndex - 1
        for (i in 0..lastIndex) {
            val a = path[i]
            val b = path[(i + 1) % path.size]
            // The screen is read from Minecraft on each segment; if none is open, drawing stops.
            val screen = Minecraft.getInstance().screen ?: return
            drawLine(graphics, state.worldToScreenX(screen, a.x), state.worldToScreenY(screen, a.z), state.worldToScreenX(screen, b.x), state.worldToScreenY(screen, b.z), color)
        }
    }

    private fun drawLine(graphics: GuiGraphics, x1: Int, y1: Int, x2: Int, y2: Int, color: Int) {
        val dx = x2 - x1
        val dy = y2 - y1
        // Stepping by the longer axis gives one stamp per pixel along it, and the minimum of 1
        // avoids dividing by zero when both ends match; (0,0) to (4,2) uses 4 steps with y values
        // 0, 0, 1, 1, 2.
        val steps = maxOf(abs(dx), abs(dy)).coerceAtLeast(1)
        for (i in 0..steps) {
            val x = x1 + dx * i / steps
            val y = y1 + dy * i / steps
            // Each step stamps a 3x3 square centred on the point, which gives the line its width.
            graphics.fill(x - 1, y - 1, x + 2, y + 2, color)
        }
    }
}
