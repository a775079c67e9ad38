// Stand-in for Minecraft's packet direction (net.minecraft.network.protocol).
package net.minecraft.network.protocol

enum class PacketFlow {
    SERVERBOUND,
    CLIENTBOUND;

    val isClientbound: Boolean get() = this == CLIENTBOUND
}
