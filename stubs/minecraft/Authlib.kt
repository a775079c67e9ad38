// Stand-in for the game profile (com.mojang.authlib).
package com.mojang.authlib

import java.util.UUID

data class GameProfile(val id: UUID, val name: String)
