/*
 * Keeps the server's region store as saved data on the overworld: regions, player-owned point
 * markers, per-player sets of hidden regions and custom icon file names. Every mutator changes its
 * map and then calls setDirty, so the storage writes the data back later through save. load
 * rebuilds a new instance from the same tag layout. get hands out the one shared instance:
 * computeIfAbsent uses FACTORY, which calls load when saved data exists and the empty constructor
 * otherwise. Hidden sets hold only ids of known regions and are never kept empty, whether after
 * load, delete or showRegionFor.
 */
package com.example.xaeroregions.server

import com.example.xaeroregions.XaeroRegionsMod
import com.example.xaeroregions.common.region.Region
import com.example.xaeroregions.common.region.RegionPointMarker
import com.example.xaeroregions.common.region.RegionPointMode
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData
import java.util.UUID

class RegionSavedData : SavedData() {

    /**
     * Linked maps keep insertion order, so both the returned lists and the save order follow the
     * order of first insertion. Replacing a value keeps its place.
     */
    private val regions = linkedMapOf<UUID, Region>()
    private val points = linkedMapOf<UUID, RegionPointMarker>()
    /**
     * Maps a player id to the ids of the regions that player has hidden.
     */
    private val hiddenRegionsByPlayer = linkedMapOf<UUID, LinkedHashSet<UUID>>()
    /**
     * Maps a custom icon id to its stored file name.
     */
    private val customIconNames = linkedMapOf<UUID, String>()

    fun allRegions(): List<Region> = regions.values.toList()

    fun region(id: UUID): Region? = regions[id]

    /**
     * A player with no hidden set sees every region.
     */
    fun allRegionsVisibleTo(playerId: UUID): List<Region> {
        return regions.values.filterNot { isRegionHiddenFor(playerId, it.id) }
    }

    fun hiddenRegionIdsFor(playerId: UUID): Set<UUID> {
        // Returns a copy, so callers cannot change the stored set.
        return hiddenRegionsByPlayer[playerId]?.toSet() ?: emptySet()
    }

    fun isRegionHiddenFor(playerId: UUID, regionId: UUID): Boolean {
        // The "== true" check turns a missing set (null) into false.
        return hiddenRegionsByPlayer[playerId]?.contains(regionId) == true
    }

    fun allPointsFor(owner: UUID): List<RegionPointMarker> {
        return points.values.filter { it.owner == owner }
    }

    fun allCustomIconIds(): List<UUID> = customIconNames.keys.toList()

    fun customIconName(id: UUID): String? = customIconNames[id]

    fun upsert(region: Region) {
        regions[region.id] = region
        // Records the default name only when no name exists yet, so a name set by rememberIcon
        // survives. A replaced region's old icon entry stays in the map.
        region.icon.customIdOrNull()?.let { id -> customIconNames.putIfAbsent(id, "custom-$id.png") }
        setDirty()
    }

    fun delete(id: UUID): Boolean {
        val removed = regions.remove(id) != null
        if (removed) {
            // Removes the id from every player's hidden set, then drops any set left empty.
            hiddenRegionsByPlayer.values.forEach { it.remove(id) }
            hiddenRegionsByPlayer.entries.removeIf { it.value.isEmpty() }
            setDirty()
        }
        return removed
    }

    fun hideRegionFor(playerId: UUID, regionId: UUID): Boolean {
        // Unknown regions are refused before getOrPut, so no empty set is created for them.
        if (!regions.containsKey(regionId)) return false
        val changed = hiddenRegionsByPlayer.getOrPut(playerId) { linkedSetOf() }.add(regionId)
        if (changed) setDirty()
        return changed
    }

    fun showRegionFor(playerId: UUID, regionId: UUID): Boolean {
        val hidden = hiddenRegionsByPlayer[playerId] ?: return false
        val changed = hidden.remove(regionId)
        // The set is dropped when it is empty, even if regionId was not in it.
        if (hidden.isEmpty()) hiddenRegionsByPlayer.remove(playerId)
        if (changed) setDirty()
        return changed
    }

    fun upsertPoint(point: RegionPointMarker) {
        // Stores the result of sanitized() rather than the given marker.
        points[point.id] = point.sanitized()
        setDirty()
    }

    fun deletePoint(id: UUID): RegionPointMarker? {
        val removed = points.remove(id)
        if (removed != null) setDirty()
        return removed
    }

    fun deletePointsAt(owner: UUID, dimension: String, x: Int, y: Int, z: Int): List<RegionPointMarker> {
        // The matches are collected into a list first and removed afterwards. Removing from points
        // while filtering points.values would throw ConcurrentModificationException.
        val removed = points.values.filter {
            it.owner == owner && it.dimension == dimension && it.x == x && it.y == y && it.z == z
        }
        if (removed.isNotEmpty()) {
            removed.forEach { points.remove(it.id) }
            setDirty()
        }
        return removed
    }

    /**
     * Matches only WAIT_ENTER markers of this owner and dimension whose chunkX() and chunkZ()
     * equal the given chunk. Matched markers are removed and returned, so each one is consumed
     * once.
     */
    fun consumeWaitEnterPoints(owner: UUID, dimension: String, chunkX: Int, chunkZ: Int): List<RegionPointMarker> {
        val removed = points.values.filter {
            it.owner == owner &&
                it.dimension == dimension &&
                it.mode == RegionPointMode.WAIT_ENTER &&
                it.chunkX() == chunkX &&
                it.chunkZ() == chunkZ
        }
        if (removed.isNotEmpty()) {
            removed.forEach { points.remove(it.id) }
            setDirty()
        }
        return removed
    }

    fun rememberIcon(id: UUID, name: String) {
        // The name is cut to 96 characters. It overwrites any existing name, including the default
        // set by upsert.
        customIconNames[id] = name.take(96)
        setDirty()
    }

    /**
     * Writes four lists of compounds under "regions", "points", "hiddenRegions" and "icons". load
     * reads the same keys.
     */
    override fun save(tag: CompoundTag, registries: HolderLookup.Provider): CompoundTag {
        val regionList = ListTag()
        regions.values.forEach { regionList.add(RegionNbt.write(it)) }
        tag.put("regions", regionList)

        val pointList = ListTag()
        points.values.forEach { pointList.add(RegionPointNbt.write(it)) }
        tag.put("points", pointList)

        val hiddenList = ListTag()
        hiddenRegionsByPlayer.forEach { (player, ids) ->
            if (ids.isEmpty()) return@forEach
            val playerTag = CompoundTag().apply {
                putUUID("player", player)
                val idList = ListTag()
                ids.forEach { id -> idList.add(CompoundTag().apply { putUUID("id", id) }) }
                put("regions", idList)
            }
            hiddenList.add(playerTag)
        }
        tag.put("hiddenRegions", hiddenList)

        val iconList = ListTag()
        customIconNames.forEach { (id, name) ->
            iconList.add(
                CompoundTag().apply {
                    putUUID("id", id)
                    putString("name", name)
                }
            )
        }
        tag.put("icons", iconList)
        return tag
    }

    companion object {
        private const val FILE_ID = "xaeroregions"

        private val FACTORY = Factory(
            { RegionSavedData() },
            { tag, registries -> load(tag, registries) }
        )

        fun get(server: MinecraftServer): RegionSavedData {
            val overworld = server.overworld()
            // Every caller gets the instance cached in the overworld's data storage, so changes
            // made through one reference are seen by all.
            return overworld.dataStorage.computeIfAbsent(FACTORY, FILE_ID)
        }

        fun load(tag: CompoundTag, registries: HolderLookup.Provider): RegionSavedData {
            val data = RegionSavedData()

            // getList returns an empty list when the key is missing or holds another type, so
            // older or partial tags load without errors.
            val regionTags = tag.getList("regions", Tag.TAG_COMPOUND.toInt())
            for (i in 0 until regionTags.size) {
                // Entries that RegionNbt.read rejects with null are skipped. For a duplicate id,
                // the entry read last wins.
                RegionNbt.read(regionTags.getCompound(i))?.let { data.regions[it.id] = it }
            }

            val pointTags = tag.getList("points", Tag.TAG_COMPOUND.toInt())
            for (i in 0 until pointTags.size) {
                RegionPointNbt.read(pointTags.getCompound(i))?.let { data.points[it.id] = it }
            }

            // Regions are loaded before the hidden sets so that hidden ids can be checked against
            // them.
            val hiddenTags = tag.getList("hiddenRegions", Tag.TAG_COMPOUND.toInt())
            for (i in 0 until hiddenTags.size) {
                val playerTag = hiddenTags.getCompound(i)
                // Entries without a player UUID are skipped.
                if (!playerTag.hasUUID("player")) continue
                val player = playerTag.getUUID("player")
                val ids = linkedSetOf<UUID>()
                val idTags = playerTag.getList("regions", Tag.TAG_COMPOUND.toInt())
                for (j in 0 until idTags.size) {
                    val idTag = idTags.getCompound(j)
                    if (idTag.hasUUID("id")) {
                        val id = idTag.getUUID("id")
                        // Ids of regions that no longer exist are dropped.
                        if (data.regions.containsKey(id)) ids.add(id)
                    }
                }
                // A player whose ids were all dropped gets no set, which keeps the no-empty-set
                // rule.
                if (ids.isNotEmpty()) data.hiddenRegionsByPlayer[player] = ids
            }

            val iconTags = tag.getList("icons", Tag.TAG_COMPOUND.toInt())
            for (i in 0 until iconTags.size) {
                val icon = iconTags.getCompound(i)
                // Icon entries without an id are skipped. For a duplicate id, the later name wins.
                if (icon.hasUUID("id")) {
                    data.customIconNames[icon.getUUID("id")] = icon.getString("name")
                }
            }

            // Counts individual hidden ids across all players, not players. For example, two
            // players hiding three regions each gives 6.
            val hiddenCount = data.hiddenRegionsByPlayer.values.sumOf { it.size }
            XaeroRegionsMod.LOGGER.info(
                "Loaded ${data.regions.size} Xaero regions, ${data.points.size} point markers, " +
                    "$hiddenCount hidden region entries and ${data.customIconNames.size} custom icons."
            )
            return data
        }
    }
}
