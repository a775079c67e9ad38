package com.example.xaeroregions

import com.example.xaeroregions.network.IconUploadPayload
import com.example.xaeroregions.network.UpsertRegionPayload
import com.example.xaeroregions.server.RegionSavedData
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.UUID

/**
 * Runs in a JVM of its own, so the server config is read from the file written here.
 */
class PermissionConfigTest {
    @Test
    fun `the config file is read, clamped and rewritten, and non-operators may create`() {
        Files.createDirectories(CONFIG.parent)
        Files.writeString(CONFIG, "operatorPermissionLevel=9\nallowNonOperatorRegionCreation=true\n")
        val host = game()
        val joined = host.play("join Alice op", "join Bob")
        assertShown(joined, "[Bob] <- PermissionPayload(canCreateRegions=true, canManageAllRegions=false)")
        val written = Properties().apply { Files.newInputStream(CONFIG).use(::load) }
        assertEquals("4", written.getProperty("operatorPermissionLevel"))

        // Bob may create and edit his own region, not Alice's.
        val own = region(0, 0, 9, 0, 0, 9, name = "Bob's")
        host.sendFrom("Bob", UpsertRegionPayload(own))
        assertShown(host.sendFrom("Bob", UpsertRegionPayload(own.copy(name = "Mine"))), "[Alice] <- UpsertRegionPayload", "name=Mine")
        val icon = UUID.randomUUID()
        assertShown(host.sendFrom("Bob", IconUploadPayload(icon, "b.png", png(8))), "[Bob] <- IconDataPayload")
        // A second upload under the same id renames the icon, which needs manage-all.
        assertShown(host.sendFrom("Bob", IconUploadPayload(icon, "c.png", png(8))), "[Bob] disconnected:")
        assertEquals("b.png", RegionSavedData.get(host.server).customIconName(icon))

        host.play("join Bob")
        val alices = region(20, 0, 29, 0, 20, 9, name = "Alice's")
        host.sendFrom("Alice", UpsertRegionPayload(alices))
        assertShown(host.sendFrom("Bob", UpsertRegionPayload(alices.copy(name = "Taken"))), "[Bob] disconnected:")

        // A game-mode change resends the flags; the local client then asks for a full sync.
        host.play("join Bob")
        assertShown(host.play("gamemode Bob creative"), "[Bob] <- PermissionPayload")
        assertShown(host.play("gamemode Alice creative"), "[Alice] <- PermissionPayload", "[Alice] <- FullSyncPayload")
    }

    companion object {
        private val CONFIG = Path.of("config", "xaeroregions-server.properties")

        @JvmStatic
        @AfterAll
        fun removeConfig() {
            Files.deleteIfExists(CONFIG)
        }
    }
}
