/*
 * Scripts a player's use of the world map through the game host, with keys, mouse moves, clicks
 * and screen buttons, and checks the result in the server's saved regions and in the colours of
 * the client's rendered frame. JUnit builds a new instance of the class for each test by default,
 * so each test starts with its own host and no regions. The helpers turn block coordinates into
 * frame pixels, count a colour over the frame, and push a region from Alice's client.
 */
package com.example.xaeroregions

import com.example.xaeroregions.common.region.BlockPoint
import com.example.xaeroregions.common.region.RegionIconKind
import com.example.xaeroregions.network.PermissionPayload
import com.example.xaeroregions.network.RegionNetwork
import com.example.xaeroregions.server.RegionSavedData
import net.neoforged.neoforge.network.PacketDistributor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/**
 * The world map jobs as a player does them. Alice stands at block (100, 100) with the map open:
 * one GUI pixel is one block, GUI (x, y) shows block (x - 140, y - 35), and the frame has two
 * pixels per GUI pixel. Chunks 2..10 around her and -4..4 around spawn are explored.
 */
class MapJobsTest {
    /**
     * Order matters: Alice must have joined before she is moved, and the map is opened last so it
     * opens with her at (100, 100).
     */
    private val host = game().apply { play("join Alice op", "join Bob", "move Alice 100 100", "map") }
    /**
     * A getter, so each read asks the host's current server for its saved data rather than keeping
     * one instance.
     */
    private val data get() = RegionSavedData.get(host.server)

    /**
     * Block (150, 151) is GUI (290, 186), which covers frame pixels 580..581 and 372..373; the +1
     * reads the second of each pair, giving frame (581, 373).
     */
    private fun pixel(blockX: Int, blockZ: Int): Int = host.client!!.frame.getRGB((blockX + 140) * 2 + 1, (blockZ + 35) * 2 + 1)

    private fun count(color: Int): Int {
        val frame = host.client!!.frame
        // Counts over every column but only rows 0 to height - 61, so the bottom 60 frame rows
        // never add to a count; -1 as the colour is opaque white, 0xFFFFFFFF.
        return (0 until frame.height - 60).sumOf { y -> (0 until frame.width).count { x -> frame.getRGB(x, y) == color } }
    }

    private fun saved(vararg xz: Int, name: String = "Spawn") = region(*xz, name = name).also {
        host.shownBy { RegionNetwork.sendRegionUpsert(it) }
        host.play("tick")
    }

    @Test
    fun `drawing a region with points, undo, too few points, finish and save`() {
        assertShown(host.play("key R"), "[Alice] action bar: Region selection started")
        assertShown(host.play("mouse 200 100", "key P", "key P"), "[Alice] action bar: Point 2 added.")
        // The same spot twice is one point after simplification.
        assertShown(host.play("key ENTER"), "[Alice] action bar: A region needs at least three points.")
        assertShown(host.play("key BACKSPACE"), "[Alice] action bar: Last point removed; 1 left.")
        // GUI 280 and 170 are blocks 140 and 135, so the clicks with 2 place the other three
        // corners of a 60..140 by 65..135 rectangle, and the click with 1 on the last corner leads
        // to the edit screen.
        host.play("click 280 100 2", "click 280 170 2", "click 200 170 2", "click 200 170 1")
        assertShown(host.play("screen"), "[Alice] screen: Edit Region")
        host.play("press Save")
        val vertices = data.allRegions().single().vertices
        // Catmull-Rom smoothing runs through the four corners.
        assertTrue(vertices.containsAll(listOf(BlockPoint(60, 65), BlockPoint(140, 65), BlockPoint(140, 135), BlockPoint(60, 135))))
        // The bounds leave 10 blocks beyond each corner for the smoothed curve, and more than four
        // vertices shows that points were added between the corners.
        assertTrue(vertices.size > 4 && vertices.all { it.x in 50..150 && it.z in 55..145 })

        // A selection that is begun and then cancelled with Escape returns to the map, after which
        // P puts nothing on the action bar.
        host.play("key R", "click 150 150 2", "key ESCAPE")
        assertShown(host.play("screen"), "[Alice] screen: World Map")
        assertNotShown(host.play("key P"), "action bar")
    }

    @Test
    fun `the edit screen sets name, category, colour and icon, checked against permission`() {
        Files.createDirectories(host.gameDir.resolve("xaeroregions/upload-icons"))
        Files.write(host.gameDir.resolve("xaeroregions/upload-icons/flag.png"), png(8))
        val spawn = saved(50, 50, 90, 50, 90, 90, 50, 90)
        // GUI (210, 100) is block (70, 65), inside the 50..90 square, so E edits that region.
        host.play("mouse 210 100", "key E", "click 200 28")
        host.play("key BACKSPACE 5", "type Market", "press Category Preset", "press Icon: pin")
        assertShown(host.play("screen"), "= \"Market\"", "= \"Town\"", "'Icon: town'")
        // Six hex digits keep the alpha; text that is no colour is ignored and the last colour is kept.
        host.play("click 160 84", "key BACKSPACE 8", "type #00FF00zz")
        assertShown(host.play("screen"), "= \"#00FF00zz\"")
        host.play("press Upload Icon", "press Save")
        val stored = data.region(spawn.id)!!
        assertEquals(listOf("Market", "Town"), listOf(stored.name, stored.category))
        assertEquals(0xFF00FF00.toInt(), stored.argb)
        assertEquals(RegionIconKind.CUSTOM, stored.icon.kind)
        assertEquals("flag.png", data.customIconName(stored.icon.customIdOrNull()!!))

        // The first palette cell and the middle of the alpha slider.
        host.play("mouse 210 100", "key E", "click 119 103", "release 119 103", "click 216 172", "release 216 172", "press Save")
        // Alpha 0x80 (128 of 255) comes from the slider, and FF9E9E comes from the first palette
        // cell.
        assertEquals(0x80FF9E9E.toInt(), data.region(spawn.id)!!.argb)

        host.play("mouse 210 100", "key E", "click 119 103", "press Cancel")
        assertEquals(0x80FF9E9E.toInt(), data.region(spawn.id)!!.argb)
        host.play("mouse 210 100", "key E")
        // The server revokes both flags while the editor is open, so the client refuses Delete
        // with the permission message and the region stays.
        host.shownBy { PacketDistributor.sendToPlayer(host.player("Alice"), PermissionPayload(false, false)) }
        assertShown(host.play("press Delete"), "[Alice] action bar: You do not have permission to change regions.")
        assertEquals(listOf(spawn.id), data.allRegions().map { it.id })
    }

    @Test
    fun `the manager lists manageable regions, steps through them, edits and deletes`() {
        saved(50, 50, 90, 50, 90, 90, 50, 90, name = "First")
        val second = saved(-40, -40, -20, -40, -20, -20, name = "Second")
        host.play("key shift+R")
        assertShown(host.play("screen"), "[Alice] screen: Manage Regions", "'Next'")
        host.play("press Next", "press Edit")
        assertShown(host.play("screen"), "[Alice] screen: Edit Region", "= \"Second\"")
        host.play("press Cancel", "press R shift", "press Previous")
        assertShown(host.play("press Delete"), "[Alice] <- DeleteRegionPayload(id=${second.id})")
        assertShown(host.play("mouse 400 20", "key T", "screen"), "[Alice] screen: Manage Regions")
        // The store changes while the screen is open: Delete acts on the region shown now.
        val third = saved(120, 120, 160, 120, 160, 160, name = "Third")
        host.play("as Alice /region hide Alice First")
        assertShown(host.play("press Delete"), "[Alice] <- DeleteRegionPayload(id=${third.id})")
    }

    @Test
    fun `E and T edit the region under the cursor`() {
        saved(50, 50, 90, 50, 90, 90, 50, 90, name = "Field")
        // GUI (400, 20) is block (260, -15), outside the 50..90 square, so E finds nothing.
        assertShown(host.play("mouse 400 20", "key E"), "[Alice] action bar: No region you can edit under the cursor.")
        assertShown(host.play("mouse 210 100", "key T", "screen"), "[Alice] screen: Edit Region", "= \"Field\"")
    }

    @Test
    fun `the overlay fills explored chunks only, fades in, and shows borders, names and points`() {
        saved(120, 120, 260, 120, 260, 260, 120, 260)
        // Block 150 lies in chunk 9, inside the explored 2..10; it is read before and after 1.6
        // seconds so the fill is seen changing as it fades in.
        val unfaded = pixel(150, 151)
        Thread.sleep(1600)
        host.play("tick")
        assertTrue(unfaded != pixel(150, 151))
        assertEquals(0xFF3366CC.toInt(), pixel(150, 151))
        // Chunk 12 is not explored: no fill and no border there.
        assertEquals(0xFF101010.toInt(), pixel(200, 200))
        // Frame x 519 is the right half of GUI 259, block 119, just west of the region's edge at
        // 120; at z 200, in unexplored chunk 12, it stays background.
        assertEquals(0xFF101010.toInt(), host.client!!.frame.getRGB((120 + 140) * 2 - 1, (200 + 35) * 2 + 1))
        val border = host.client!!.frame.getRGB((120 + 140) * 2 - 1, (150 + 35) * 2 + 1)
        // At z 150 the same pixel is on the drawn border, whose blue channel must exceed its red
        // by more than 60.
        assertTrue((border and 0xFF) > ((border shr 16) and 0xFF) + 60, Integer.toHexString(border))

        val white = count(-1)
        host.play("press Names: On")
        assertTrue(count(-1) < white)

        val blue = count(0xFF4A90E2.toInt())
        host.play("as Alice /region createpoint Alice waitcommand town \"Mark\" 60 64 60")
        assertTrue(count(0xFF4A90E2.toInt()) > blue)
        assertTrue(count(-1) > 0)
    }

    @Test
    fun `markers that would overlap are decluttered and tiny regions get none`() {
        saved(40, 40, 80, 40, 80, 80, 40, 80, name = "A")
        val one = count(0xFFFF4A4A.toInt())
        saved(42, 42, 82, 42, 82, 82, 42, 82, name = "B")
        // B is offset from A by only 2 blocks, so its marker would overlap A's, and the count
        // stays at one marker.
        assertEquals(one, count(0xFFFF4A4A.toInt()))
        saved(120, 120, 160, 120, 160, 160, 120, 160, name = "C")
        assertEquals(2 * one, count(0xFFFF4A4A.toInt()))
        // A region under the minimum marker size gets no marker.
        saved(140, 60, 145, 60, 145, 65, name = "Tiny")
        assertEquals(2 * one, count(0xFFFF4A4A.toInt()))
    }
}
