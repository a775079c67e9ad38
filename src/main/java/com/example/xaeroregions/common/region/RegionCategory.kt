/*
 * Lists preset categories and trims category text, mapping blank or null to null.
 */
package com.example.xaeroregions.common.region

object RegionCategory {
    val PREDEFINED: List<String> = listOf("Town", "Dungeon", "Resource", "Farm")

    fun normalize(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }
}
