// Stand-in for Xaero's World Map (xaero.map): the live map session that the mod reads by
// reflection. Chunks around every position the local player stands on become explored; tiles
// answer per chunk, a tile chunk (4x4 chunks) has had terrain once all its chunks are explored,
// and no map region is ever saved to disk.
package xaero.map

import net.minecraft.client.Minecraft

class MapTile(private val explored: Boolean) {
    fun isLoaded(): Boolean = explored
    fun wasWrittenOnce(): Boolean = explored
}

class MapTileChunk(private val terrain: Boolean) {
    fun hasHadTerrain(): Boolean = terrain
    fun getLoadState(): Int = 2
}

class MapRegion {
    fun hasHadTerrain(): Boolean = false
    fun getLoadState(): Int = 0
    fun isMetaLoaded(): Boolean = false
}

class MapProcessor {
    private val explored = HashSet<Pair<Int, Int>>()

    fun explore(chunkX: Int, chunkZ: Int, radius: Int) {
        for (x in chunkX - radius..chunkX + radius) for (z in chunkZ - radius..chunkZ + radius) explored += x to z
    }

    fun isExplored(chunkX: Int, chunkZ: Int): Boolean = (chunkX to chunkZ) in explored

    fun getCurrentDimension(): String? = Minecraft.getInstance().level?.dimension()?.location()?.toString()
    fun getCurrentDimId(): String? = getCurrentDimension()
    fun getCurrentCaveLayer(): Int = 0

    fun getMapTile(caveLayer: Int, chunkX: Int, chunkZ: Int): MapTile? = if (isExplored(chunkX, chunkZ)) MapTile(true) else null

    fun getMapChunk(caveLayer: Int, tileChunkX: Int, tileChunkZ: Int): MapTileChunk =
        MapTileChunk((0 until 16).all { isExplored(tileChunkX * 4 + it % 4, tileChunkZ * 4 + it / 4) })

    fun regionExists(caveLayer: Int, regionX: Int, regionZ: Int): Boolean = false

    fun getLeafMapRegion(caveLayer: Int, regionX: Int, regionZ: Int, create: Boolean): MapRegion? = if (create) MapRegion() else null
}

class WorldMapSession(private val processor: MapProcessor) {
    fun getMapProcessor(): MapProcessor = processor

    companion object {
        /**
         * The session of the running game; null while the map mod is absent or no world is loaded.
         */
        var current: WorldMapSession? = null

        @JvmStatic
        fun getCurrentSession(): WorldMapSession? = current
    }
}
