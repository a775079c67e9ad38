/*
 * Orders chunk keys by x alone, so keys with equal x compare as equal.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.common.region.ChunkKey

internal class ChunkXComparator : Comparator<ChunkKey> {
    override fun compare(a: ChunkKey, b: ChunkKey): Int = compareValues(a.x, b.x)
}
