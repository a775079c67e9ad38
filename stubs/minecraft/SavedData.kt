// Stand-in for Minecraft's saved data (net.minecraft.world.level.saveddata).
package net.minecraft.world.level.saveddata

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag

abstract class SavedData {
    var isDirty: Boolean = false
        private set

    fun setDirty() = setDirty(true)

    fun setDirty(dirty: Boolean) {
        isDirty = dirty
    }

    abstract fun save(tag: CompoundTag, registries: HolderLookup.Provider): CompoundTag

    /**
     * Unlike Minecraft's SavedData.Factory, this one takes no data-fix type.
     */
    class Factory<T : SavedData>(
        val constructor: () -> T,
        val deserializer: (CompoundTag, HolderLookup.Provider) -> T,
    )
}
