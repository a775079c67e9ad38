/*
 * Builds the region to store for an upsert: creation time and creator are set from now and actor
 * on first insert and otherwise copied from the existing region, so incoming values for them are
 * ignored, then withServerMetadata applies the update.
 */
package com.example.xaeroregions.server

import com.example.xaeroregions.common.region.Region
import java.util.UUID

object RegionMutationSecurity {
    fun prepareUpsert(incoming: Region, existing: Region?, actor: UUID, now: Long): Region {
        val ownershipSafe = if (existing == null) {
            incoming.copy(createdAt = now, createdBy = actor)
        } else {
            incoming.copy(createdAt = existing.createdAt, createdBy = existing.createdBy)
        }
        return ownershipSafe.withServerMetadata(actor = actor, now = now)
    }
}
