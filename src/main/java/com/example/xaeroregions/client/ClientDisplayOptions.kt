/*
 * An immutable copy of the client display preferences, built by ClientDisplaySettings.snapshot().
 */
package com.example.xaeroregions.client

data class ClientDisplayOptions(
    val showRegionNames: Boolean,
    val showRegionIcons: Boolean,
    val declutterMarkers: Boolean,
    val maxRenderDistanceBlocks: Int,
    val minRegionMarkerSizePixels: Int
)
