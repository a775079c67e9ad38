/*
 * Drives server features through a game host where Alice is the operator on the local client and
 * Bob is a remote player. It covers the load log, the sync a joining player receives, the /region
 * createpoint, delpoint, hide and visible commands, waitenter points removed on chunk entry,
 * region and icon uploads checked against permissions, and persistence across a restart. Each step
 * is judged by the lines the host reports, such as payloads received, chat, errors and
 * disconnects, together with the server's RegionSavedData. JUnit creates a new instance for each
 * test by default, so each test has a fresh host.
 */
package com.example.xaeroregions

import com.example.xaeroregions.network.DeleteRegionPayload
import com.example.xaeroregions.network.IconRequestPayload
import com.example.xaeroregions.network.IconUploadPayload
import com.example.xaeroregions.network.RegionNetwork
import com.example.xaeroregions.network.UpsertRegionPayload
import com.example.xaeroregions.server.RegionSavedData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.UUID

/**
 * The server jobs, through the host as the game joins them; Alice is an operator and the local
 * client, Bob is a remote player without permissions.
 */
class ServerJobsTest {
    private val host = game().apply { play("join Alice op", "join Bob") }
    /**
     * A getter, so after a restart each read reaches the host's current server rather than a saved
     * data object fetched earlier.
     */
    private val data get() = RegionSavedData.get(host.server)

    @Test
    fun `loading logs the version, warns without the map and keeps serving`() {
        val log = ByteArrayOutputStream()
        val err = System.err
        System.setErr(PrintStream(log, true))
        // System.err is restored in finally, so a failing game() still leaves later output on the
        // real stream.
        val withoutMap = try { game(withMap = false) } finally { System.setErr(err) }
        assertShown(log.toString().lines(), "Loading Xaero Regions 1.0.0", "Xaero's World Map is not loaded")
        // Without the map, the server still sends a joining player the full sync and the
        // permission flags.
        assertShown(withoutMap.play("join Carol"), "[Carol] <- FullSyncPayload", "[Carol] <- PermissionPayload(canCreateRegions=false")
    }

    @Test
    fun `a joining player gets what is not hidden for them, their points, icon ids and flags`() {
        val icon = UUID.randomUUID()
        host.sendFrom("Alice", IconUploadPayload(icon, "flag.png", png(8)))
        host.shownBy {
            RegionNetwork.sendRegionUpsert(region(0, 0, 9, 0, 0, 9, name = "Shown"))
            RegionNetwork.sendRegionUpsert(region(20, 0, 29, 0, 20, 9, name = "Secret"))
        }
        // Bob leaves and rejoins so the check sees the sync he gets on joining, after Secret was
        // hidden for him and the point was made.
        host.play("as Alice /region hide Bob Secret", "as Alice /region createpoint Bob waitcommand pin \"Here\" 1 2 3", "leave Bob")
        val joined = host.play("join Bob")
        val sync = joined.first { it.startsWith("[Bob] <- FullSyncPayload") }
        assertShown(listOf(sync), "name=Shown", "label=Here", "customIconIds=[$icon]")
        assertShown(joined, "[Bob] <- PermissionPayload(canCreateRegions=false, canManageAllRegions=false)")
        assertNotShown(listOf(sync), "name=Secret")
    }

    @Test
    fun `createpoint stores, sends and reports, and refuses a bad mode or icon`() {
        // The misspelt icon daungeon is expected back as dungeon, and y given as ~ is reported as
        // 64.
        val shown = host.play("as Alice /region createpoint Bob waitenter daungeon \"Old Mine\" 40 ~ -40")
        assertShown(shown, "[Bob] <- UpsertPointPayload", "iconId=dungeon", "[Alice] chat: Created waitenter point 'Old Mine' for Bob at 40 64 -40.")
        assertEquals(listOf(40 to -40), data.allPointsFor(host.player("Bob").uuid).map { it.x to it.z })
        // A bad mode and an unknown icon each fail with their own error and store nothing, as the
        // count of 1 below checks.
        assertShown(host.play("as Alice /region createpoint Bob later pin \"x\" 1 2 3"), "[Alice] error: Mode must be waitenter or waitcommand.")
        assertShown(host.play("as Alice /region createpoint Bob waitenter flag \"x\" 1 2 3"), "[Alice] error: Unknown point icon.")
        // A non-operator gets the same error as for a command that does not exist, not a
        // permission message.
        assertShown(host.play("as Bob /region createpoint Bob waitenter pin \"x\" 1 2 3"), "[Bob] error: Unknown or incomplete command")
        assertShown(host.play("suggest Alice /region createpoint Bob w"), "[Alice] suggestions: waitcommand, waitenter")
        assertEquals(1, data.allPointsFor(host.player("Bob").uuid).size)
    }

    @Test
    fun `delpoint removes that player's points at the block`() {
        host.play("as Alice /region createpoint Bob waitcommand pin \"a\" 5 6 7", "as Alice /region createpoint Bob waitenter town \"b\" 5 6 7")
        val shown = host.play("as Alice /region delpoint Bob 5 6 7")
        // Both points at 5 6 7 go, each with its own DeletePointPayload to Bob; a second delpoint
        // then finds none.
        assertEquals(2, shown.count { it.startsWith("[Bob] <- DeletePointPayload") })
        assertShown(shown, "[Alice] chat: Deleted 2 point(s) for Bob at 5 6 7.")
        assertShown(host.play("as Alice /region delpoint Bob 5 6 7"), "[Alice] chat: No point for Bob at 5 6 7.")
    }

    @Test
    fun `hide and visible find a region by id, label, prefix or name`() {
        val spawn = region(0, 0, 9, 0, 0, 9, name = "Spawn")
        val twinA = region(20, 0, 29, 0, 20, 9, name = "Twin")
        val twinB = region(40, 0, 49, 0, 40, 9, name = "Twin")
        host.shownBy { listOf(spawn, twinA, twinB).forEach(RegionNetwork::sendRegionUpsert) }
        val bob = host.player("Bob").uuid

        // Lower-case spawn still finds Spawn, and hiding the region sends Bob a delete for it.
        assertShown(host.play("as Alice /region hide Bob spawn"), "[Bob] <- DeleteRegionPayload(id=${spawn.id})", "Region 'Spawn' is now hidden for Bob.")
        assertShown(host.play("as Alice /region hide Bob ${spawn.id}"), "Region 'Spawn' was already hidden for Bob.")
        // Two regions share the name Twin, so the bare name is refused; a label of the name plus
        // the first eight id characters in brackets picks twinB.
        assertShown(host.play("as Alice /region hide Bob Twin"), "[Alice] error: Several regions match this name.")
        assertShown(host.play("as Alice /region hide Bob Twin (${twinB.id.toString().take(8)})"), "Region 'Twin' is now hidden for Bob.")
        assertShown(host.play("as Alice /region hide Bob Nowhere"), "[Alice] error: Region not found.")
        assertEquals(setOf(spawn.id, twinB.id), data.hiddenRegionIdsFor(bob))

        // Suggestions for visible list only the regions hidden for Bob, and those for hide list
        // only unhidden ones matching the typed T, each as that bracketed label.
        assertEquals(listOf("Spawn (${spawn.id.toString().take(8)})", "Twin (${twinB.id.toString().take(8)})"),
            host.suggest("Alice", "/region visible Bob ").filter { "(" in it })
        assertEquals(listOf("Twin (${twinA.id.toString().take(8)})"), host.suggest("Alice", "/region hide Bob T").filter { "(" in it })

        // The eight-character id prefix alone is enough, and making Spawn visible sends it to Bob
        // again.
        val shown = host.play("as Alice /region visible Bob ${spawn.id.toString().take(8)}")
        assertShown(shown, "[Bob] <- UpsertRegionPayload(region=Region(id=${spawn.id}", "Region 'Spawn' is now visible for Bob.")
        assertEquals(setOf(twinB.id), data.hiddenRegionIdsFor(bob))
    }

    @Test
    fun `a waitenter point goes when its player walks into its chunk`() {
        host.play("as Alice /region createpoint Bob waitenter pin \"a\" 40 64 40", "as Alice /region createpoint Bob waitcommand pin \"b\" 40 64 40")
        val enter = data.allPointsFor(host.player("Bob").uuid).first { it.label == "a" }
        // Blocks 40, 47 and 33 lie in chunk 2, while 20 lies in chunk 1. Only the move into chunk
        // (2, 2) removes the waitenter point, and the waitcommand point at the same place stays.
        assertNotShown(host.play("move Bob 20 20"), "DeletePointPayload")
        assertShown(host.play("move Bob 47 33"), "[Bob] <- DeletePointPayload(id=${enter.id})")
        assertEquals(listOf("b"), data.allPointsFor(host.player("Bob").uuid).map { it.label })
    }

    @Test
    fun `saving a region needs permission, is sanitised and sent to all`() {
        val draft = region(0, 0, 9, 0, 0, 9, name = " ").copy(category = " Farm ", createdBy = host.player("Bob").uuid)
        host.shownBy { RegionNetwork.sendRegionUpsert(draft) }
        val stored = data.region(draft.id)!!
        assertEquals(listOf("Unnamed Region", "Farm"), listOf(stored.name, stored.category))
        // The draft named Bob as creator, but the stored creator is Alice, who sent it.
        assertEquals(host.player("Alice").uuid, stored.createdBy)

        data.hideRegionFor(host.player("Bob").uuid, draft.id)
        val edited = host.shownBy { RegionNetwork.sendRegionUpsert(stored.copy(name = "Field")) }
        // After the edit, Alice receives the region, while Bob, who has it hidden, receives a
        // delete for it instead.
        assertShown(edited, "[Alice] <- UpsertRegionPayload(region=Region(id=${draft.id}", "name=Field", "[Bob] <- DeleteRegionPayload(id=${draft.id})")

        // A player without permission who sends an upsert is disconnected, and nothing is stored.
        assertShown(host.sendFrom("Bob", UpsertRegionPayload(region(50, 50, 60, 50, 50, 60))), "[Bob] disconnected: You do not have permission to change regions.")
        assertEquals(1, data.allRegions().size)
    }

    @Test
    fun `deleting a region needs manage permission and ignores unknown ids`() {
        val spawn = region(0, 0, 9, 0, 0, 9)
        host.shownBy { RegionNetwork.sendRegionUpsert(spawn) }
        // An unknown id from an operator produces no line at all.
        assertTrue(host.sendFrom("Alice", DeleteRegionPayload(UUID.randomUUID())).isEmpty())
        assertShown(host.sendFrom("Bob", DeleteRegionPayload(spawn.id)), "[Bob] disconnected:")
        // The server stamps times and editors, so those fields are reset before comparing with the
        // region as sent; the region is unchanged after Bob's refused delete.
        assertEquals(listOf(spawn), data.allRegions().map { it.copy(createdAt = 0, updatedAt = 0, createdBy = null, updatedBy = null) })
        // Bob was disconnected above and must rejoin to receive the delete.
        host.play("join Bob")
        assertShown(host.shownBy { RegionNetwork.sendRegionDelete(spawn.id) }, "[Alice] <- DeleteRegionPayload(id=${spawn.id})", "[Bob] <- DeleteRegionPayload(id=${spawn.id})")
        assertNull(data.region(spawn.id))
    }

    @Test
    fun `custom icons are validated, stored, named, sent and answered`() {
        val icon = UUID.randomUUID()
        val shown = host.sendFrom("Alice", IconUploadPayload(icon, "my flag.png", png(8)))
        // The space in the file name comes back as an underscore, and both players receive the
        // icon.
        assertShown(shown, "[Alice] <- IconDataPayload(iconId=$icon, name=my_flag.png", "[Bob] <- IconDataPayload(iconId=$icon")
        // The image is kept as <id>.png under the world's data folder.
        assertTrue(Files.isRegularFile(host.gameDir.resolve("saves/world/data/xaeroregions/icons/$icon.png")))
        assertEquals("my_flag.png", data.customIconName(icon))
        assertShown(host.sendFrom("Bob", IconRequestPayload(icon)), "[Bob] <- IconDataPayload(iconId=$icon, name=my_flag.png")

        val bad = UUID.randomUUID()
        // Bytes that are not a PNG, even from an operator, produce no icon, no name and no file.
        assertNotShown(host.sendFrom("Alice", IconUploadPayload(bad, "bad.png", "not a png".toByteArray())), "IconDataPayload")
        assertNull(data.customIconName(bad))
        assertFalse(Files.exists(host.gameDir.resolve("saves/world/data/xaeroregions/icons/$bad.png")))
        assertShown(host.sendFrom("Bob", IconUploadPayload(UUID.randomUUID(), "b.png", png(8))), "[Bob] disconnected:")

        // Uploaded while Alice, the local client, was away: on joining she asks for it.
        val missed = UUID.randomUUID()
        host.play("join Carol op", "leave Alice")
        host.sendFrom("Carol", IconUploadPayload(missed, "late.png", png(8)))
        assertShown(host.play("join Alice op"), "[Alice] <- IconDataPayload(iconId=$missed, name=late.png")
    }

    @Test
    fun `regions, points, hidden lists and icon names survive a restart`() {
        val spawn = region(0, 0, 9, 0, 0, 9)
        host.shownBy { RegionNetwork.sendRegionUpsert(spawn) }
        val icon = UUID.randomUUID()
        host.sendFrom("Alice", IconUploadPayload(icon, "flag.png", png(8)))
        host.play("as Alice /region createpoint Bob waitcommand cave \"c\" 1 2 3", "as Alice /region hide Bob ${spawn.id}")
        val shown = host.play("restart")
        // The saved data is written to xaeroregions.dat in the world's data folder.
        assertTrue(Files.isRegularFile(host.gameDir.resolve("saves/world/data/xaeroregions.dat")))
        val bob = host.player("Bob").uuid
        assertEquals(listOf(spawn.id), data.allRegions().map { it.id })
        assertEquals(listOf("c"), data.allPointsFor(bob).map { it.label })
        assertEquals(setOf(spawn.id), data.hiddenRegionIdsFor(bob))
        assertEquals("flag.png", data.customIconName(icon))
        // After the restart, the local client Alice is sent a full sync that holds the region.
        assertShown(shown, "[Alice] <- FullSyncPayload(regions=[Region(id=${spawn.id}")
    }
}
