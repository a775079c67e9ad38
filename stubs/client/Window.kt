// Stand-in for Minecraft's window (com.mojang.blaze3d.platform): its size and GUI scale.
package com.mojang.blaze3d.platform

class Window(val width: Int, val height: Int, val guiScale: Double) {
    val guiScaledWidth: Int get() = (width / guiScale).toInt()
    val guiScaledHeight: Int get() = (height / guiScale).toInt()
}
