// Stand-in for Minecraft's render state (com.mojang.blaze3d.systems); the frame image always
// blends and has no depth buffer, so these only record the state.
package com.mojang.blaze3d.systems

object RenderSystem {
    var blend = false
        private set
    var depthTest = true
        private set

    fun enableBlend() { blend = true }
    fun disableBlend() { blend = false }
    fun defaultBlendFunc() {}
    fun enableDepthTest() { depthTest = true }
    fun disableDepthTest() { depthTest = false }
    fun setShader(shader: () -> Any?) {}
}
