// Stand-in for Minecraft's render state (com.mojang.blaze3d.systems). The frame image always
// blends and has no depth buffer or shaders, so there is nothing to switch.
package com.mojang.blaze3d.systems

object RenderSystem {
    fun enableBlend() {}
    fun disableBlend() {}
    fun defaultBlendFunc() {}
    fun enableDepthTest() {}
    fun disableDepthTest() {}
    fun setShader(shader: () -> Any?) {}
}
