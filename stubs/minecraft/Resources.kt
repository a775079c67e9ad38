// Stand-in for Minecraft's resource ids and keys (net.minecraft.resources).
package net.minecraft.resources

data class ResourceLocation(val namespace: String, val path: String) {
    override fun toString(): String = "$namespace:$path"

    companion object {
        /**
         * No character check here, unlike Minecraft, which throws on an invalid namespace or path.
         */
        fun fromNamespaceAndPath(namespace: String, path: String): ResourceLocation = ResourceLocation(namespace, path)
    }
}

data class ResourceKey<T>(private val location: ResourceLocation) {
    fun location(): ResourceLocation = location
}
