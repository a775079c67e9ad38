package com.example.xaeroregions.common.region

import java.util.Locale
import java.util.UUID

/**
 * WAIT_ENTER points disappear when their owner enters the point's chunk; WAIT_COMMAND points stay
 * until an operator deletes them.
 */
enum class RegionPointMode(val id: String) {
    WAIT_ENTER("waitenter"),
    WAIT_COMMAND("waitcommand");

    companion object {
        val SUGGESTIONS: List<String> = entries.map { it.id }

        fun parse(value: String): RegionPointMode? {
            val token = value.trim().lowercase(Locale.ROOT)
            return entries.firstOrNull { it.id == token }
        }
    }
}

/**
 * A per-player point marker placed by an operator.
 */
data class RegionPointMarker(
    val id: UUID,
    val owner: UUID,
    val ownerName: String,
    val dimension: String,
    val x: Int,
    val y: Int,
    val z: Int,
    val mode: RegionPointMode,
    val iconId: String,
    val label: String,
    val createdAt: Long,
    val createdBy: UUID?,
) {
    /**
     * Fits the text fields to the limits the codec writes with and replaces an unknown icon with
     * the default point icon.
     */
    fun sanitized(): RegionPointMarker = copy(
        ownerName = ownerName.take(MAX_OWNER_NAME_LENGTH),
        dimension = dimension.take(MAX_DIMENSION_LENGTH),
        iconId = PredefinedPointIcons.normalize(iconId) ?: PredefinedPointIcons.DEFAULT,
        label = label.trim().take(MAX_LABEL_LENGTH),
    )

    fun displayLabel(): String = label.ifBlank { "Point" }

    fun chunkX(): Int = BlockPoint.floorDiv16(x)
    fun chunkZ(): Int = BlockPoint.floorDiv16(z)

    companion object {
        const val MAX_OWNER_NAME_LENGTH = 32
        const val MAX_DIMENSION_LENGTH = 256
        const val MAX_LABEL_LENGTH = 80
    }
}
