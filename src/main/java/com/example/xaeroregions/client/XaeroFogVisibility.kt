/*
 * Decides whether a chunk has been explored on the world map mod's client map by calling that
 * mod's classes through reflection. isExplored checks a per-chunk cache first and otherwise calls
 * lookupExplored. That method gets the current session and map processor and rejects chunks
 * outside the current dimension. It then tries three checks in order: the live tile, the 4x4-chunk
 * map chunk, and the saved 32x32-chunk region. Reflected methods are kept in a concurrent map
 * keyed by owner class, name and parameter types, and visibility results in another. Any failure
 * counts as unexplored and logs one warning.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.XaeroRegionsMod
import com.example.xaeroregions.common.region.ChunkKey
import com.example.xaeroregions.common.region.ChunkVisibility
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

internal object XaeroFogVisibility : ChunkVisibility {
    /**
     * Data class equality compares the parameter list by value, so repeated lookups of the same
     * overload hit one cache entry.
     */
    private data class MethodKey(
        val owner: Class<*>,
        val name: String,
        val parameters: List<Class<*>>,
    )

    private data class VisibilityEntry(
        val explored: Boolean,
        val checkedAt: Long,
    )

    private const val NEGATIVE_CACHE_MS = 1_000L
    /**
     * Once this many keys are cached, new chunks are looked up each time without being stored,
     * while existing keys keep being refreshed; nothing here removes entries.
     */
    private const val MAX_CACHE_ENTRIES = 100_000
    private val visibilityCache = ConcurrentHashMap<ChunkKey, VisibilityEntry>()
    private val methodCache = ConcurrentHashMap<MethodKey, Method>()
    /**
     * The primitive int class is needed so getMethod matches int parameters rather than boxed
     * Integer ones.
     */
    private val INT: Class<*> = Int::class.javaPrimitiveType!!
    private val BOOLEAN: Class<*> = Boolean::class.javaPrimitiveType!!
    @Volatile
    private var loggedReflectionFailure = false

    override fun isExplored(dimension: String, chunkX: Int, chunkZ: Int): Boolean {
        val key = ChunkKey(dimension, chunkX, chunkZ)
        val now = System.currentTimeMillis()
        // Explored results are cached for good; unexplored ones are rechecked after a short delay.
        visibilityCache[key]?.let { cached ->
            if (cached.explored || now - cached.checkedAt < NEGATIVE_CACHE_MS) return cached.explored
        }

        // A failed lookup is stored as unexplored too, so it is retried only after the negative
        // cache delay.
        val explored = try {
            lookupExplored(dimension, chunkX, chunkZ)
        } catch (throwable: Throwable) {
            if (!loggedReflectionFailure) {
                loggedReflectionFailure = true
                XaeroRegionsMod.LOGGER.warn("Xaero map exploration lookup failed; region overlay will only use cached visible chunks.", throwable)
            }
            false
        }
        if (visibilityCache.containsKey(key) || visibilityCache.size < MAX_CACHE_ENTRIES) {
            visibilityCache[key] = VisibilityEntry(explored, now)
        }
        return explored
    }

    private fun lookupExplored(dimension: String, chunkX: Int, chunkZ: Int): Boolean {
        val session = Class.forName("xaero.map.WorldMapSession")
            .cachedMethod("getCurrentSession")
            .invoke(null) ?: return false
        val mapProcessor = session.invokeNoArgs("getMapProcessor") ?: return false
        // The client level's dimension is preferred; otherwise the processor's getCurrentDimension
        // is used, or getCurrentDimId when that is not a String.
        val currentDimension = ClientDimensionMatcher.currentLevelDimension()
            ?: ClientDimensionMatcher.normalize(
                (mapProcessor.invokeNoArgs("getCurrentDimension") as? String)
                    ?: mapProcessor.invokeNoArgs("getCurrentDimId") as? String,
            )
        if (!ClientDimensionMatcher.matches(dimension, currentDimension)) return false
        // A missing or non-Int cave layer means unexplored.
        val caveLayer = mapProcessor.invokeNoArgs("getCurrentCaveLayer") as? Int ?: return false

        // The checks short-circuit, so later ones run only when earlier ones return false.
        return liveTileExplored(mapProcessor, caveLayer, chunkX, chunkZ) ||
            loadedChunkExplored(mapProcessor, caveLayer, chunkX, chunkZ) ||
            savedRegionExplored(mapProcessor, caveLayer, chunkX, chunkZ)
    }

    private fun liveTileExplored(mapProcessor: Any, caveLayer: Int, chunkX: Int, chunkZ: Int): Boolean {
        val mapTile = mapProcessor.javaClass.cachedMethod("getMapTile", INT, INT, INT)
            .invoke(mapProcessor, caveLayer, chunkX, chunkZ) ?: return false
        val loaded = mapTile.invokeNoArgs("isLoaded") as? Boolean ?: false
        val writtenOnce = mapTile.invokeNoArgs("wasWrittenOnce") as? Boolean ?: false
        return writtenOnce || loaded
    }

    private fun loadedChunkExplored(mapProcessor: Any, caveLayer: Int, chunkX: Int, chunkZ: Int): Boolean {
        // Map tile chunks cover 4x4 game chunks.
        val mapTileChunk = mapProcessor.javaClass.cachedMethod("getMapChunk", INT, INT, INT)
            .invoke(mapProcessor, caveLayer, chunkX shr 2, chunkZ shr 2) ?: return false
        val hasTerrain = mapTileChunk.invokeNoArgs("hasHadTerrain") as? Boolean ?: false
        // A missing or non-numeric load state counts as 0, which fails the check below.
        val loadState = (mapTileChunk.invokeNoArgs("getLoadState") as? Number)?.toInt() ?: 0
        return hasTerrain && loadState >= 2
    }

    private fun savedRegionExplored(mapProcessor: Any, caveLayer: Int, chunkX: Int, chunkZ: Int): Boolean {
        // Map regions cover 32x32 game chunks.
        val regionX = chunkX shr 5
        val regionZ = chunkZ shr 5
        val exists = mapProcessor.javaClass.cachedMethod("regionExists", INT, INT, INT)
            .invoke(mapProcessor, caveLayer, regionX, regionZ) as? Boolean ?: false
        if (!exists) return false
        val region = mapProcessor.javaClass.cachedMethod(
            "getLeafMapRegion",
            INT,
            INT,
            INT,
            BOOLEAN,
        ).invoke(mapProcessor, caveLayer, regionX, regionZ, true) ?: return false
        val hasTerrain = region.invokeNoArgs("hasHadTerrain") as? Boolean ?: false
        val loadState = (region.invokeNoArgs("getLoadState") as? Number)?.toInt() ?: 0
        // runCatching keeps a missing isMetaLoaded method from failing the whole lookup and treats
        // it as false.
        val metaLoaded = runCatching { region.invokeNoArgs("isMetaLoaded") as? Boolean ?: false }.getOrDefault(false)
        return hasTerrain && (metaLoaded || loadState >= 2 || exists)
    }

    /**
     * Resolves by the receiver's runtime class, and getMethod finds only public methods; a missing
     * method throws, which isExplored catches.
     */
    private fun Any.invokeNoArgs(name: String): Any? = javaClass.cachedMethod(name).invoke(this)

    private fun Class<*>.cachedMethod(name: String, vararg parameters: Class<*>): Method =
        methodCache.computeIfAbsent(MethodKey(this, name, parameters.toList())) {
            getMethod(name, *parameters)
        }
}
