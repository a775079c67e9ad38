// Stand-in for Minecraft's core types (net.minecraft.core): block positions and registry lookups.
package net.minecraft.core

data class BlockPos(val x: Int, val y: Int, val z: Int)

interface HolderLookup {
    interface Provider
}
