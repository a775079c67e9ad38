/*
 * Draws map regions and point markers over a map screen each frame. render works out the visible
 * chunk window and filters candidate regions. It then adds each region's fill to one shared
 * TriangleBatch, either as a whole-region triangulation or clipped to rectangles of explored
 * chunks, and draws the batch in a single call. Pixel borders, then icons and labels, then point
 * markers and the selection preview are painted on top in that order. A MarkerCollisionIndex made
 * per frame is shared by region and point markers, so an earlier claim hides a later overlapping
 * one. Two pieces of state live across frames: a fade tracker keyed by chunk and an access-ordered
 * cache of world-space triangulations keyed by region id.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.common.region.BlockPoint
import com.example.xaeroregions.common.region.ChunkKey
import com.example.xaeroregions.common.region.FadeTracker
import com.example.xaeroregions.common.region.FogClipper
import com.example.xaeroregions.common.region.Region
import com.example.xaeroregions.common.region.RegionIconKind
import com.example.xaeroregions.common.region.RegionIconRef
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferUploader
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.GameRenderer
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object RegionOverlayRenderer {
    /**
     * Shared by every fill path; each call asks it for an alpha factor per chunk key, and that
     * factor multiplies the fill alpha.
     */
    private val fadeTracker = FadeTracker(1500)
    /**
     * Constructed with access order, so iteration starts at the least recently read or written
     * entry. That lets the eviction in fullRegionTriangles drop the coldest triangulation by
     * removing the first entry.
     */
    private val triangulationCache = LinkedHashMap<UUID, CachedTriangulation>(64, 0.75f, true)
    /**
     * Largest estimated covered chunk area for which the detailed-fog path may still draw the
     * cached whole-region triangulation instead of clipping per chunk rectangle.
     */
    private const val MAX_FULL_REGION_CHUNK_CACHE = 65_536L

    fun render(screen: Screen, graphics: GuiGraphics, state: MapScreenState, partialTick: Float) {
        val options = ClientDisplaySettings.snapshot()
        // Screen corners are converted to chunk coordinates and padded by two chunks on every
        // side, so regions whose edges sit just off screen still clip correctly. The window is
        // then limited by the configured render distance around the camera.
        val chunkBounds = RegionRenderPolicy.clampChunkBoundsToDistance(
            minChunkX = state.screenToChunkX(0, screen) - 2,
            minChunkZ = state.screenToChunkZ(0, screen) - 2,
            maxChunkX = state.screenToChunkX(screen.width, screen) + 2,
            maxChunkZ = state.screenToChunkZ(screen.height, screen) + 2,
            cameraX = state.cameraX,
            cameraZ = state.cameraZ,
            distance = options.maxRenderDistanceBlocks
        )
        // An empty window means nothing can be filled, but the selection preview still has to be
        // shown, so it is drawn before the early return.
        if (chunkBounds.isEmpty) {
            RegionToolController.renderSelectionPreview(screen, graphics, state)
            return
        }
        val now = System.currentTimeMillis()
        // Chooses per-chunk fog clipping or the coarse path for this frame from the map scale and
        // GUI scale. The same flag later decides whether borders and anchors honour fog per pixel.
        val detailedFog = RegionRenderPolicy.useDetailedFog(state.scale, state.guiScale)
        val renderedRegions = ArrayList<Region>()
        // Candidates come from the store by chunk window and are narrowed twice more: by camera
        // distance, and by a block-space test against the screen with a margin.
        val regions = ClientRegionStore.visibleCandidates(
            dimension = state.dimension,
            minChunkX = chunkBounds.minX,
            minChunkZ = chunkBounds.minZ,
            maxChunkX = chunkBounds.maxX,
            maxChunkZ = chunkBounds.maxZ
        ).filter { region ->
            RegionRenderPolicy.intersectsCameraDistance(region.bounds, state.cameraX, state.cameraZ, options.maxRenderDistanceBlocks) &&
                intersectsScreenWorldBounds(screen, state, region)
        }
        val triangleBatch = TriangleBatch()

        // Only regions that actually produced fill triangles are kept, so borders and markers are
        // never drawn for regions fully hidden by fog.
        for (region in regions) {
            if (drawRegionFill(screen, state, region, now, chunkBounds, detailedFog, triangleBatch)) {
                renderedRegions += region
            }
        }
        // All fills go out in one draw call before any border or text, so borders and labels
        // always sit above every region fill.
        triangleBatch.draw(graphics)
        for (region in renderedRegions) {
            drawRegionInlineBorder(screen, graphics, state, region, detailedFog)
        }

        val markerLayout = MarkerCollisionIndex(options.declutterMarkers)
        // Regions with the largest on-screen bounding box claim marker space first. When markers
        // collide, the bigger region keeps its label and smaller ones are dropped.
        for (region in renderedRegions.sortedByDescending { projectedArea(screen, state, it) }) {
            drawIconAndLabel(screen, graphics, state, region, options, markerLayout, detailedFog)
        }
        // Point markers are laid out after all region markers against the same collision index, so
        // region markers take priority over points.
        drawPointMarkers(screen, graphics, state, options, markerLayout)
        RegionToolController.renderSelectionPreview(screen, graphics, state)
    }

    private fun drawRegionFill(
        screen: Screen,
        state: MapScreenState,
        region: Region,
        now: Long,
        chunkBounds: ChunkBounds,
        detailedFog: Boolean,
        triangleBatch: TriangleBatch
    ): Boolean {
        // Without detailed fog the region is drawn whole, provided its anchor or a sample of its
        // vertices lies in an explored chunk.
        if (!detailedFog) return drawCoarseRegionFill(screen, state, region, now, triangleBatch)
        val visibleChunks = FogClipper.visibleChunks(
            region = region,
            visibility = XaeroFogVisibility,
            minChunkX = chunkBounds.minX,
            minChunkZ = chunkBounds.minZ,
            maxChunkX = chunkBounds.maxX,
            maxChunkZ = chunkBounds.maxZ
        )
        // The clipper returned no explored chunk of this region inside the window, so nothing is
        // drawn and the region gets no border or marker.
        if (visibleChunks.isEmpty()) return false
        return drawVisibleChunkFill(screen, state, region, visibleChunks, now, triangleBatch)
    }

    private fun drawCoarseRegionFill(
        screen: Screen,
        state: MapScreenState,
        region: Region,
        now: Long,
        triangleBatch: TriangleBatch
    ): Boolean {
        // Coarse mode does not clip to fog at all: one explored sample chunk is enough to draw the
        // entire polygon.
        if (!coarseRegionExplored(region)) return false
        val triangles = fullRegionTriangles(screen, state, region)
        if (triangles.isEmpty()) return false
        // The colour's own alpha byte is the base. It is scaled by region opacity and the fade
        // factor, for example 128 × 0.5 × 1.0 = 64.
        val baseAlpha = (region.argb ushr 24) and 0xFF
        val anchor = region.effectiveAnchor()
        // Coarse mode has no per-chunk list, so the fade is tracked on the anchor's chunk alone.
        val fade = fadeTracker.alpha(
            key = ChunkKey(region.dimension, anchor.chunkX(), anchor.chunkZ()),
            visible = true,
            nowMs = now
        )
        triangleBatch.add(triangles, withAlpha(region.argb, (baseAlpha * region.opacity * fade).toInt()))
        return true
    }

    /**
     * Checks the anchor chunk first and then samples vertex chunks. The stride keeps the sample
     * near 24 vertices: 100 vertices give stride 4 and 25 checks at indices 0, 4 … 96. Fewer than
     * 48 vertices give stride 1, so every vertex is checked.
     */
    private fun coarseRegionExplored(region: Region): Boolean {
        val anchor = region.effectiveAnchor()
        if (XaeroFogVisibility.isExplored(region.dimension, anchor.chunkX(), anchor.chunkZ())) return true

        val vertices = region.vertices
        val step = max(1, vertices.size / 24)
        for (index in vertices.indices step step) {
            val vertex = vertices[index]
            if (XaeroFogVisibility.isExplored(region.dimension, vertex.chunkX(), vertex.chunkZ())) {
                return true
            }
        }
        return false
    }

    private fun drawVisibleChunkFill(
        screen: Screen,
        state: MapScreenState,
        region: Region,
        visibleChunks: Set<ChunkKey>,
        now: Long,
        triangleBatch: TriangleBatch
    ): Boolean {
        val baseAlpha = (region.argb ushr 24) and 0xFF
        // Fast path for a region whose visible chunk count equals its covered chunk count and
        // whose estimated area is under the limit. The cached whole-region triangulation is drawn
        // instead of per-rectangle clipping.
        if (region.estimatedCoveredChunkArea <= MAX_FULL_REGION_CHUNK_CACHE && visibleChunks.size == region.coveredChunks.size) {
            val triangles = fullRegionTriangles(screen, state, region)
            if (triangles.isEmpty()) return false
            // The whole fill uses the smallest fade among all visible chunks, so it fades in
            // together with the last chunk to appear.
            val fade = visibleChunks.minOf { key ->
                fadeTracker.alpha(key, visible = true, nowMs = now)
            }
            val fillAlpha = withAlpha(region.argb, (baseAlpha * region.opacity * fade).toInt().coerceIn(0, 255))
            triangleBatch.add(triangles, fillAlpha)
            return true
        }

        // Clipping happens in block space, before projection, so cut edges fall exactly on chunk
        // boundaries whatever the zoom.
        val worldPolygon = region.vertices.map { vertex ->
            WorldPoint(vertex.x.toDouble(), vertex.z.toDouble())
        }
        var rendered = false
        // Visible chunks are merged into the fewest row-stacked rectangles, so a large explored
        // area is clipped a handful of times instead of once per chunk.
        for (range in visibleChunkRectangles(visibleChunks)) {
            val clippedWorld = clipWorldPolygonToRect(worldPolygon, range.rect())
            // Fewer than three points means the region does not cross this rectangle, or touches
            // it only along an edge or at a corner.
            if (clippedWorld.size < 3) continue
            val clipped = worldScreenPolygon(screen, state, clippedWorld)
            // After projection, merging near-duplicate pixels can collapse a tiny piece below
            // three points; such slivers are skipped.
            if (clipped.size < 3) continue

            // Each rectangle fades with its slowest chunk, so different explored areas of one
            // region can fade in separately.
            val fade = range.keys.minOf { key ->
                fadeTracker.alpha(key, visible = true, nowMs = now)
            }
            val fillAlpha = withAlpha(region.argb, (baseAlpha * region.opacity * fade).toInt().coerceIn(0, 255))
            val triangles = triangulate(clipped)
            if (triangles.isNotEmpty()) {
                triangleBatch.add(triangles, fillAlpha)
                rendered = true
            }
        }
        // True if at least one rectangle contributed triangles. That is what lets the caller draw
        // a border and marker for the region.
        return rendered
    }

    /**
     * Returns screen-space triangles as a flat list, three points per triangle. Triangulation
     * happens once in block space and is cached; every call only re-projects the cached points, so
     * panning and zooming never re-triangulate.
     */
    private fun fullRegionTriangles(
        screen: Screen,
        state: MapScreenState,
        region: Region
    ): List<ScreenPoint> {
        // A cached entry is reused only if the region's updatedAt and vertex count both match.
        // This read also moves the entry to the most recent end of the access order.
        val cached = triangulationCache[region.id]
            ?.takeIf { it.updatedAt == region.updatedAt && it.vertexCount == region.vertices.size }
            ?: run {
                // ScreenPoint is reused as a plain 2D point here, with y holding block z, because
                // triangulate only accepts ScreenPoint. The result is converted back to WorldPoint
                // for storage.
                val screenFreeTriangles = triangulate(region.vertices.map { vertex ->
                    ScreenPoint(vertex.x.toDouble(), vertex.z.toDouble())
                }).map { point -> WorldPoint(point.x, point.y) }
                CachedTriangulation(
                    updatedAt = region.updatedAt,
                    vertexCount = region.vertices.size,
                    triangles = screenFreeTriangles
                ).also { cache ->
                    triangulationCache[region.id] = cache
                    // Past 2048 entries the first entry in access order, the least recently used
                    // one, is evicted, which keeps the cache to one entry over that limit at most.
                    if (triangulationCache.size > 2048) {
                        triangulationCache.remove(triangulationCache.entries.first().key)
                    }
                }
            }
        // Projection runs every call, so the cached triangles stay valid across camera moves and
        // scale changes.
        return cached.triangles.map { point ->
            ScreenPoint(
                state.worldToScreenX(screen, point.x).toDouble(),
                state.worldToScreenY(screen, point.z).toDouble()
            )
        }
    }

    private fun drawRegionInlineBorder(
        screen: Screen,
        graphics: GuiGraphics,
        state: MapScreenState,
        region: Region,
        detailedFog: Boolean
    ) {
        // A border needs at least two distinct projected points. The second check runs after
        // near-duplicate pixels have been merged away.
        if (region.vertices.size < 2) return
        val polygon = screenPolygon(screen, state, region.vertices)
        if (polygon.size < 2) return
        // Border alpha is fixed at 230 whatever the region's own alpha or opacity, so outlines
        // stay visible over faint fills.
        drawPixelLineLoop(
            screen,
            graphics,
            state,
            region.dimension,
            polygon,
            withAlpha(region.argb, 230),
            detailedFog
        )
    }

    private fun drawIconAndLabel(
        screen: Screen,
        graphics: GuiGraphics,
        state: MapScreenState,
        region: Region,
        options: ClientDisplayOptions,
        markerLayout: MarkerCollisionIndex,
        detailedFog: Boolean
    ) {
        // On-screen size of the region's bounding box, used both for the minimum-marker-size rule
        // and to decide whether the label fits.
        val width = abs(state.worldToScreenX(screen, region.bounds.maxX) - state.worldToScreenX(screen, region.bounds.minX))
        val height = abs(state.worldToScreenY(screen, region.bounds.maxZ) - state.worldToScreenY(screen, region.bounds.minZ))
        if (!RegionRenderPolicy.markerLargeEnough(width, height, options.minRegionMarkerSizePixels)) return
        // With detailed fog the anchor must lie in explored terrain, or the clipper picks a
        // fallback. A null anchor skips the marker entirely.
        val anchor = if (detailedFog) {
            FogClipper.anchorVisibleOrFallback(region, XaeroFogVisibility)
        } else {
            region.effectiveAnchor()
        } ?: return
        val x = state.worldToScreenX(screen, anchor.x.toDouble())
        val y = state.worldToScreenY(screen, anchor.z.toDouble())
        // Anchors more than 64 pixels outside the screen are skipped. Nearer ones still draw, so
        // labels partly off the edge stay visible.
        if (x < -64 || x > screen.width + 64 || y < -64 || y > screen.height + 64) return

        val font = Minecraft.getInstance().font
        // A non-blank category is appended in brackets after the display name; otherwise the label
        // is the name alone.
        val label = region.category?.takeIf { it.isNotBlank() }?.let { "${region.displayName()} [$it]" } ?: region.displayName()
        val labelWidth = font.width(label)
        val showLabel = RegionLabelPolicy.shouldRender(
            enabled = options.showRegionNames,
            projectedRegionWidth = width,
            projectedRegionHeight = height,
            labelWidth = labelWidth,
            labelHeight = font.lineHeight
        )
        val showIcon = options.showRegionIcons
        if (!showLabel && !showIcon) return

        // The claimed rectangle covers the 12-pixel icon above the anchor (from y−16) and, when
        // present, the label box, widened to whichever is wider. Without a label it ends at y−4,
        // the icon's bottom. For a 40-pixel label at x=100 it spans 77 to 123.
        val markerBounds = MarkerRect(
            left = if (showLabel) min(x - 6, x - labelWidth / 2 - 3) else x - 6,
            top = y - 16,
            right = if (showLabel) max(x + 6, x + labelWidth / 2 + 3) else x + 6,
            bottom = if (showLabel) y + font.lineHeight + 1 else y - 4
        )
        // If the rectangle overlaps an earlier claim, neither icon nor label is drawn for this
        // region.
        if (!markerLayout.claim(markerBounds)) return

        if (showIcon) {
            drawIcon(graphics, region.icon, x - 6, y - 16)
        }
        if (showLabel) {
            // Dark translucent backing box, 3 pixels wider than the text on each side, drawn
            // before the text so the text lands on top.
            graphics.fill(x - labelWidth / 2 - 3, y - 5, x + labelWidth / 2 + 3, y + font.lineHeight + 1, 0x99000000.toInt())
            graphics.drawString(font, label, x - labelWidth / 2, y - 3, 0xFFFFFFFF.toInt(), false)
        }
    }

    private fun drawPointMarkers(
        screen: Screen,
        graphics: GuiGraphics,
        state: MapScreenState,
        options: ClientDisplayOptions,
        markerLayout: MarkerCollisionIndex
    ) {
        val font = Minecraft.getInstance().font
        for (point in ClientPointStore.allInDimension(state.dimension)) {
            // The distance limit is applied per axis, so the kept area is a square around the
            // camera. A limit of zero or less turns the check off.
            if (options.maxRenderDistanceBlocks > 0 &&
                (abs(point.x - state.cameraX) > options.maxRenderDistanceBlocks ||
                    abs(point.z - state.cameraZ) > options.maxRenderDistanceBlocks)
            ) {
                continue
            }
            val x = state.worldToScreenX(screen, point.x)
            val y = state.worldToScreenY(screen, point.z)
            if (x < -32 || y < -32 || x > screen.width + 32 || y > screen.height + 32) continue
            val label = point.displayLabel()
            val labelWidth = font.width(label)
            // The claimed area reserves room for the icon from y−14 and a label box below it, with
            // 16 extra pixels of slack past the line height.
            val markerBounds = MarkerRect(
                left = x - labelWidth / 2 - 3,
                top = y - 14,
                right = x + labelWidth / 2 + 3,
                bottom = y + font.lineHeight + 16
            )
            if (!markerLayout.claim(markerBounds)) continue
            // The label is placed 2 pixels below wherever the scaled icon actually ends, so taller
            // icons push the label down.
            val bottomY = drawPointIcon(graphics, RegionIconRef(RegionIconKind.PREDEFINED, point.iconId), x, y - 14)
            drawPointLabel(graphics, label, x, bottomY + 2)
        }
    }

    /**
     * Width and height are widened to Long before multiplying, so very zoomed-in regions cannot
     * overflow Int when used as the sort key.
     */
    internal fun projectedArea(screen: Screen, state: MapScreenState, region: Region): Long {
        val width = abs(state.worldToScreenX(screen, region.bounds.maxX) - state.worldToScreenX(screen, region.bounds.minX)).toLong()
        val height = abs(state.worldToScreenY(screen, region.bounds.maxZ) - state.worldToScreenY(screen, region.bounds.minZ)).toLong()
        return width * height
    }

    private fun drawPointLabel(graphics: GuiGraphics, label: String, centerX: Int, topY: Int) {
        val font = Minecraft.getInstance().font
        val textWidth = font.width(label)
        // The box is 4 pixels taller than a text line and the text is inset 2 pixels from its top.
        graphics.fill(centerX - textWidth / 2 - 3, topY, centerX + textWidth / 2 + 3, topY + font.lineHeight + 4, 0x99000000.toInt())
        graphics.drawString(font, label, centerX - textWidth / 2, topY + 2, 0xFFFFFFFF.toInt(), false)
    }

    private fun drawPointIcon(graphics: GuiGraphics, ref: RegionIconRef, centerX: Int, topY: Int): Int {
        val icon = ClientIconCache.icon(ref)
        // Scales the icon up to about 12 pixels with whole-number pixel sizes. An 8×8 icon gets
        // size 1, 4×4 gets 3 (12 pixels) and 16×16 gets 1 because 12/16 rounds down to 0.
        val pixelSize = max(1, 12 / max(icon.width, icon.height))
        drawIconPixels(graphics, icon, centerX - icon.width * pixelSize / 2, topY, pixelSize)
        // Returns the y just below the drawn icon so the caller can stack the label under it.
        return topY + icon.height * pixelSize
    }

    private fun drawIcon(graphics: GuiGraphics, ref: RegionIconRef, x: Int, y: Int) {
        val icon = ClientIconCache.icon(ref)
        drawIconPixels(graphics, icon, x, y, max(1, 12 / max(icon.width, icon.height)))
    }

    private fun drawIconPixels(graphics: GuiGraphics, icon: PixelIcon, x: Int, y: Int, pixelSize: Int) {
        for (py in 0 until icon.height) {
            for (px in 0 until icon.width) {
                // Pixels are stored row-major, width per row; pixels with a zero alpha byte are
                // not filled at all.
                val color = icon.pixels[py * icon.width + px]
                if ((color ushr 24) != 0) {
                    graphics.fill(x + px * pixelSize, y + py * pixelSize, x + (px + 1) * pixelSize, y + (py + 1) * pixelSize, color)
                }
            }
        }
    }

    /**
     * Screen edges are converted to block coordinates and sorted with min/max, so the test holds
     * whichever way the mapping runs. A 32-block margin keeps regions just off screen.
     */
    private fun intersectsScreenWorldBounds(screen: Screen, state: MapScreenState, region: Region): Boolean {
        val minWorldX = min(state.screenToBlockX(0.0, screen), state.screenToBlockX(screen.width.toDouble(), screen))
        val maxWorldX = max(state.screenToBlockX(0.0, screen), state.screenToBlockX(screen.width.toDouble(), screen))
        val minWorldZ = min(state.screenToBlockZ(0.0, screen), state.screenToBlockZ(screen.height.toDouble(), screen))
        val maxWorldZ = max(state.screenToBlockZ(0.0, screen), state.screenToBlockZ(screen.height.toDouble(), screen))
        return region.bounds.maxX >= minWorldX - 32 &&
            region.bounds.minX <= maxWorldX + 32 &&
            region.bounds.maxZ >= minWorldZ - 32 &&
            region.bounds.minZ <= maxWorldZ + 32
    }

    /**
     * Projects block vertices to screen and drops a vertex when it lands within half a pixel of
     * the previous one, on both axes. A last point that matches the first is also dropped, since
     * the loop closes itself.
     */
    private fun screenPolygon(
        screen: Screen,
        state: MapScreenState,
        vertices: List<BlockPoint>
    ): List<ScreenPoint> {
        val points = ArrayList<ScreenPoint>(vertices.size)
        for (vertex in vertices) {
            val point = ScreenPoint(
                state.worldToScreenX(screen, vertex.x.toDouble()).toDouble(),
                state.worldToScreenY(screen, vertex.z.toDouble()).toDouble()
            )
            val last = points.lastOrNull()
            if (last == null || !last.near(point)) {
                points += point
            }
        }
        if (points.size > 1 && points.first().near(points.last())) {
            points.removeAt(points.lastIndex)
        }
        return simplifyScreenPolygon(points)
    }

    /**
     * Same projection and de-duplication as screenPolygon, for the fractional clipped points
     * produced by the rectangle clipper.
     */
    private fun worldScreenPolygon(
        screen: Screen,
        state: MapScreenState,
        vertices: List<WorldPoint>
    ): List<ScreenPoint> {
        val points = ArrayList<ScreenPoint>(vertices.size)
        for (vertex in vertices) {
            val point = ScreenPoint(
                state.worldToScreenX(screen, vertex.x).toDouble(),
                state.worldToScreenY(screen, vertex.z).toDouble()
            )
            val last = points.lastOrNull()
            if (last == null || !last.near(point)) {
                points += point
            }
        }
        if (points.size > 1 && points.first().near(points.last())) {
            points.removeAt(points.lastIndex)
        }
        return simplifyScreenPolygon(points)
    }

    /**
     * Repeatedly removes the vertex lying closest to the straight line through its two neighbours,
     * as long as that distance is at most 0.35 pixels. It never goes below three vertices. Each
     * pass rescans every vertex, so cost grows with the square of the vertex count.
     */
    private fun simplifyScreenPolygon(source: List<ScreenPoint>): List<ScreenPoint> {
        if (source.size <= 3) return source
        val points = source.toMutableList()
        while (points.size > 3) {
            var removeIndex = -1
            var removeDistance = Double.POSITIVE_INFINITY
            for (index in points.indices) {
                val previous = points[(index - 1 + points.size) % points.size]
                val point = points[index]
                val next = points[(index + 1) % points.size]
                val length = hypot(next.x - previous.x, next.y - previous.y)
                // When the neighbours coincide there is no line to measure against, so the vertex
                // counts as distance 0 and is removed first.
                val distance = if (length < 0.001) {
                    0.0
                } else {
                    // The cross product of neighbour-to-neighbour and neighbour-to-point, divided
                    // by the neighbour span, is the perpendicular distance of the point from that
                    // line.
                    abs(cross(previous, next, point)) / length
                }
                if (distance < removeDistance) {
                    removeDistance = distance
                    removeIndex = index
                }
            }
            if (removeDistance > 0.35 || removeIndex < 0) break
            points.removeAt(removeIndex)
        }
        return points
    }

    /**
     * Moves each point toward the vertex average by inset, measured on the larger axis component.
     * With centre (0,0) and inset 1, (10,0) becomes (9,0) and (10,10) becomes (9,9). A point
     * already at the centre stays put.
     */
    private fun insetPolygon(points: List<ScreenPoint>, inset: Double): List<ScreenPoint> {
        if (points.isEmpty()) return emptyList()
        val centerX = points.sumOf { it.x } / points.size
        val centerY = points.sumOf { it.y } / points.size
        return points.map { point ->
            val dx = centerX - point.x
            val dy = centerY - point.y
            val length = max(abs(dx), abs(dy))
            if (length <= 0.0) {
                point
            } else {
                ScreenPoint(point.x + dx * inset / length, point.y + dy * inset / length)
            }
        }
    }

    // Ear clipping; falls back to a triangle fan when no ear can be found.
    private fun triangulate(points: List<ScreenPoint>): List<ScreenPoint> {
        // Output is a flat list with three consecutive points per triangle; a triangle input is
        // returned as is.
        if (points.size < 3) return emptyList()
        if (points.size == 3) return points
        val indices = points.indices.toMutableList()
        val triangles = ArrayList<ScreenPoint>((points.size - 2) * 3)
        // The winding is read from the signed area so the convexity test works for either vertex
        // order.
        val clockwise = signedArea(points) < 0.0
        var guard = 0
        // The guard bounds the outer loop at n² passes. Each successful pass removes one vertex,
        // so the guard only matters if ears keep failing.
        while (indices.size > 3 && guard++ < points.size * points.size) {
            var clipped = false
            for (cursor in indices.indices) {
                val previousIndex = indices[(cursor - 1 + indices.size) % indices.size]
                val currentIndex = indices[cursor]
                val nextIndex = indices[(cursor + 1) % indices.size]
                val previous = points[previousIndex]
                val current = points[currentIndex]
                val next = points[nextIndex]
                // Reflex and near-collinear corners are never ears.
                if (!isConvex(previous, current, next, clockwise)) continue
                // A convex corner is an ear only if no other remaining vertex lies inside or on
                // its triangle.
                val hasPointInside = indices.any { index ->
                    index != previousIndex &&
                        index != currentIndex &&
                        index != nextIndex &&
                        pointInTriangle(points[index], previous, current, next)
                }
                if (hasPointInside) continue
                triangles += previous
                triangles += current
                triangles += next
                indices.removeAt(cursor)
                clipped = true
                break
            }
            // No ear this pass means the loop stops. Triangles clipped so far are kept, and the
            // fan below is used only if none were produced at all.
            if (!clipped) break
        }
        if (indices.size == 3) {
            triangles += points[indices[0]]
            triangles += points[indices[1]]
            triangles += points[indices[2]]
        }
        return if (triangles.isNotEmpty()) triangles else triangleFan(points)
    }

    /**
     * Fans from the first point: vertices 0,1,2 then 0,2,3 and so on, giving n−2 triangles for n
     * points.
     */
    private fun triangleFan(points: List<ScreenPoint>): List<ScreenPoint> {
        val triangles = ArrayList<ScreenPoint>((points.size - 2) * 3)
        val origin = points[0]
        for (index in 1 until points.lastIndex) {
            triangles += origin
            triangles += points[index]
            triangles += points[index + 1]
        }
        return triangles
    }

    /**
     * Shoelace formula. The sign tells the winding and the size is the enclosed area.
     */
    private fun signedArea(points: List<ScreenPoint>): Double {
        var area = 0.0
        for (index in points.indices) {
            val a = points[index]
            val b = points[(index + 1) % points.size]
            area += a.x * b.y - b.x * a.y
        }
        return area / 2.0
    }

    private fun isConvex(a: ScreenPoint, b: ScreenPoint, c: ScreenPoint, clockwise: Boolean): Boolean {
        val cross = cross(a, b, c)
        // The 0.0001 tolerance makes nearly straight corners count as non-convex, so they are not
        // clipped as zero-area ears.
        return if (clockwise) cross < -0.0001 else cross > 0.0001
    }

    private fun pointInTriangle(point: ScreenPoint, a: ScreenPoint, b: ScreenPoint, c: ScreenPoint): Boolean {
        val ab = cross(point, a, b)
        val bc = cross(point, b, c)
        val ca = cross(point, c, a)
        // Accepts the point if all three edge tests share a sign, whichever way the triangle
        // winds. Zeros count, so points on an edge or corner are inside.
        return (ab >= 0.0 && bc >= 0.0 && ca >= 0.0) || (ab <= 0.0 && bc <= 0.0 && ca <= 0.0)
    }

    private fun cross(a: ScreenPoint, b: ScreenPoint, c: ScreenPoint): Double {
        // Z component of (b−a) × (c−a). Its sign tells which way the path a→b→c turns, and its
        // size is twice the triangle's area.
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)
    }

    /**
     * Rows of chunks are processed in ascending z. Each row is split into runs of consecutive x,
     * and every run either extends the rectangle from the row above with the exact same x span or
     * starts a new one. Chunks x 0..2 at z 5 and 6 become one rectangle. A row with only x 0..1 at
     * z 7 starts another.
     */
    private fun visibleChunkRectangles(keys: Set<ChunkKey>): List<ChunkRectangle> {
        val rectangles = ArrayList<ChunkRectangle>()
        val activeByXSpan = HashMap<Long, ChunkRectangle>()
        val rows = keys.groupBy { it.z }.toSortedMap()
        for ((z, rowKeys) in rows) {
            val ordered = rowKeys.sortedBy { it.x }
            if (ordered.isEmpty()) continue

            var start = ordered.first().x
            var end = start
            var rowKeysInRange = mutableListOf<ChunkKey>()
            // Closes the current run and hands it to the merger. It captures start, end and the
            // key list from the loop below, so it must run before they are reset for a new run.
            fun finishRange() {
                if (rowKeysInRange.isEmpty()) return
                mergeChunkRange(rectangles, activeByXSpan, z, start, end, rowKeysInRange)
                rowKeysInRange = mutableListOf()
            }

            for (key in ordered) {
                if (rowKeysInRange.isEmpty()) {
                    start = key.x
                    end = key.x
                    rowKeysInRange += key
                    continue
                }

                // Keys are sorted by x, so a gap of more than one chunk ends the run. A fresh run
                // begins at the current key.
                if (key.x == end + 1) {
                    end = key.x
                    rowKeysInRange += key
                } else {
                    finishRange()
                    start = key.x
                    end = key.x
                    rowKeysInRange += key
                }
            }

            finishRange()
        }
        return rectangles
    }

    /**
     * Same run-splitting as visibleChunkRectangles but without vertical merging, giving one range
     * per run per row.
     */
    private fun visibleChunkRanges(keys: Set<ChunkKey>): List<ChunkRange> {
        val ranges = ArrayList<ChunkRange>()
        val rows = keys.groupBy { it.z }.toSortedMap()
        for ((z, rowKeys) in rows) {
            val ordered = rowKeys.sortedBy { it.x }
            if (ordered.isEmpty()) continue

            var start = ordered.first().x
            var end = start
            var rangeKeys = mutableListOf<ChunkKey>()
            fun finishRange() {
                if (rangeKeys.isEmpty()) return
                ranges += ChunkRange(z, start, end, rangeKeys.toList())
                rangeKeys = mutableListOf()
            }

            for (key in ordered) {
                if (rangeKeys.isEmpty()) {
                    start = key.x
                    end = key.x
                    rangeKeys += key
                    continue
                }

                if (key.x == end + 1) {
                    end = key.x
                    rangeKeys += key
                } else {
                    finishRange()
                    start = key.x
                    end = key.x
                    rangeKeys += key
                }
            }

            finishRange()
        }
        return ranges
    }

    private data class WorldPoint(val x: Double, val z: Double)

    // Extends the rectangle from the previous row with the same x span, otherwise starts a new one.
    private fun mergeChunkRange(
        rectangles: MutableList<ChunkRectangle>,
        activeByXSpan: MutableMap<Long, ChunkRectangle>,
        z: Int,
        startX: Int,
        endX: Int,
        keys: List<ChunkKey>
    ) {
        /**
         * Packs startX into the high 32 bits and endX into the low 32. Masking endX stops a
         * negative value's sign bits from overwriting startX: startX 1, endX −1 gives
         * 0x00000001_FFFFFFFF.
         */
        val spanKey = (startX.toLong() shl 32) xor (endX.toLong() and 0xFFFFFFFFL)
        val existing = activeByXSpan[spanKey]
        /**
         * A rectangle is extended only if it ended on the row directly above. After a gap row a
         * new rectangle replaces the map entry for that span.
         */
        if (existing != null && existing.endZ == z - 1) {
            existing.endZ = z
            existing.keys.addAll(keys)
            return
        }

        val created = ChunkRectangle(
            startZ = z,
            endZ = z,
            startX = startX,
            endX = endX,
            keys = keys.toMutableList()
        )
        rectangles += created
        activeByXSpan[spanKey] = created
    }

    private data class ChunkRectangle(
        val startZ: Int,
        var endZ: Int,
        val startX: Int,
        val endX: Int,
        val keys: MutableList<ChunkKey>
    ) {
        /**
         * Converts inclusive chunk indices to block coordinates with an exclusive far edge: chunks
         * 2..3 give blocks 32.0 to 64.0.
         */
        fun rect(): WorldRect =
            WorldRect(startX * 16.0, startZ * 16.0, (endX + 1) * 16.0, (endZ + 1) * 16.0)
    }

    private data class ChunkRange(
        val z: Int,
        val startX: Int,
        val endX: Int,
        val keys: List<ChunkKey>
    ) {
        fun rect(): WorldRect =
            WorldRect(startX * 16.0, z * 16.0, (endX + 1) * 16.0, (z + 1) * 16.0)
    }

    /**
     * top and bottom are block z values, not screen y.
     */
    private data class WorldRect(val left: Double, val top: Double, val right: Double, val bottom: Double)

    /**
     * Sutherland–Hodgman clipping against the four rectangle edges in turn. Points exactly on an
     * edge count as inside. The result may be empty.
     */
    private fun clipWorldPolygonToRect(points: List<WorldPoint>, rect: WorldRect): List<WorldPoint> {
        var clipped = points
        clipped = clipWorldPolygon(clipped, { it.x >= rect.left }, { a, b -> intersectVertical(a, b, rect.left) })
        clipped = clipWorldPolygon(clipped, { it.x <= rect.right }, { a, b -> intersectVertical(a, b, rect.right) })
        clipped = clipWorldPolygon(clipped, { it.z >= rect.top }, { a, b -> intersectHorizontal(a, b, rect.top) })
        clipped = clipWorldPolygon(clipped, { it.z <= rect.bottom }, { a, b -> intersectHorizontal(a, b, rect.bottom) })
        return clipped
    }

    private fun clipWorldPolygon(
        points: List<WorldPoint>,
        inside: (WorldPoint) -> Boolean,
        intersection: (WorldPoint, WorldPoint) -> WorldPoint
    ): List<WorldPoint> {
        if (points.isEmpty()) return emptyList()

        // Starting from the last point makes the first iteration handle the closing edge from last
        // to first.
        val output = ArrayList<WorldPoint>(points.size + 2)
        var previous = points.last()
        var previousInside = inside(previous)
        for (current in points) {
            val currentInside = inside(current)
            when {
                // Entering the kept side adds the crossing point, then the current point. Staying
                // inside adds only the current point. Leaving adds only the crossing. Staying
                // outside adds nothing.
                currentInside && !previousInside -> {
                    output += intersection(previous, current)
                    output += current
                }
                currentInside -> output += current
                previousInside -> output += intersection(previous, current)
            }
            previous = current
            previousInside = currentInside
        }
        return output
    }

    private fun intersectVertical(a: WorldPoint, b: WorldPoint, x: Double): WorldPoint {
        val dx = b.x - a.x
        // An edge with almost no x extent cannot be intersected with a vertical line, so the
        // boundary x is paired with the start point's z.
        return if (abs(dx) < 1.0e-9) {
            WorldPoint(x, a.z)
        } else {
            WorldPoint(x, a.z + (x - a.x) / dx * (b.z - a.z))
        }
    }

    private fun intersectHorizontal(a: WorldPoint, b: WorldPoint, z: Double): WorldPoint {
        val dz = b.z - a.z
        return if (abs(dz) < 1.0e-9) {
            WorldPoint(a.x, z)
        } else {
            // Linear interpolation along the edge at the fraction where it reaches the boundary z.
            WorldPoint(a.x + (z - a.z) / dz * (b.x - a.x), z)
        }
    }

    private fun drawPixelLineLoop(
        screen: Screen,
        graphics: GuiGraphics,
        state: MapScreenState,
        dimension: String,
        points: List<ScreenPoint>,
        color: Int,
        detailedFog: Boolean
    ) {
        // One drawn set is shared by every edge of the loop, so corner pixels where edges meet are
        // filled once and translucent strokes do not darken at joints.
        val drawn = HashSet<Long>(screen.width + screen.height)
        // The winding decides which side of each edge gets the extra stroke pixel.
        val positiveArea = signedArea(points) > 0.0
        for (index in points.indices) {
            val a = points[index]
            val b = points[(index + 1) % points.size]
            val strokeOffset = outwardPixelOffset(a, b, positiveArea)
            // Edges entirely off screen are skipped. The rest are cut to the screen and rounded to
            // whole pixels.
            val clipped = clipLineToScreen(screen, a, b) ?: continue
            drawPixelLine(screen, graphics, state, dimension, clipped, color, drawn, strokeOffset, detailedFog)
        }
    }

    private fun drawPixelLine(
        screen: Screen,
        graphics: GuiGraphics,
        state: MapScreenState,
        dimension: String,
        line: ScreenLine,
        color: Int,
        drawn: MutableSet<Long>,
        strokeOffset: PixelOffset,
        detailedFog: Boolean
    ) {
        // Integer Bresenham line walk from start to end, both inclusive, stepping x, y or both
        // depending on the accumulated error.
        var x = line.x1
        var y = line.y1
        val dx = abs(line.x2 - line.x1)
        val dy = abs(line.y2 - line.y1)
        val sx = if (line.x1 < line.x2) 1 else -1
        val sy = if (line.y1 < line.y2) 1 else -1
        var error = dx - dy

        while (true) {
            // In detailed-fog mode each pixel is drawn only if the chunk under its centre is
            // explored, so borders break off where fog covers the region.
            if (!detailedFog || isScreenPixelExplored(screen, state, dimension, x, y)) {
                drawStrokePixel(screen, graphics, x, y, color, drawn, strokeOffset)
            }
            if (x == line.x2 && y == line.y2) break
            val doubledError = error * 2
            if (doubledError > -dy) {
                error -= dy
                x += sx
            }
            if (doubledError < dx) {
                error += dx
                y += sy
            }
        }
    }

    private fun drawStrokePixel(
        screen: Screen,
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        color: Int,
        drawn: MutableSet<Long>,
        strokeOffset: PixelOffset
    ) {
        // Draws a 1×1, 2×1, 1×2 or 2×2 block covering the pixel and its offset neighbour. Offset
        // (1,−1) fills dx 0..1 and dy −1..0, four pixels.
        for (dx in min(0, strokeOffset.x)..max(0, strokeOffset.x)) {
            for (dy in min(0, strokeOffset.y)..max(0, strokeOffset.y)) {
                drawPixel(screen, graphics, x + dx, y + dy, color, drawn)
            }
        }
    }

    private fun drawPixel(screen: Screen, graphics: GuiGraphics, x: Int, y: Int, color: Int, drawn: MutableSet<Long>) {
        // Pixels outside the screen are ignored. The rest are deduplicated by packing x and y into
        // one Long key, the same way as the chunk span key.
        if (x !in 0 until screen.width || y !in 0 until screen.height) return
        val key = (x.toLong() shl 32) xor (y.toLong() and 0xFFFFFFFFL)
        if (drawn.add(key)) {
            graphics.fill(x, y, x + 1, y + 1, color)
        }
    }

    /**
     * Takes the perpendicular to the edge, whose side depends on winding, and turns it into a unit
     * pixel step. If one component is more than twice the other only that axis is used; otherwise
     * both are. For edge (0,0)→(10,0) with positive area the perpendicular is (0,−10), giving
     * offset (0,−1).
     */
    private fun outwardPixelOffset(a: ScreenPoint, b: ScreenPoint, positiveArea: Boolean): PixelOffset {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val ux = if (positiveArea) dy else -dy
        val uy = if (positiveArea) -dx else dx
        val absX = abs(ux)
        val absY = abs(uy)
        val offsetX = when {
            absX > absY * 2.0 -> pixelSign(ux)
            absY > absX * 2.0 -> 0
            else -> pixelSign(ux)
        }
        val offsetY = when {
            absY > absX * 2.0 -> pixelSign(uy)
            absX > absY * 2.0 -> 0
            else -> pixelSign(uy)
        }
        return PixelOffset(offsetX, offsetY)
    }

    private fun pixelSign(value: Double): Int {
        return when {
            value > 0.0 -> 1
            value < 0.0 -> -1
            else -> 0
        }
    }

    private fun isScreenPixelExplored(screen: Screen, state: MapScreenState, dimension: String, x: Int, y: Int): Boolean {
        if (x !in 0 until screen.width || y !in 0 until screen.height) return false
        // Samples the block under the pixel's centre (+0.5), then floor-divides by 16 to get its
        // chunk.
        val blockX = state.screenToBlockX(x + 0.5, screen)
        val blockZ = state.screenToBlockZ(y + 0.5, screen)
        return XaeroFogVisibility.isExplored(
            dimension = dimension,
            chunkX = BlockPoint.floorDiv16(blockX),
            chunkZ = BlockPoint.floorDiv16(blockZ)
        )
    }

    // Cohen-Sutherland clipping against the visible screen area.
    private fun clipLineToScreen(screen: Screen, start: ScreenPoint, end: ScreenPoint): ScreenLine? {
        // The clip box is inclusive of the last column and row, so clipped endpoints always round
        // to valid pixels.
        val minX = 0.0
        val minY = 0.0
        val maxX = (screen.width - 1).toDouble()
        val maxY = (screen.height - 1).toDouble()
        var x1 = start.x
        var y1 = start.y
        var x2 = end.x
        var y2 = end.y
        var code1 = outCode(x1, y1, minX, minY, maxX, maxY)
        var code2 = outCode(x2, y2, minX, minY, maxX, maxY)

        while (true) {
            // Both endpoints inside means accept as is. A shared outside bit means both lie past
            // the same edge and the line is rejected.
            if ((code1 or code2) == 0) break
            if ((code1 and code2) != 0) return null

            val outside = if (code1 != 0) code1 else code2
            val x: Double
            val y: Double
            when {
                (outside and OUT_TOP) != 0 -> {
                    // The divisor guards return null instead of dividing by zero when the line
                    // runs parallel to the edge it is being cut against.
                    if (y2 == y1) return null
                    x = x1 + (x2 - x1) * (minY - y1) / (y2 - y1)
                    y = minY
                }
                (outside and OUT_BOTTOM) != 0 -> {
                    if (y2 == y1) return null
                    x = x1 + (x2 - x1) * (maxY - y1) / (y2 - y1)
                    y = maxY
                }
                (outside and OUT_RIGHT) != 0 -> {
                    if (x2 == x1) return null
                    y = y1 + (y2 - y1) * (maxX - x1) / (x2 - x1)
                    x = maxX
                }
                else -> {
                    if (x2 == x1) return null
                    y = y1 + (y2 - y1) * (minX - x1) / (x2 - x1)
                    x = minX
                }
            }

            // Only the endpoint that was outside is moved to the crossing, and its code is
            // recomputed before the next pass.
            if (outside == code1) {
                x1 = x
                y1 = y
                code1 = outCode(x1, y1, minX, minY, maxX, maxY)
            } else {
                x2 = x
                y2 = y
                code2 = outCode(x2, y2, minX, minY, maxX, maxY)
            }
        }

        // Coordinates are rounded to the nearest pixel for the integer line walk.
        return ScreenLine(x1.roundToInt(), y1.roundToInt(), x2.roundToInt(), y2.roundToInt())
    }

    private fun outCode(
        x: Double,
        y: Double,
        minX: Double,
        minY: Double,
        maxX: Double,
        maxY: Double
    ): Int {
        // Left and right are exclusive of each other, as are top and bottom, so a code has at most
        // one horizontal and one vertical bit.
        var code = 0
        when {
            x < minX -> code = code or OUT_LEFT
            x > maxX -> code = code or OUT_RIGHT
        }
        when {
            y < minY -> code = code or OUT_TOP
            y > maxY -> code = code or OUT_BOTTOM
        }
        return code
    }

    private fun withAlpha(argb: Int, alpha: Int): Int {
        // Keeps the RGB bytes and replaces the alpha byte after clamping to 0..255: 0x80FF0000
        // with alpha 64 gives 0x40FF0000.
        return (argb and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)
    }

    private data class ScreenLine(val x1: Int, val y1: Int, val x2: Int, val y2: Int)
    private data class PixelOffset(val x: Int, val y: Int)
    /**
     * Holds block-space triangles with the updatedAt and vertex count used to check that the entry
     * still matches its region.
     */
    private data class CachedTriangulation(val updatedAt: Long, val vertexCount: Int, val triangles: List<WorldPoint>)
    private data class ColoredTriangles(val points: List<ScreenPoint>, val color: Int)

    private data class ScreenPoint(val x: Double, val y: Double) {
        /**
         * Points closer than half a pixel on both axes count as one pixel; used to drop duplicate
         * projected vertices.
         */
        fun near(other: ScreenPoint): Boolean = abs(x - other.x) < 0.5 && abs(y - other.y) < 0.5
    }

    /**
     * Collects coloured triangle lists during the fill pass and submits them all as one TRIANGLES
     * draw. Entries are emitted in the order they were added, so later regions blend over earlier
     * ones.
     */
    private class TriangleBatch {
        private val entries = ArrayList<ColoredTriangles>()

        fun add(points: List<ScreenPoint>, color: Int) {
            if (points.isNotEmpty()) entries += ColoredTriangles(points, color)
        }

        fun draw(graphics: GuiGraphics) {
            if (entries.isEmpty()) return
            // Blending is enabled and depth testing disabled so translucent fills layer over the
            // map. Depth testing is turned back on and blending off after the draw.
            RenderSystem.enableBlend()
            RenderSystem.defaultBlendFunc()
            RenderSystem.disableDepthTest()
            RenderSystem.setShader { GameRenderer.getPositionColorShader() }
            // Vertices go through the current pose matrix, so fills follow any transform already
            // applied to the GUI graphics.
            val matrix = graphics.pose().last().pose()
            val buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR)
            for (entry in entries) {
                for (point in entry.points) {
                    buffer.addVertex(matrix, point.x.toFloat(), point.y.toFloat(), 0f).setColor(entry.color)
                }
            }
            BufferUploader.drawWithShader(buffer.buildOrThrow())
            RenderSystem.enableDepthTest()
            RenderSystem.disableBlend()
        }
    }

    /**
     * Distinct bits so Cohen–Sutherland codes can be combined with or and tested with and.
     */
    private const val OUT_LEFT = 1
    private const val OUT_RIGHT = 2
    private const val OUT_TOP = 4
    private const val OUT_BOTTOM = 8
}
