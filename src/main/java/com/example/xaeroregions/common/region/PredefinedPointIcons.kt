package com.example.xaeroregions.common.region

import java.util.Locale

object PredefinedPointIcons {
    const val DEFAULT = "point"

    val IDS: List<String> = listOf(
        DEFAULT, "pin", "town", "dungeon", "resource", "farm", "home", "mine",
        "cave", "portal", "danger", "shop", "castle", "tree", "water", "quest"
    )

    /**
     * Normalizes an icon id, also accepting a misspelled alias.
     * Unknown values return null.
     */
    fun normalize(input: String): String? {
        // Ignores surrounding whitespace and case, so " Town " gives "town". Locale.ROOT keeps the
        // lowercasing locale-independent.
        val token = input.trim().lowercase(Locale.ROOT)
        return when (token) {
            "daungeon" -> "dungeon"
            else -> token.takeIf { IDS.contains(it) }
        }
    }
}
