// Stand-in for Minecraft's game renderer (net.minecraft.client.renderer): the one shader it names.
package net.minecraft.client.renderer

object GameRenderer {
    fun getPositionColorShader(): Any = "position_color"
}
