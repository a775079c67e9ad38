/*
 * Holds two flags: creating regions and managing all regions.
 */
package com.example.xaeroregions.server

data class RegionPermissionGrant(
    val canCreateRegions: Boolean,
    val canManageAllRegions: Boolean
)
