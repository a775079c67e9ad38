/*
 * Drives a simulated game host with player actions and checks the client-side results. The region
 * and point stores follow server changes and the hide and visible commands. A region title shows
 * once on entering the smallest containing region, and without the titles mod a fallback layer
 * draws it. The map screen's buttons follow permissions, and the names toggle is saved.
 */
package com.example.xaeroregions

import com.example.xaeroregions.client.ClientIconCache
import com.example.xaeroregions.client.ClientPointStore
import com.example.xaeroregions.client.ClientRegionStore
import com.example.xaeroregions.network.IconUploadPayload
import com.example.xaeroregions.network.RegionNetwork
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.UUID

class ClientJobsTest {
    @Test
    fun `the client stores follow the server`() {
        // Alice joins with op, and the permission flags checked later rely on that.
        val host = game().apply { play("join Alice op", "join Bob") }
        val spawn = region(0, 0, 9, 0, 0, 9)
        // shownBy sends the upsert and then pumps the network, so the store has been updated
        // before the assertion runs.
        host.shownBy { RegionNetwork.sendRegionUpsert(spawn) }
        assertEquals(listOf(spawn.id), ClientRegionStore.all().map { it.id })
        // Hiding the region for Alice empties the client's region list, and making it visible
        // again brings it back.
        host.play("as Alice /region hide Alice Spawn")
        assertEquals(emptyList<Any>(), ClientRegionStore.all())
        host.play("as Alice /region visible Alice Spawn", "as Alice /region createpoint Alice waitcommand home \"Home\" 3 64 4")
        assertEquals(listOf(spawn.id), ClientRegionStore.all().map { it.id })
        // The lookup uses the short name "overworld", while the check after deletion uses the
        // namespaced "minecraft:overworld".
        assertEquals(listOf("Home"), ClientPointStore.allInDimension("overworld").map { it.label })
        // delpoint picks the point by its coordinates 3 64 4, not by its id.
        host.play("as Alice /region delpoint Alice 3 64 4")
        assertEquals(emptyList<Any>(), ClientPointStore.allInDimension("minecraft:overworld"))
        val icon = UUID.randomUUID()
        // The upload is a 4x4 PNG, so it passes validation and should reach the client icon cache.
        host.sendFrom("Alice", IconUploadPayload(icon, "i.png", png(4)))
        assertTrue(ClientIconCache.hasCustom(icon))
        assertTrue(ClientRegionStore.canCreateRegions && ClientRegionStore.canManageAllRegions)
        host.shownBy { RegionNetwork.sendRegionDelete(spawn.id) }
        assertEquals(emptyList<Any>(), ClientRegionStore.all())
    }

    @Test
    fun `the smallest containing region's title shows once per entry`() {
        // Outer is a 200x200 square around the origin, and Inner is a 20x20 square inside it with
        // category Town. At 20,20 both contain Alice, and the smaller Inner shows. Moving to 25,25
        // stays in Inner, so no title appears. Leaving every region and coming back shows Outer
        // again.
        val host = game(withTitles = true).apply { play("join Alice op") }
        host.shownBy {
            RegionNetwork.sendRegionUpsert(region(-100, -100, 100, -100, 100, 100, -100, 100, name = "Outer"))
            RegionNetwork.sendRegionUpsert(region(10, 10, 30, 10, 30, 30, 10, 30, name = "Inner").copy(category = "Town"))
        }
        // The title text carries the colour #3366cc, which comes from the argb set by the region()
        // helper.
        assertShown(host.play("move Alice 0 0"), "[Alice] title: Outer (#3366cc")
        assertShown(host.play("move Alice 20 20"), "[Alice] title: Inner / Town")
        assertNotShown(host.play("move Alice 25 25"), "title:")
        assertShown(host.play("move Alice 0 0"), "[Alice] title: Outer")
        assertNotShown(host.play("move Alice 500 500"), "title:")
        assertShown(host.play("move Alice 0 0"), "[Alice] title: Outer")
    }

    @Test
    fun `without the titles mod the title is drawn by the mod's own layer`() {
        val host = game().apply { play("join Alice op") }
        host.shownBy { RegionNetwork.sendRegionUpsert(region(-100, -100, 100, -100, 100, 100, -100, 100, name = "Outer")) }
        host.play("move Alice 0 0")
        // Scans a band of the rendered frame (x 330 to 629, y 40 to 89) for the region colour
        // 0xFF3366CC.
        val frame = host.client!!.frame
        val band = (40 until 90).flatMap { y -> (330 until 630).map { x -> frame.getRGB(x, y) } }
        assertTrue(0xFF3366CC.toInt() in band)
    }

    @Test
    fun `the map screen's buttons follow permission and the names toggle is saved`() {
        val bob = game().apply { play("join Bob", "map") }
        // Bob is not op, so the 'R' button is listed as hidden; Alice's screen lists no hidden
        // button.
        assertShown(bob.play("screen"), "'R' at 2,246 22x20 hidden")
        val alice = game().apply { play("join Alice op", "map") }
        assertNotShown(alice.play("screen"), "hidden")
        // Pressing the toggle turns the names off, relabels the button and writes
        // showRegionNames=false to the client properties file.
        assertShown(alice.play("press Names: On"), "[Alice] action bar: Region names hidden.")
        assertShown(alice.play("screen"), "'Names: Off'")
        assertTrue(Files.readAllLines(alice.gameDir.resolve("config/xaeroregions-client.properties")).contains("showRegionNames=false"))
    }
}
