// Stand-in for NeoForge's mod loader (net.neoforged.fml): the list of loaded mods.
package net.neoforged.fml

import java.util.Optional

class ModInfo(val modId: String, val version: String)

class ModContainer(val modInfo: ModInfo)

class ModList(private val mods: List<ModInfo>) {
    fun isLoaded(modId: String): Boolean = mods.any { it.modId == modId }

    /**
     * Each call makes a new ModContainer, whereas NeoForge returns the one container it holds for
     * that mod.
     */
    fun getModContainerById(modId: String): Optional<ModContainer> =
        Optional.ofNullable(mods.firstOrNull { it.modId == modId }?.let(::ModContainer))

    companion object {
        private var current = ModList(emptyList())

        fun get(): ModList = current

        fun set(list: ModList) {
            current = list
        }
    }
}
