package com.example.xaeroregions.common.region

import java.util.UUID

enum class RegionIconKind {
    PREDEFINED,
    CUSTOM,
}

/**
 * A predefined icon is named by its id; a custom icon's id is the UUID of the uploaded PNG.
 */
data class RegionIconRef(val kind: RegionIconKind, val id: String) {
    /**
     * The UUID of a custom icon, or null for predefined icons and ids that are not UUIDs.
     */
    fun customIdOrNull(): UUID? =
        if (kind == RegionIconKind.CUSTOM) runCatching { UUID.fromString(id) }.getOrNull() else null

    companion object {
        val DEFAULT = RegionIconRef(RegionIconKind.PREDEFINED, "pin")
    }
}
