/*
 * Holds a permission level number and whether non-operators may create regions.
 */
package com.example.xaeroregions.server

data class RegionPermissionPolicy(
    val permissionLevel: Int,
    val allowNonOperatorRegionCreation: Boolean
)
