// Stand-in for NeoForge's physical side (net.neoforged.api.distmarker).
package net.neoforged.api.distmarker

enum class Dist {
    CLIENT,
    DEDICATED_SERVER,
}
