package com.example.xaeroregions.common.region

/**
 * Per-chunk 0..1 alpha for newly visible fog. Chunks stay at alpha 0 while not visible;
 * once visible, a fixed fade timer controls the alpha. Becoming invisible resets the timer.
 */
class FadeTracker(private val durationMs: Long = 1500L) {
    private val firstVisibleAt = HashMap<ChunkKey, Long>()

    fun alpha(key: ChunkKey, visible: Boolean, nowMs: Long): Float {
        if (!visible) {
            firstVisibleAt.remove(key)
            return 0f
        }
        // The first visible call starts the timer. With the default 1500 ms, a call 750 ms later
        // gives alpha 0.5.
        val first = firstVisibleAt.getOrPut(key) { nowMs }
        // A non-positive duration means no fade and avoids dividing by zero.
        return if (durationMs <= 0L) 1f else ((nowMs - first).toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
    }

    fun clear() {
        firstVisibleAt.clear()
    }
}
