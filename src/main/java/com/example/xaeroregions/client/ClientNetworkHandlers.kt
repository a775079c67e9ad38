/*
 * Applies server payloads to the client's region, point and icon stores, and asks the server for
 * custom icon images that are not yet cached. A full sync replaces both stores completely and then
 * requests each missing custom icon it lists. A region upsert requests only that region's icon,
 * while point payloads never trigger a request. Arriving icon data goes straight into the icon
 * cache, which is the same cache that every request check consults.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.network.DeletePointPayload
import com.example.xaeroregions.network.DeleteRegionPayload
import com.example.xaeroregions.network.FullSyncPayload
import com.example.xaeroregions.network.IconDataPayload
import com.example.xaeroregions.network.PermissionPayload
import com.example.xaeroregions.network.RegionNetwork
import com.example.xaeroregions.network.UpsertPointPayload
import com.example.xaeroregions.network.UpsertRegionPayload
import java.util.UUID

object ClientNetworkHandlers {
    fun handleFullSync(payload: FullSyncPayload) {
        ClientRegionStore.replaceAll(payload.regions)
        ClientPointStore.replaceAll(payload.points)
        // Only ids that the cache does not already hold are requested, so a resync does not fetch
        // icons again.
        payload.customIconIds.filterNot { ClientIconCache.hasCustom(it) }.forEach { RegionNetwork.sendIconRequest(it) }
    }

    fun handleUpsert(payload: UpsertRegionPayload) {
        ClientRegionStore.upsert(payload.region)
        // When customIdOrNull yields null, or the icon is already cached, the chain stops without
        // sending anything.
        payload.region.icon.customIdOrNull()?.takeIf { !ClientIconCache.hasCustom(it) }?.let { RegionNetwork.sendIconRequest(it) }
    }

    fun handleDelete(payload: DeleteRegionPayload) {
        ClientRegionStore.remove(payload.id)
    }

    fun handlePointUpsert(payload: UpsertPointPayload) {
        ClientPointStore.upsert(payload.point)
    }

    fun handlePointDelete(payload: DeletePointPayload) {
        ClientPointStore.remove(payload.id)
    }

    fun handlePermission(payload: PermissionPayload) {
        ClientRegionStore.setPermission(payload.canCreateRegions, payload.canManageAllRegions)
    }

    fun handleIconData(payload: IconDataPayload) {
        ClientIconCache.putCustom(payload.iconId, payload.bytes)
    }

    fun requestMissingIcon(iconId: UUID) {
        if (!ClientIconCache.hasCustom(iconId)) {
            RegionNetwork.sendIconRequest(iconId)
        }
    }
}
