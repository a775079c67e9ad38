/*
 * Registers this mod's region, point, permission and icon packets under one protocol version, and
 * routes them between client and server. The send helpers wrap values in payloads and hand them to
 * PacketDistributor. Serverbound handlers queue their work with enqueueWork, check
 * RegionPermissions against RegionSavedData, then store the change and broadcast the result.
 * Payloads registered as bidirectional share one handler that branches on flow direction.
 * Clientbound copies go to a client handler class found by reflection, while serverbound copies
 * are validated first. A full sync sends the regions, points and icon ids a player may see,
 * followed by that player's permission flags.
 */
package com.example.xaeroregions.network

import com.example.xaeroregions.XaeroRegionsMod
import com.example.xaeroregions.common.region.Region
import com.example.xaeroregions.common.region.RegionPointMarker
import com.example.xaeroregions.server.IconStorage
import com.example.xaeroregions.server.RegionMutationSecurity
import com.example.xaeroregions.server.RegionPermissions
import com.example.xaeroregions.server.RegionSavedData
import java.util.UUID
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent
import net.neoforged.neoforge.network.handling.IPayloadContext

object RegionNetwork {
    /**
     * Passed to the registrar, so both sides must register this same version string for these
     * payloads to be accepted.
     */
    private const val PROTOCOL_VERSION = "3"

    /**
     * Upsert, delete and icon request are registered bidirectional, so one payload type travels
     * both ways; their handlers check context.flow() to tell a server echo from a client request.
     */
    fun register(event: RegisterPayloadHandlersEvent) {
        val registrar = event.registrar(PROTOCOL_VERSION)
        registrar.playToServer(
            SyncRequestPayload.TYPE,
            SyncRequestPayload.STREAM_CODEC,
        ) { payload, context -> handleSyncRequest(payload, context) }
        registrar.playBidirectional(
            UpsertRegionPayload.TYPE,
            UpsertRegionPayload.STREAM_CODEC,
        ) { payload, context -> handleUpsert(payload, context) }
        registrar.playBidirectional(
            DeleteRegionPayload.TYPE,
            DeleteRegionPayload.STREAM_CODEC,
        ) { payload, context -> handleDelete(payload, context) }
        registrar.playToClient(
            UpsertPointPayload.TYPE,
            UpsertPointPayload.STREAM_CODEC,
        ) { payload, context -> handlePointUpsertClient(payload, context) }
        registrar.playToClient(
            DeletePointPayload.TYPE,
            DeletePointPayload.STREAM_CODEC,
        ) { payload, context -> handlePointDeleteClient(payload, context) }
        registrar.playToClient(
            FullSyncPayload.TYPE,
            FullSyncPayload.STREAM_CODEC,
        ) { payload, context -> handleFullSyncClient(payload, context) }
        registrar.playToClient(
            PermissionPayload.TYPE,
            PermissionPayload.STREAM_CODEC,
        ) { payload, context -> handlePermissionClient(payload, context) }
        registrar.playToServer(
            IconUploadPayload.TYPE,
            IconUploadPayload.STREAM_CODEC,
        ) { payload, context -> handleIconUpload(payload, context) }
        registrar.playBidirectional(
            IconRequestPayload.TYPE,
            IconRequestPayload.STREAM_CODEC,
        ) { payload, context -> handleIconRequest(payload, context) }
        registrar.playToClient(
            IconDataPayload.TYPE,
            IconDataPayload.STREAM_CODEC,
        ) { payload, context -> handleIconDataClient(payload, context) }
    }

    fun requestSyncFromClient() {
        PacketDistributor.sendToServer(SyncRequestPayload())
    }

    fun sendRegionUpsert(region: Region) {
        PacketDistributor.sendToServer(UpsertRegionPayload(region))
    }

    fun sendRegionDelete(id: UUID) {
        PacketDistributor.sendToServer(DeleteRegionPayload(id))
    }

    fun sendIconUpload(payload: IconUploadPayload) {
        PacketDistributor.sendToServer(payload)
    }

    fun sendIconRequest(iconId: UUID) {
        PacketDistributor.sendToServer(IconRequestPayload(iconId))
    }

    /**
     * Sends two packets in order: the per-player filtered snapshot first, then the permission
     * flags, which grant recomputes for the player on every call.
     */
    fun sendFullSync(player: ServerPlayer) {
        val data = RegionSavedData.get(player.server)
        PacketDistributor.sendToPlayer(
            player,
            FullSyncPayload(data.allRegionsVisibleTo(player.uuid), data.allPointsFor(player.uuid), data.allCustomIconIds()),
        )
        val permissions = RegionPermissions.grant(player)
        PacketDistributor.sendToPlayer(
            player,
            PermissionPayload(permissions.canCreateRegions, permissions.canManageAllRegions),
        )
    }

    fun sendRegionUpsertToPlayer(player: ServerPlayer, region: Region) {
        PacketDistributor.sendToPlayer(player, UpsertRegionPayload(region))
    }

    fun sendRegionDeleteToPlayer(player: ServerPlayer, id: UUID) {
        PacketDistributor.sendToPlayer(player, DeleteRegionPayload(id))
    }

    fun sendPointUpsert(player: ServerPlayer, point: RegionPointMarker) {
        PacketDistributor.sendToPlayer(player, UpsertPointPayload(point))
    }

    fun sendPointDelete(player: ServerPlayer, id: UUID) {
        PacketDistributor.sendToPlayer(player, DeletePointPayload(id))
    }

    /**
     * The payload carries nothing used here, and only requests that come from a ServerPlayer get
     * an answer.
     */
    private fun handleSyncRequest(payload: SyncRequestPayload, context: IPayloadContext) {
        context.enqueueWork {
            (context.player() as? ServerPlayer)?.let { player ->
                sendFullSync(player)
            }
        }
    }

    private fun handleUpsert(payload: UpsertRegionPayload, context: IPayloadContext) {
        // Clientbound copies are server broadcasts, so they skip permission checks and are passed
        // straight to the client handler.
        if (context.flow().isClientbound) {
            runClientHandler("handleUpsert", UpsertRegionPayload::class.java, payload)
            return
        }
        context.enqueueWork {
            val player = context.player() as? ServerPlayer ?: return@enqueueWork
            val data = RegionSavedData.get(player.server)
            val existing = data.region(payload.region.id)
            // An id with no stored region counts as a create and needs canCreate. For example, a
            // new UUID gives existing == null, so canCreate decides; any known id is checked with
            // canManage against the stored version instead.
            val allowed = if (existing == null) RegionPermissions.canCreate(player) else RegionPermissions.canManage(player, existing)
            if (!allowed) {
                // A denied mutation disconnects the sender rather than being silently dropped.
                context.disconnect(Component.translatable("xaeroregions.message.no_permission"))
                return@enqueueWork
            }
            // The client's region is never stored as sent; it is passed through prepareUpsert with
            // the prior version, the sender's uuid and the current time, and only that result is
            // saved and broadcast.
            val sanitized = RegionMutationSecurity.prepareUpsert(payload.region, existing, player.uuid, System.currentTimeMillis())
            data.upsert(sanitized)
            player.server.playerList.players.forEach { recipient ->
                if (data.isRegionHiddenFor(recipient.uuid, sanitized.id)) {
                    PacketDistributor.sendToPlayer(recipient, DeleteRegionPayload(sanitized.id))
                } else {
                    PacketDistributor.sendToPlayer(recipient, UpsertRegionPayload(sanitized))
                }
            }
        }.exceptionally { error ->
            XaeroRegionsMod.LOGGER.warn("Failed to upsert Xaero region", error)
            // exceptionally needs a return value; null just ends the chain once the failure has
            // been logged.
            null
        }
    }

    private fun handleDelete(payload: DeleteRegionPayload, context: IPayloadContext) {
        if (context.flow().isClientbound) {
            runClientHandler("handleDelete", DeleteRegionPayload::class.java, payload)
            return
        }
        context.enqueueWork {
            val player = context.player() as? ServerPlayer ?: return@enqueueWork
            val data = RegionSavedData.get(player.server)
            // An unknown id ends quietly, with no disconnect and no broadcast.
            val existing = data.region(payload.id) ?: return@enqueueWork
            if (!RegionPermissions.canManage(player, existing)) {
                context.disconnect(Component.translatable("xaeroregions.message.no_permission"))
                return@enqueueWork
            }
            // The delete is relayed to all players, the sender included, only when the store
            // reports that something was removed.
            if (data.delete(payload.id)) {
                PacketDistributor.sendToAllPlayers(payload)
            }
        }
    }

    private fun handleFullSyncClient(payload: FullSyncPayload, context: IPayloadContext) {
        runClientHandler("handleFullSync", FullSyncPayload::class.java, payload)
    }

    private fun handlePointUpsertClient(payload: UpsertPointPayload, context: IPayloadContext) {
        runClientHandler("handlePointUpsert", UpsertPointPayload::class.java, payload)
    }

    private fun handlePointDeleteClient(payload: DeletePointPayload, context: IPayloadContext) {
        runClientHandler("handlePointDelete", DeletePointPayload::class.java, payload)
    }

    private fun handlePermissionClient(payload: PermissionPayload, context: IPayloadContext) {
        runClientHandler("handlePermission", PermissionPayload::class.java, payload)
    }

    private fun handleIconUpload(payload: IconUploadPayload, context: IPayloadContext) {
        context.enqueueWork {
            val player = context.player() as? ServerPlayer ?: return@enqueueWork
            val permissions = RegionPermissions.grant(player)
            val data = RegionSavedData.get(player.server)
            // If the icon id already has a stored name, only players who can manage all regions
            // may upload under it again. For a fresh id the name is null, so canCreateRegions
            // alone decides.
            val nameChangeAllowed = data.customIconName(payload.iconId) == null || permissions.canManageAllRegions
            if (!permissions.canCreateRegions || !nameChangeAllowed) {
                context.disconnect(Component.translatable("xaeroregions.message.no_permission"))
                return@enqueueWork
            }
            // save returns a Result. A rejected upload is only logged and the sender stays
            // connected. On success the stored name, which may differ from originalName, is
            // remembered and sent to everyone along with the uploaded bytes.
            IconStorage.save(player.server, payload.iconId, payload.originalName, payload.bytes)
                .onFailure { throwable ->
                    XaeroRegionsMod.LOGGER.warn(
                        "Rejected custom icon ${payload.iconId} from ${player.gameProfile.name}: ${throwable.message}",
                    )
                }
                .onSuccess { storedName ->
                    data.rememberIcon(payload.iconId, storedName)
                    PacketDistributor.sendToAllPlayers(IconDataPayload(payload.iconId, storedName, payload.bytes))
                }
        }
    }

    private fun handleIconRequest(payload: IconRequestPayload, context: IPayloadContext) {
        if (context.flow().isClientbound) {
            // Only the icon UUID is handed to the client, which looks for a
            // requestMissingIcon(UUID) method.
            runClientHandler("requestMissingIcon", UUID::class.java, payload.iconId)
            return
        }
        context.enqueueWork {
            val player = context.player() as? ServerPlayer ?: return@enqueueWork
            val data = RegionSavedData.get(player.server)
            // If no file exists for the id, the request gets no reply.
            val bytes = IconStorage.load(player.server, payload.iconId) ?: return@enqueueWork
            // Icons with bytes on disk but no remembered name are sent under "<uuid>.png".
            val name = data.customIconName(payload.iconId) ?: "${payload.iconId}.png"
            PacketDistributor.sendToPlayer(player, IconDataPayload(payload.iconId, name, bytes))
        }
    }

    private fun handleIconDataClient(payload: IconDataPayload, context: IPayloadContext) {
        runClientHandler("handleIconData", IconDataPayload::class.java, payload)
    }

    // Client handlers are looked up reflectively so client-only classes are never referenced directly.
    private fun runClientHandler(method: String, parameterType: Class<*>, argument: Any) {
        // On a dedicated server this returns before any client class is touched, so clientbound
        // handlers do nothing there.
        if (FMLEnvironment.dist != Dist.CLIENT) return
        // A missing class, a method whose name or parameter type doesn't match, or an exception
        // thrown inside the handler is logged here and not rethrown.
        runCatching {
            val handlerClass = Class.forName("com.example.xaeroregions.client.ClientNetworkHandlers")
            val handlerMethod = handlerClass.getMethod(method, parameterType)
            // INSTANCE is the static field Kotlin generates for an object declaration, so
            // get(null) reads it without needing a receiver.
            val instance = handlerClass.getField("INSTANCE").get(null)
            handlerMethod.invoke(instance, argument)
        }.onFailure { error ->
            XaeroRegionsMod.LOGGER.warn("Client packet handler $method failed", error)
        }
    }
}
