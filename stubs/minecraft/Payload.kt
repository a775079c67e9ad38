// Stand-in for Minecraft's custom payload type (net.minecraft.network.protocol.common.custom).
package net.minecraft.network.protocol.common.custom

import net.minecraft.resources.ResourceLocation

interface CustomPacketPayload {
    fun type(): Type<out CustomPacketPayload>

    /**
     * Unlike Minecraft's record Type, equality here is by identity rather than by id, and toString
     * gives the bare id.
     */
    class Type<T : CustomPacketPayload>(val id: ResourceLocation) {
        override fun toString(): String = id.toString()
    }
}
