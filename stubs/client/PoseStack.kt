// Stand-in for Minecraft's render helpers (com.mojang.blaze3d.vertex): the pose stack and the
// triangle buffers, which fill their triangles into the frame that GuiGraphics paints.
package com.mojang.blaze3d.vertex

import net.minecraft.client.gui.GuiGraphics
import org.joml.Matrix4f
import org.joml.Vector3f
import java.awt.Color
import java.awt.geom.Path2D

class PoseStack {
    class Pose(private val matrix: Matrix4f) {
        fun pose(): Matrix4f = matrix
    }

    private val stack = ArrayDeque(listOf(Pose(Matrix4f())))

    fun last(): Pose = stack.last()
    fun pushPose() = stack.addLast(Pose(Matrix4f(last().pose())))
    fun popPose() { stack.removeLast() }
    fun translate(x: Float, y: Float, z: Float) { last().pose().translate(x, y, z) }
    fun scale(x: Float, y: Float, z: Float) { last().pose().scale(x, y, z) }
}

class VertexFormat {
    enum class Mode { TRIANGLES }
}

object DefaultVertexFormat {
    val POSITION_COLOR = VertexFormat()
}

class MeshData(val vertices: List<Pair<Vector3f, Int>>)

class BufferBuilder {
    private val vertices = mutableListOf<Pair<Vector3f, Int>>()

    inner class Vertex(private val index: Int) {
        fun setColor(argb: Int): BufferBuilder {
            vertices[index] = vertices[index].first to argb
            return this@BufferBuilder
        }
    }

    fun addVertex(matrix: Matrix4f, x: Float, y: Float, z: Float): Vertex {
        // A vertex whose colour is never set is drawn opaque white, whereas Minecraft's builder
        // throws for a vertex that is missing an element of its format.
        vertices += matrix.transformPosition(Vector3f(x, y, z)) to -1
        return Vertex(vertices.lastIndex)
    }

    fun buildOrThrow(): MeshData {
        check(vertices.isNotEmpty()) { "BufferBuilder was empty" }
        return MeshData(vertices.toList())
    }
}

class Tesselator {
    /**
     * Mode and format are ignored, and every buffer is drawn as position-and-colour triangles.
     */
    fun begin(mode: VertexFormat.Mode, format: VertexFormat): BufferBuilder = BufferBuilder()

    companion object {
        private val instance = Tesselator()
        fun getInstance(): Tesselator = instance
    }
}

object BufferUploader {
    /**
     * The frame the next meshes are filled into; the host sets it for each frame.
     */
    var target: GuiGraphics? = null

    fun drawWithShader(mesh: MeshData) {
        val graphics = target?.graphics2D ?: return
        mesh.vertices.chunked(3).filter { it.size == 3 }.forEach { triangle ->
            val path = Path2D.Float()
            path.moveTo(triangle[0].first.x, triangle[0].first.y)
            path.lineTo(triangle[1].first.x, triangle[1].first.y)
            path.lineTo(triangle[2].first.x, triangle[2].first.y)
            path.closePath()
            graphics.color = Color(triangle[0].second, true)
            graphics.fill(path)
        }
    }
}
