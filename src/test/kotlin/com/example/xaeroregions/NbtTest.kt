/*
 * Round-trips RegionSavedData through save and load with a plain CompoundTag. It then feeds
 * RegionNbt and RegionPointNbt tags that were written and then damaged, and checks which of them
 * read as null and which are repaired.
 */
package com.example.xaeroregions

import com.example.xaeroregions.common.region.RegionPointMarker
import com.example.xaeroregions.common.region.RegionPointMode
import com.example.xaeroregions.server.RegionNbt
import com.example.xaeroregions.server.RegionPointNbt
import com.example.xaeroregions.server.RegionSavedData
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.UUID

class NbtTest {
    /**
     * No lookups are overridden; a provider is passed only because save and load take one.
     */
    private val registries = object : HolderLookup.Provider {}

    @Test
    fun `regions and points survive save and load, with hidden lists and icon names`() {
        val data = RegionSavedData()
        val kept = region(0, 0, 10, 0, 0, 10, name = "Kept").copy(category = "Town", createdBy = UUID.randomUUID())
        val gone = region(5, 5, 9, 5, 5, 9, name = "Gone")
        val player = UUID.randomUUID()
        val point = RegionPointMarker(UUID.randomUUID(), player, "Bob", "minecraft:overworld", 1, 2, 3, RegionPointMode.WAIT_COMMAND, "cave", "C", 9, null)
        data.upsert(kept)
        data.upsert(gone)
        data.upsertPoint(point)
        data.hideRegionFor(player, kept.id)
        data.hideRegionFor(player, gone.id)
        val icon = UUID.randomUUID()
        data.rememberIcon(icon, "flag.png")
        val tag = data.save(CompoundTag(), registries)
        // A hidden id whose region is no longer in the file is dropped on load.
        tag.getList("regions", 10).removeAt(1)

        val loaded = RegionSavedData.load(tag, registries)
        assertEquals(listOf(kept), loaded.allRegions())
        assertEquals(listOf(point), loaded.allPointsFor(player))
        assertEquals(setOf(kept.id), loaded.hiddenRegionIdsFor(player))
        assertEquals("flag.png", loaded.customIconName(icon))
    }

    @Test
    fun `what the readers reject or repair`() {
        val twoVertices = RegionNbt.write(region(0, 0, 1, 0, 0, 1)).apply {
            put("vertices", ListTag().apply { repeat(2) { add(CompoundTag()) } })
        }
        // Two vertices, each an empty compound, are too few for a region, so read gives null.
        assertNull(RegionNbt.read(twoVertices))
        // A tag that holds valid vertices but no other region field also reads as null.
        assertNull(RegionNbt.read(CompoundTag().apply { put("vertices", RegionNbt.write(region(0, 0, 1, 0, 0, 1)).getList("vertices", 10)) }))

        val point = RegionPointMarker(UUID.randomUUID(), UUID.randomUUID(), "Bob", "d", 1, 2, 3, RegionPointMode.WAIT_ENTER, "cave", "C", 9, null)
        assertNull(RegionPointNbt.read(RegionPointNbt.write(point).apply { put("owner", CompoundTag()) }))
        // An unknown mode falls back to WAIT_COMMAND and an unknown icon id to point, rather than
        // failing the read.
        val repaired = RegionPointNbt.read(RegionPointNbt.write(point).apply { putString("mode", "later"); putString("iconId", "nosuch") })!!
        assertEquals(RegionPointMode.WAIT_COMMAND, repaired.mode)
        assertEquals("point", repaired.iconId)
    }
}
