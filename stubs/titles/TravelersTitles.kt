// Stand-in for Traveler's Titles (com.yungnickyoung.minecraft.travelerstitles): the title renderer
// that the bridge reaches by reflection; it prints the title it is asked to show.
package com.yungnickyoung.minecraft.travelerstitles

import host.Host
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

class TitleRenderer {
    private var color = "ffffff"

    fun setColor(hex: String) {
        color = hex
    }

    fun displayTitle(title: Component, subtitle: Component?) {
        val name = Minecraft.getInstance().player?.gameProfile?.name
        Host.print("[$name] title: ${title.getString()}${subtitle?.let { " / " + it.getString() } ?: ""} (#$color, Traveler's Titles)")
    }
}

class TitleManager {
    @JvmField
    val biomeTitleRenderer = TitleRenderer()
}

object TravelersTitlesCommon {
    @JvmField
    val titleManager = TitleManager()
}
