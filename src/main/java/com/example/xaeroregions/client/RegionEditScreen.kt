/*
 * Shows a Minecraft client screen that edits a region's name, category, colour and icon, then
 * sends the result through RegionNetwork. The colour lives in selectedRgb and selectedAlpha, and
 * the hex box, the clickable palette grid and the alpha slider all write to that pair.
 * updateColorBox uses suppressColorResponder so that text the code writes into the box is not
 * parsed back in. init lays the widgets out top-down and stores the palette, slider and preview
 * rectangles that render and the mouse handlers reuse. Save and delete check client-side
 * permission first, and save, cancel, delete and close all return to parent.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.common.region.Region
import com.example.xaeroregions.common.region.RegionCategory
import com.example.xaeroregions.common.region.RegionIconKind
import com.example.xaeroregions.common.region.RegionIconRef
import com.example.xaeroregions.network.RegionNetwork
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import kotlin.math.abs
import kotlin.math.roundToInt

class RegionEditScreen(private val parent: Screen, private val initial: Region, private val isNew: Boolean) : Screen(Component.translatable("xaeroregions.screen.editor")) {
    companion object {
        private const val PALETTE_COLUMNS = 14
        private const val PALETTE_ROWS = 5
        /**
         * One saturation and one value per palette row, indexed by row, so each row of a hue
         * column is a different shade.
         */
        private val SATURATION_ROWS = doubleArrayOf(0.38, 0.62, 0.86, 1.0, 0.82)
        private val VALUE_ROWS = doubleArrayOf(1.0, 1.0, 0.9, 0.72, 0.48)
        /**
         * Gray levels for the last palette column, one per row, from white down to near black.
         */
        private val GRAYS = intArrayOf(0xFF, 0xD2, 0x96, 0x58, 0x1C)
    }

    private lateinit var nameBox: EditBox
    private lateinit var categoryBox: EditBox
    private lateinit var colorBox: EditBox
    /**
     * True only while updateColorBox writes the box, so the responder ignores the code's own
     * writes.
     */
    private var suppressColorResponder = false
    private var iconRef = initial.icon
    /**
     * Position of the current icon in predefinedIds, or -1 if it is not a preset; the icon button
     * then advances to floorMod(0, size) = 0.
     */
    private var presetIndex = 0
    private var selectedRgb = 0
    private var selectedAlpha = 0
    /**
     * -1 in column and row means no palette cell is marked.
     */
    private var selectedPaletteColumn = 0
    private var selectedPaletteRow = 0
    /**
     * Set by a press inside the control, so a drag keeps updating even when the pointer leaves the
     * rectangle, until release.
     */
    private var draggingPalette = false
    private var draggingAlpha = false
    /**
     * Control rectangles are filled in by init and read by the draw and hit-test code, so init
     * must run before render or any click.
     */
    private var paletteX = 0
    private var paletteY = 0
    private var paletteW = 0
    private var paletteH = 0
    private var alphaX = 0
    private var alphaY = 0
    private var alphaW = 0
    private var alphaH = 0
    private var previewX = 0
    private var previewY = 0
    private var previewW = 0
    private var previewH = 0

    init {
        presetIndex = ClientIconCache.predefinedIds().indexOf(initial.icon.id)
        selectedRgb = initial.argb and 0x00FFFFFF
        // Folds opacity into the alpha byte, because save writes opacity 1; e.g. alpha 0x80 (128)
        // with opacity 0.5 gives 64.
        selectedAlpha = (((initial.argb ushr 24) and 0xFF) * initial.opacity).roundToInt().coerceIn(0, 255)
        // No cell is marked at first, since the starting colour need not match a palette cell.
        selectedPaletteColumn = -1
        selectedPaletteRow = -1
    }

    override fun init() {
        val w = 244
        val left = width / 2 - w / 2
        // Centres a stack about 252 px tall; the top is clamped to 18 so the title and field
        // labels above the name box stay on screen.
        val top = (height - 252) / 2
        var y = top.coerceAtLeast(18)
        nameBox = EditBox(font, left, y, w, 20, Component.translatable("xaeroregions.field.name")).apply { value = initial.name }
        addRenderableWidget(nameBox)
        y += 28
        categoryBox = EditBox(font, left, y, w, 20, Component.translatable("xaeroregions.field.category")).apply { value = initial.category ?: "" }
        addRenderableWidget(categoryBox)
        y += 28
        colorBox = EditBox(font, left, y, 140, 20, Component.translatable("xaeroregions.field.hex")).apply {
            value = argbHex()
            // A valid typed colour updates the selection without rewriting the box, and clears the
            // marker because it may match no cell; invalid text leaves the colour unchanged.
            setResponder { text ->
                if (!suppressColorResponder) parseArgb(text)?.let { setSelectedArgb(it, updateText = false, clearPaletteMarker = true) }
            }
        }
        addRenderableWidget(colorBox)
        // The preview swatch sits 8 px right of the 140-px hex box, on the same row.
        previewX = left + 140 + 8
        previewY = y
        previewW = 42
        previewH = 20
        y += 28
        paletteX = left
        paletteY = y
        paletteW = 196
        paletteH = 50
        // The 16-px gap leaves room for the alpha label drawn 10 px above the slider.
        y += paletteH + 16
        alphaX = left
        alphaY = y
        alphaW = 196
        alphaH = 10
        y += 22
        addRenderableWidget(Button.builder(Component.literal("Category Preset")) {
            val categories = RegionCategory.PREDEFINED
            // Text that matches no preset gives -1, so the next press picks the first preset;
            // after the last preset it wraps to the first.
            val i = categories.indexOf(categoryBox.value)
            categoryBox.value = categories[Math.floorMod(i + 1, categories.size)]
        }.bounds(left, y, 118, 20).build())
        addRenderableWidget(Button.builder(Component.literal("Icon: ${iconRef.id.take(8)}")) {
            val ids = ClientIconCache.predefinedIds()
            presetIndex = Math.floorMod(presetIndex + 1, ids.size)
            iconRef = RegionIconRef(RegionIconKind.PREDEFINED, ids[presetIndex])
            it.message = Component.literal("Icon: ${iconRef.id.take(8)}")
        }.bounds(left + 126, y, 118, 20).build())
        y += 24
        addRenderableWidget(Button.builder(Component.translatable("xaeroregions.button.upload_icon")) {
            // A null result from uploadNext leaves the icon and the label unchanged.
            ClientIconUpload.uploadNext()?.let { uuid ->
                iconRef = RegionIconRef(RegionIconKind.CUSTOM, uuid.toString())
                it.message = Component.literal("Custom: ${uuid.toString().take(8)}")
            }
        }.bounds(left, y, w, 20).build())
        y += 26
        addRenderableWidget(Button.builder(Component.translatable("xaeroregions.button.save")) { save() }.bounds(left, y, 76, 20).build())
        addRenderableWidget(Button.builder(Component.translatable("xaeroregions.button.cancel")) { minecraft?.setScreen(parent) }.bounds(left + 84, y, 76, 20).build())
        // Only existing regions get a delete button, and permission is checked again at click
        // time.
        if (!isNew) addRenderableWidget(Button.builder(Component.translatable("xaeroregions.button.delete")) {
            if (!hasClientPermission()) {
                showPermissionDenied()
                return@builder
            }
            RegionNetwork.sendRegionDelete(initial.id)
            minecraft?.setScreen(parent)
        }.bounds(left + 168, y, 76, 20).build())
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        graphics.fill(0, 0, width, height, 0x66000000)
        val panelX = width / 2 - 134
        val panelY = (nameBox.y - 20).coerceAtLeast(6)
        // The panel runs to 258 px below the name box but stops 6 px above the screen bottom.
        val h = (nameBox.y + 258).coerceAtMost(height - 6) - panelY
        graphics.fill(panelX, panelY, panelX + 268, panelY + h, 0xCC101014.toInt())
        drawBorder(graphics, panelX, panelY, panelX + 268, panelY + h, 0xAAFFFFFF.toInt())
        graphics.drawCenteredString(font, title, width / 2, panelY + 10, 0xFFFFFFFF.toInt())
        graphics.drawString(font, Component.translatable("xaeroregions.field.name"), nameBox.x, nameBox.y - 10, 0xFFE0E0E0.toInt(), false)
        graphics.drawString(font, Component.translatable("xaeroregions.field.category"), categoryBox.x, categoryBox.y - 10, 0xFFE0E0E0.toInt(), false)
        graphics.drawString(font, Component.translatable("xaeroregions.field.hex"), colorBox.x, colorBox.y - 10, 0xFFE0E0E0.toInt(), false)
        graphics.drawString(font, Component.translatable("xaeroregions.field.color"), paletteX, paletteY - 10, 0xFFE0E0E0.toInt(), false)
        // Integer percent; alpha 128 shows as 50%.
        graphics.drawString(font, Component.literal("Alpha ${selectedAlpha * 100 / 255}%"), alphaX, alphaY - 10, 0xFFE0E0E0.toInt(), false)
        drawPalette(graphics)
        drawAlphaSlider(graphics)
        drawPreview(graphics)
        // Widgets are drawn after the panel, palette and slider so they appear on top.
        renderables.forEach { it.render(graphics, mouseX, mouseY, partialTick) }
    }

    override fun renderBlurredBackground(partialTick: Float) {}
    override fun onClose() { minecraft?.setScreen(parent) }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Left clicks inside the palette or slider are consumed here; any other click goes to the
        // widgets.
        if (button == 0 && handleColorMouse(mouseX, mouseY, startDrag = true)) return true
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        // Dragging changes colour only after a press started in a control; startDrag false keeps
        // the existing flags.
        if (button == 0 && (draggingPalette || draggingAlpha)) {
            handleColorMouse(mouseX, mouseY, startDrag = false)
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Any button release ends both drags.
        draggingPalette = false
        draggingAlpha = false
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * The hex text wins over the selection; only unparsable text falls back to selectedArgb. A
     * blank name becomes "Unnamed Region", a blank category becomes null, and a createdAt of 0
     * counts as unset.
     */
    private fun save() {
        if (!hasClientPermission()) {
            showPermissionDenied()
            return
        }
        val now = System.currentTimeMillis()
        val actor = Minecraft.getInstance().player?.uuid
        val updated = initial.copy(
            argb = parseArgb(colorBox.value) ?: selectedArgb(),
            opacity = 1f,
            name = nameBox.value.trim().ifBlank { "Unnamed Region" }.take(Region.MAX_NAME_LENGTH),
            category = categoryBox.value.trim().ifBlank { null }?.take(Region.MAX_CATEGORY_LENGTH),
            icon = iconRef,
            updatedAt = now,
            updatedBy = actor,
            createdAt = if (initial.createdAt == 0L) now else initial.createdAt,
            createdBy = initial.createdBy ?: actor
        )
        RegionNetwork.sendRegionUpsert(updated)
        minecraft?.setScreen(parent)
    }

    private fun hasClientPermission(): Boolean {
        val actor = Minecraft.getInstance().player?.uuid
        // New regions need canCreateRegions; existing ones go through canManage with the player's
        // UUID, which may be null.
        return if (isNew) ClientRegionStore.canCreateRegions else ClientRegionStore.canManage(initial, actor)
    }

    private fun showPermissionDenied() {
        // The true flag shows the message above the hotbar rather than in chat; the screen then
        // closes to parent.
        Minecraft.getInstance().player?.displayClientMessage(Component.translatable("xaeroregions.message.no_permission"), true)
        minecraft?.setScreen(parent)
    }

    private fun handleColorMouse(mouseX: Double, mouseY: Double, startDrag: Boolean): Boolean {
        // The palette is tested before the slider, and an active drag claims events even outside
        // its rectangle. Returns true when the event was used.
        if (inside(mouseX, mouseY, paletteX, paletteY, paletteW, paletteH) || draggingPalette) {
            draggingPalette = startDrag || draggingPalette
            selectPalette(mouseX, mouseY)
            return true
        }
        if (inside(mouseX, mouseY, alphaX, alphaY, alphaW, alphaH) || draggingAlpha) {
            draggingAlpha = startDrag || draggingAlpha
            selectAlpha(mouseX)
            return true
        }
        return false
    }

    private fun selectPalette(mouseX: Double, mouseY: Double) {
        // Maps the pointer to a cell; with width 196 and 14 columns, an offset of 30 gives
        // 30/196*14 = 2.14, column 2. Coercion keeps drags past the edge on the border cells.
        selectedPaletteColumn = (((mouseX - paletteX) / paletteW) * PALETTE_COLUMNS).toInt().coerceIn(0, PALETTE_COLUMNS - 1)
        selectedPaletteRow = (((mouseY - paletteY) / paletteH) * PALETTE_ROWS).toInt().coerceIn(0, PALETTE_ROWS - 1)
        selectedRgb = paletteColor(selectedPaletteColumn, selectedPaletteRow)
        updateColorBox()
    }

    private fun selectAlpha(mouseX: Double) {
        // An offset of 98 across 196 px gives 98/196*255 = 127.5, rounded to 128; positions past
        // either end clamp to 0 or 255.
        selectedAlpha = (((mouseX - alphaX) / alphaW) * 255.0).roundToInt().coerceIn(0, 255)
        updateColorBox()
    }

    private fun drawPalette(graphics: GuiGraphics) {
        // Cells are 196/14 = 14 by 50/5 = 10 px; the last column and row extend to the edge to
        // absorb any remainder.
        val cellW = paletteW / PALETTE_COLUMNS
        val cellH = paletteH / PALETTE_ROWS
        for (row in 0 until PALETTE_ROWS) {
            for (column in 0 until PALETTE_COLUMNS) {
                val x = paletteX + column * cellW
                val y = paletteY + row * cellH
                val x2 = if (column == PALETTE_COLUMNS - 1) paletteX + paletteW else x + cellW
                val y2 = if (row == PALETTE_ROWS - 1) paletteY + paletteH else y + cellH
                // Palette cells are always drawn opaque whatever the selected alpha.
                graphics.fill(x, y, x2, y2, 0xFF000000.toInt() or paletteColor(column, row))
            }
        }
        drawBorder(graphics, paletteX - 1, paletteY - 1, paletteX + paletteW + 1, paletteY + paletteH + 1, 0xAAFFFFFF.toInt())
        // A white outer and black inner outline keep the marker visible on both light and dark
        // cells.
        if (selectedPaletteColumn >= 0 && selectedPaletteRow >= 0) {
            val markerX = paletteX + selectedPaletteColumn * cellW
            val markerY = paletteY + selectedPaletteRow * cellH
            drawBorder(graphics, markerX - 1, markerY - 1, markerX + cellW + 1, markerY + cellH + 1, 0xFFFFFFFF.toInt())
            drawBorder(graphics, markerX, markerY, markerX + cellW, markerY + cellH, 0xFF000000.toInt())
        }
    }

    private fun drawAlphaSlider(graphics: GuiGraphics) {
        drawChecker(graphics, alphaX, alphaY, alphaW, alphaH)
        for (x in 0 until alphaW) {
            // Ramps alpha across the width; with 196 px, x = 0 gives 0 and x = 195 gives 255.
            val alpha = ((x * 255) / (alphaW - 1)).coerceIn(0, 255)
            graphics.fill(alphaX + x, alphaY, alphaX + x + 1, alphaY + alphaH, (alpha shl 24) or selectedRgb)
        }
        drawBorder(graphics, alphaX - 1, alphaY - 1, alphaX + alphaW + 1, alphaY + alphaH + 1, 0xAAFFFFFF.toInt())
        // Knob offset uses the same scale as the ramp, so alpha 255 lands on the last pixel.
        val knobX = alphaX + ((selectedAlpha * (alphaW - 1)) / 255)
        graphics.fill(knobX - 1, alphaY - 4, knobX + 2, alphaY + alphaH + 4, 0xFFFFFFFF.toInt())
        graphics.fill(knobX, alphaY - 3, knobX + 1, alphaY + alphaH + 3, 0xFF000000.toInt())
    }

    private fun drawPreview(graphics: GuiGraphics) {
        drawChecker(graphics, previewX, previewY, previewW, previewH)
        // The checkerboard underneath makes a translucent colour visible.
        graphics.fill(previewX, previewY, previewX + previewW, previewY + previewH, selectedArgb())
        drawBorder(graphics, previewX - 1, previewY - 1, previewX + previewW + 1, previewY + previewH + 1, 0xAAFFFFFF.toInt())
    }

    private fun drawChecker(graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int) {
        val size = 4
        var yy = y
        while (yy < y + h) {
            var xx = x
            while (xx < x + w) {
                // Alternates two grays by parity of the 4-px cell coordinates; coerceAtMost clips
                // partial cells at the right and bottom edges.
                val light = ((xx - x) / size + (yy - y) / size) % 2 == 0
                graphics.fill(xx, yy, (xx + size).coerceAtMost(x + w), (yy + size).coerceAtMost(y + h), if (light) 0xFFB8B8B8.toInt() else 0xFF686868.toInt())
                xx += size
            }
            yy += size
        }
    }

    /**
     * Draws four 1-px strips inside the rectangle x1..x2, y1..y2, so callers pass bounds one pixel
     * outside what they frame.
     */
    private fun drawBorder(graphics: GuiGraphics, x1: Int, y1: Int, x2: Int, y2: Int, color: Int) {
        graphics.fill(x1, y1, x2, y1 + 1, color)
        graphics.fill(x1, y2 - 1, x2, y2, color)
        graphics.fill(x1, y1, x1 + 1, y2, color)
        graphics.fill(x2 - 1, y1, x2, y2, color)
    }

    private fun selectedArgb(): Int = ((selectedAlpha.coerceIn(0, 255) shl 24) or selectedRgb)

    private fun setSelectedArgb(argb: Int, updateText: Boolean, clearPaletteMarker: Boolean) {
        selectedRgb = argb and 0x00FFFFFF
        selectedAlpha = (argb ushr 24) and 0xFF
        if (clearPaletteMarker) {
            selectedPaletteColumn = -1
            selectedPaletteRow = -1
        }
        if (updateText) updateColorBox()
    }

    private fun updateColorBox() {
        suppressColorResponder = true
        colorBox.value = argbHex()
        suppressColorResponder = false
    }

    /**
     * toUInt keeps a high alpha from printing a minus sign; padding gives alpha 0 with rgb
     * 0x00FF00 as "0000FF00".
     */
    private fun argbHex(): String = selectedArgb().toUInt().toString(16).padStart(8, '0').uppercase()

    // Six hex digits keep the current alpha; eight digits carry their own.
    private fun parseArgb(value: String): Int? = try {
        value.trim().removePrefix("#").let { text ->
            when (text.length) {
                // "#FF8800" with alpha 128 gives 0x80FF8800.
                6 -> (selectedAlpha shl 24) or text.toInt(16)
                // Parsed as ULong so values above 0x7FFFFFFF, such as "FF000000", don't fail, then
                // narrowed to the same 32 bits.
                8 -> text.toULong(16).toInt()
                else -> null
            }
        }
    } catch (e: Throwable) {
        // Any parse failure, such as a non-hex character, yields null.
        null
    }

    private fun paletteColor(column: Int, row: Int): Int {
        // The last column is a grayscale ramp.
        if (column == PALETTE_COLUMNS - 1) {
            val gray = GRAYS[row.coerceIn(GRAYS.indices)]
            return (gray shl 16) or (gray shl 8) or gray
        }
        // Columns 0 to 12 map to hues 0 to 1; column 12 gives hue 1.0, which hsvToRgb wraps to the
        // same sector as column 0.
        val hue = column / 12.0
        return hsvToRgb(hue, SATURATION_ROWS[row.coerceIn(SATURATION_ROWS.indices)], VALUE_ROWS[row.coerceIn(VALUE_ROWS.indices)])
    }

    private fun hsvToRgb(h: Double, s: Double, v: Double): Int {
        // Scales hue to a sector from 0 to just under 6; the modulo turns a hue of 1.0 into 0.
        val hh = (h * 6.0) % 6.0
        val c = v * s
        val x = c * (1.0 - abs((hh % 2.0) - 1.0))
        val m = v - c
        // The sector picks which channels get chroma c and the intermediate x; hue 1/12 at s = v =
        // 1 gives hh 0.5, sector 0, x 0.5, hence 0xFF8000 after rounding 127.5 up.
        val (r, g, b) = when (hh.toInt()) {
            0 -> Triple(c, x, 0.0)
            1 -> Triple(x, c, 0.0)
            2 -> Triple(0.0, c, x)
            3 -> Triple(0.0, x, c)
            4 -> Triple(x, 0.0, c)
            else -> Triple(c, 0.0, x)
        }
        return (((r + m) * 255.0).roundToInt().coerceIn(0, 255) shl 16) or
            (((g + m) * 255.0).roundToInt().coerceIn(0, 255) shl 8) or
            ((b + m) * 255.0).roundToInt().coerceIn(0, 255)
    }

    /**
     * Half-open test: the right and bottom edges fall outside, matching how fill draws a
     * rectangle.
     */
    private fun inside(mouseX: Double, mouseY: Double, x: Int, y: Int, w: Int, h: Int): Boolean =
        mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h
}
