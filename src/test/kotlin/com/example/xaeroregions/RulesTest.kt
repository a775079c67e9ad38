/*
 * Exercises server rules without a running game. These are the manage check, how an incoming
 * region is stamped against the stored one, and RegionSavedData's hide, show, delete and
 * waitenter-consume operations, whose boolean results tell whether anything changed.
 */
package com.example.xaeroregions

import com.example.xaeroregions.common.region.RegionPointMarker
import com.example.xaeroregions.common.region.RegionPointMode
import com.example.xaeroregions.server.RegionMutationSecurity
import com.example.xaeroregions.server.RegionPermissions
import com.example.xaeroregions.server.RegionSavedData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

class RulesTest {
    private val alice = UUID.randomUUID()
    private val bob = UUID.randomUUID()

    @Test
    fun `who may manage a region`() {
        // An operator may manage any region, even another player's with player regions off; a
        // non-operator needs player regions on and must be the owner, and a region with no owner
        // is refused.
        assertTrue(RegionPermissions.canManage(operator = true, allowPlayerRegions = false, playerId = bob, ownerId = alice))
        assertTrue(RegionPermissions.canManage(operator = false, allowPlayerRegions = true, playerId = bob, ownerId = bob))
        assertFalse(RegionPermissions.canManage(operator = false, allowPlayerRegions = false, playerId = bob, ownerId = bob))
        assertFalse(RegionPermissions.canManage(operator = false, allowPlayerRegions = true, playerId = bob, ownerId = null))
    }

    @Test
    fun `an upsert keeps the stored creator and stamps the editor`() {
        val stored = region(0, 0, 9, 0, 0, 9, createdBy = alice).copy(createdAt = 100)
        val incoming = stored.copy(name = "  ", createdBy = bob, createdAt = 1, category = "  Town ")
        // The incoming creator and creation time give way to the stored ones, while the editor and
        // 500 become the update stamp; a blank name becomes Unnamed Region and the category is
        // trimmed.
        val prepared = RegionMutationSecurity.prepareUpsert(incoming, stored, bob, 500)
        assertEquals(listOf(alice, bob), listOf(prepared.createdBy, prepared.updatedBy))
        assertEquals(listOf(100L, 500L), listOf(prepared.createdAt, prepared.updatedAt))
        assertEquals("Unnamed Region" to "Town", prepared.name to prepared.category)
        // With no stored region, the editor counts as the creator and now as the creation time.
        assertEquals(bob to 500L, RegionMutationSecurity.prepareUpsert(incoming, null, bob, 500).let { it.createdBy to it.createdAt })
    }

    @Test
    fun `hiding, showing, deleting and consuming in the saved data`() {
        val data = RegionSavedData()
        val spawn = region(0, 0, 9, 0, 0, 9)
        data.upsert(spawn)
        // Hiding an id that has no region returns false; hiding the same region twice returns true
        // and then false.
        assertFalse(data.hideRegionFor(bob, UUID.randomUUID()))
        assertTrue(data.hideRegionFor(bob, spawn.id))
        assertFalse(data.hideRegionFor(bob, spawn.id))
        assertEquals(emptyList<Any>(), data.allRegionsVisibleTo(bob))
        assertTrue(data.showRegionFor(bob, spawn.id))
        assertFalse(data.showRegionFor(bob, spawn.id))
        data.hideRegionFor(bob, spawn.id)
        // Deleting also clears the id from Bob's hidden set, and a second delete returns false.
        assertTrue(data.delete(spawn.id))
        assertFalse(data.delete(spawn.id))
        assertEquals(emptySet<UUID>(), data.hiddenRegionIdsFor(bob))

        fun point(mode: RegionPointMode, x: Int, owner: UUID = bob) =
            RegionPointMarker(UUID.randomUUID(), owner, "Bob", "minecraft:overworld", x, 64, -1, mode, "pin", "", 0, null)
        val enter = point(RegionPointMode.WAIT_ENTER, -1)
        listOf(enter, point(RegionPointMode.WAIT_COMMAND, -2), point(RegionPointMode.WAIT_ENTER, -3, alice), point(RegionPointMode.WAIT_ENTER, 16)).forEach(data::upsertPoint)
        // Only the first point is Bob's, WAIT_ENTER and at x -1; the others differ in mode, owner
        // or position. The returned points are removed, so the repeat call finds none and three
        // points remain.
        assertEquals(listOf(enter), data.consumeWaitEnterPoints(bob, "minecraft:overworld", -1, -1))
        assertEquals(emptyList<Any>(), data.consumeWaitEnterPoints(bob, "minecraft:overworld", -1, -1))
        assertEquals(3, data.allPointsFor(bob).size + data.allPointsFor(alice).size)
    }
}
