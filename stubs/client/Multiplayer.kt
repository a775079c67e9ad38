// Stand-in for Minecraft's client level and player list entries (net.minecraft.client.multiplayer).
package net.minecraft.client.multiplayer

import com.mojang.authlib.GameProfile
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level

class ClientLevel(dimension: ResourceKey<Level>) : Level(dimension, true)

class PlayerInfo(val profile: GameProfile)
