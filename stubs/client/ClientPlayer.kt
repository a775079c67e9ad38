// Stand-in for Minecraft's local player (net.minecraft.client.player).
package net.minecraft.client.player

import com.mojang.authlib.GameProfile
import host.Host
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Player

class LocalPlayer(level: ClientLevel, gameProfile: GameProfile) : Player(level, gameProfile) {
    override fun level(): ClientLevel = super.level() as ClientLevel

    /**
     * Prints a host line instead of putting the message in the chat or the action bar overlay, as
     * Minecraft's LocalPlayer does.
     */
    override fun displayClientMessage(message: Component, actionBar: Boolean) {
        Host.print("[${gameProfile.name}] ${if (actionBar) "action bar" else "chat"}: ${message.getString()}")
    }
}
