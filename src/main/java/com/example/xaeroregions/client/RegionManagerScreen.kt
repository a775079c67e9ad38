/*
 * Lets the player step through the regions of the parent map's dimension that they may manage,
 * shown one at a time, and then open an editor for one or send a delete request. init reads the
 * dimension once, and rebuild recreates every button from the current list. Each button handler
 * and each render call query the store again and clamp index, so a list that shrinks while the
 * screen is open never causes an out-of-range read. Cancel, Delete and closing all return to the
 * parent screen.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.common.region.Region
import com.example.xaeroregions.network.RegionNetwork
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class RegionManagerScreen(
    private val parent: Screen,
) : Screen(Component.translatable("xaeroregions.screen.manager")) {
    /**
     * Position in the list from editableRegions; it can be stale until rebuild or render clamps
     * it.
     */
    private var index = 0
    private var dimension = ""

    override fun init() {
        // Read only once, so every later list query stays on the dimension the map showed when the
        // screen opened.
        dimension = XaeroMapAccess.state(parent)?.dimension ?: ""
        rebuild()
    }

    private fun rebuild() {
        clearWidgets()
        val list = editableRegions()
        // Keeps the index valid after the list shrinks; for example, index 5 with 3 regions
        // becomes 2.
        index = if (list.isEmpty()) 0 else index.coerceIn(0, list.lastIndex)
        val left = width / 2 - 110
        val y = height / 2 + 38

        addRenderableWidget(
            Button.builder(Component.translatable("xaeroregions.button.previous")) {
                // The store can change while the screen is open, so each handler reads the list anew.
                val list = editableRegions()
                if (list.isNotEmpty()) {
                    // floorMod wraps backwards; at index 0 with 3 regions, floorMod(-1, 3) gives
                    // 2, the last region.
                    index = Math.floorMod(index - 1, list.size)
                    rebuild()
                }
            }.bounds(left, y, 70, 20).build(),
        )
        addRenderableWidget(
            Button.builder(Component.translatable("xaeroregions.button.next")) {
                val list = editableRegions()
                if (list.isNotEmpty()) {
                    index = Math.floorMod(index + 1, list.size)
                    rebuild()
                }
            }.bounds(left + 75, y, 70, 20).build(),
        )
        addRenderableWidget(
            Button.builder(Component.translatable("xaeroregions.button.cancel")) {
                minecraft?.setScreen(parent)
            }.bounds(left + 150, y, 70, 20).build(),
        )

        // Edit and Delete are added only when the list had entries at rebuild time. Their handlers
        // return without action if selectedRegion finds none by the time they are clicked.
        if (list.isNotEmpty()) {
            addRenderableWidget(
                Button.builder(Component.literal("Edit")) {
                    val selected = selectedRegion() ?: return@builder
                    minecraft?.setScreen(RegionEditScreen(parent, selected, false))
                }.bounds(left, y + 24, 108, 20).build(),
            )
            addRenderableWidget(
                Button.builder(Component.translatable("xaeroregions.button.delete")) {
                    val selected = selectedRegion() ?: return@builder
                    // The screen returns to the parent right after sending, without waiting for
                    // the store to reflect the deletion.
                    RegionNetwork.sendRegionDelete(selected.id)
                    minecraft?.setScreen(parent)
                }.bounds(left + 112, y + 24, 108, 20).build(),
            )
        }
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // 0x66000000 is black at partial alpha, which dims whatever is drawn behind this screen.
        graphics.fill(0, 0, width, height, 0x66000000)
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 88, -1)
        val list = editableRegions()
        if (list.isEmpty()) {
            graphics.drawCenteredString(
                font,
                Component.translatable("xaeroregions.message.no_regions"),
                width / 2,
                height / 2 - 18,
                0xFFE0E0E0.toInt(),
            )
        } else {
            // The list is clamped again here without writing back to index, because the store may
            // have shrunk since the last rebuild.
            val position = index.coerceIn(0, list.lastIndex)
            val selected = list[position]
            graphics.drawCenteredString(font, selected.displayName(), width / 2, height / 2 - 40, -1)
            graphics.drawCenteredString(
                font,
                selected.category ?: "No category",
                width / 2,
                height / 2 - 25,
                0xFFB8D7FF.toInt(),
            )
            graphics.drawCenteredString(
                font,
                "${selected.vertices.size} points | ${position + 1}/${list.size}",
                width / 2,
                height / 2 - 10,
                0xFFE0E0E0.toInt(),
            )
        }
        // Widgets are drawn by hand after the text, in their list order.
        renderables.forEach { it.render(graphics, mouseX, mouseY, partialTick) }
    }

    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    /**
     * Left empty so that no blurred background is drawn under the dim fill.
     */
    override fun renderBlurredBackground(partialTick: Float) {
    }

    /**
     * The region that render shows: the current list at the index, clamped as render clamps it.
     */
    private fun selectedRegion(): Region? = editableRegions().let { list -> list.getOrNull(index.coerceAtMost(list.lastIndex)) }

    /**
     * Filters the store's regions by canManage using the local player's UUID, which is null when
     * there is no player.
     */
    private fun editableRegions(): List<Region> =
        ClientRegionStore.allInDimension(dimension).filter {
            ClientRegionStore.canManage(it, minecraft?.player?.uuid)
        }
}
