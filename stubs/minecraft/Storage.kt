// Stand-in for Minecraft's level storage (net.minecraft.world.level.storage): world folders and
// the per-level saved data files under data/.
package net.minecraft.world.level.storage

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtIo
import net.minecraft.world.level.saveddata.SavedData
import java.nio.file.Files
import java.nio.file.Path

class LevelResource(val id: String) {
    companion object {
        val ROOT = LevelResource(".")
    }
}

class DimensionDataStorage(private val dataFolder: Path) {
    private val cache = LinkedHashMap<String, SavedData>()
    private val registries = object : HolderLookup.Provider {}

    @Suppress("UNCHECKED_CAST")
    fun <T : SavedData> computeIfAbsent(factory: SavedData.Factory<T>, id: String): T =
        cache.getOrPut(id) {
            val file = dataFolder.resolve("$id.dat")
            if (Files.isRegularFile(file)) {
                // The stored DataVersion is ignored on read, so no data fixing runs, unlike
                // Minecraft, which upgrades older files.
                factory.deserializer(NbtIo.readCompressed(file).getCompound("data"), registries)
            } else {
                factory.constructor()
            }
        } as T

    /**
     * Writes every dirty entry to data/<id>.dat.
     */
    fun save() {
        cache.forEach { (id, data) ->
            if (!data.isDirty) return@forEach
            val root = CompoundTag()
            root.put("data", data.save(CompoundTag(), registries))
            root.putInt("DataVersion", 3955)
            NbtIo.writeCompressed(root, dataFolder.resolve("$id.dat"))
            data.setDirty(false)
        }
    }
}
