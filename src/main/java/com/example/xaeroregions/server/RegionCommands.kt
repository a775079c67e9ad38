/*
 * Registers the admin-only /region command tree and runs its four subcommands, which create point
 * markers, delete them, and hide or show regions for one target player. Each executor follows the
 * same path: re-check the executor's permission, read the arguments, change the server's
 * RegionSavedData, push the change to the target player through RegionNetwork, then report the
 * result to the command source. Region arguments go through resolveRegion, which accepts a full
 * UUID, the "Name (xxxxxxxx)" form that suggestRegions offers, a UUID prefix, or a display name.
 * Failures are reported by throwing the shared SimpleCommandExceptionType constants.
 */
package com.example.xaeroregions.server

import com.example.xaeroregions.common.region.PredefinedPointIcons
import com.example.xaeroregions.common.region.Region
import com.example.xaeroregions.common.region.RegionPointMarker
import com.example.xaeroregions.common.region.RegionPointMode
import com.example.xaeroregions.network.RegionNetwork
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.SharedSuggestionProvider
import net.minecraft.commands.arguments.EntityArgument
import net.minecraft.commands.arguments.coordinates.BlockPosArgument
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.event.RegisterCommandsEvent
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CompletableFuture

object RegionCommands {
    /**
     * The requires gate hides the whole tree from anyone who fails canAdminister, and each
     * executor checks again through authorizedPlayer. The label uses string(), so a multi-word
     * label must be quoted. The region argument uses greedyString, so it takes the rest of the
     * line and must be the last node. Mode and icon suggestions are only hints, and createPoint
     * validates the typed text again.
     */
    fun register(event: RegisterCommandsEvent) {
        event.dispatcher.register(
            Commands.literal("region")
                .requires { source -> canAdminister(source) }
                .then(
                    Commands.literal("createpoint").then(
                        Commands.argument("player", EntityArgument.player()).then(
                            Commands.argument("mode", StringArgumentType.word())
                                .suggests { _, builder -> SharedSuggestionProvider.suggest(RegionPointMode.SUGGESTIONS, builder) }
                                .then(
                                    Commands.argument("iconname", StringArgumentType.word())
                                        .suggests { _, builder -> SharedSuggestionProvider.suggest(PredefinedPointIcons.IDS, builder) }
                                .then(
                                    Commands.argument("label", StringArgumentType.string())
                                        .then(
                                            Commands.argument("pos", BlockPosArgument.blockPos())
                                                .executes { ctx -> createPoint(ctx) }
                                        )
                                )
                                )
                        )
                    )
                )
                .then(
                    Commands.literal("delpoint").then(
                        Commands.argument("player", EntityArgument.player()).then(
                            Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes { ctx -> deletePoint(ctx) }
                        )
                    )
                )
                .then(
                    Commands.literal("hide").then(
                        Commands.argument("player", EntityArgument.player()).then(
                            Commands.argument("region", StringArgumentType.greedyString())
                                .suggests { context, builder -> suggestRegions(context, builder, hiddenOnly = false) }
                                .executes { ctx -> hideRegion(ctx) }
                        )
                    )
                )
                .then(
                    Commands.literal("visible").then(
                        Commands.argument("player", EntityArgument.player()).then(
                            Commands.argument("region", StringArgumentType.greedyString())
                                .suggests { context, builder -> suggestRegions(context, builder, hiddenOnly = true) }
                                .executes { ctx -> showRegion(ctx) }
                        )
                    )
                )
        )
    }

    private fun createPoint(context: CommandContext<CommandSourceStack>): Int {
        val source = context.source
        // Throws MUTATION_DENIED for non-player sources such as the console; the returned executor
        // is stored as createdBy.
        val executor = authorizedPlayer(source)
        val target = EntityArgument.getPlayer(context, "player")
        // parse returns null for any word it does not accept, and that null becomes an
        // INVALID_MODE error.
        val mode = RegionPointMode.parse(StringArgumentType.getString(context, "mode"))
            ?: throw INVALID_MODE.create()
        val icon = PredefinedPointIcons.normalize(StringArgumentType.getString(context, "iconname"))
            ?: throw INVALID_ICON.create()
        val label = StringArgumentType.getString(context, "label")
        val pos = BlockPosArgument.getBlockPos(context, "pos")
        val now = System.currentTimeMillis()
        // The dimension comes from the command source's level, not the target's, so the point
        // lands in the executor's dimension even if the target is elsewhere.
        val point = RegionPointMarker(
            id = UUID.randomUUID(),
            owner = target.uuid,
            ownerName = target.gameProfile.name,
            dimension = source.level.dimension().location().toString(),
            x = pos.x,
            y = pos.y,
            z = pos.z,
            mode = mode,
            iconId = icon,
            label = label,
            createdAt = now,
            createdBy = executor.uuid
        ).sanitized()

        // The point is persisted before the packet goes out, and the chat message reads the
        // sanitized point, so it shows what was actually stored.
        RegionSavedData.get(source.server).upsertPoint(point)
        RegionNetwork.sendPointUpsert(target, point)
        source.sendSuccess(
            { Component.literal("Created ${point.mode.id} point '${point.displayLabel()}' for ${target.gameProfile.name} at ${point.x} ${point.y} ${point.z}.") },
            true
        )
        return 1
    }

    private fun deletePoint(context: CommandContext<CommandSourceStack>): Int {
        val source = context.source
        authorizedPlayer(source)
        val target = EntityArgument.getPlayer(context, "player")
        val pos = BlockPosArgument.getBlockPos(context, "pos")
        val data = RegionSavedData.get(source.server)
        // Returns the removed markers that match this owner, dimension and exact block position;
        // the list can be empty or hold several.
        val removed = data.deletePointsAt(
            target.uuid,
            source.level.dimension().location().toString(),
            pos.x,
            pos.y,
            pos.z
        )
        // Sends one delete packet per removed marker id.
        removed.forEach { RegionNetwork.sendPointDelete(target, it.id) }
        // An empty removal is still reported as success, and the command returns 1 in both cases.
        source.sendSuccess(
            {
                Component.literal(
                    if (removed.isEmpty()) {
                        "No point for ${target.gameProfile.name} at ${pos.x} ${pos.y} ${pos.z}."
                    } else {
                        "Deleted ${removed.size} point(s) for ${target.gameProfile.name} at ${pos.x} ${pos.y} ${pos.z}."
                    }
                )
            },
            true
        )
        return 1
    }

    private fun hideRegion(context: CommandContext<CommandSourceStack>): Int {
        val source = context.source
        authorizedPlayer(source)
        val target = EntityArgument.getPlayer(context, "player")
        val data = RegionSavedData.get(source.server)
        val region = resolveRegion(data, StringArgumentType.getString(context, "region"))
        // changed is false when the region was already hidden for this player.
        val changed = data.hideRegionFor(target.uuid, region.id)
        // The delete packet is sent even when nothing changed, so the client copy is brought in
        // line with the stored state.
        RegionNetwork.sendRegionDeleteToPlayer(target, region.id)
        source.sendSuccess(
            {
                Component.literal(
                    if (changed) {
                        "Region '${region.displayName()}' is now hidden for ${target.gameProfile.name}."
                    } else {
                        "Region '${region.displayName()}' was already hidden for ${target.gameProfile.name}."
                    }
                )
            },
            true
        )
        return 1
    }

    private fun showRegion(context: CommandContext<CommandSourceStack>): Int {
        val source = context.source
        authorizedPlayer(source)
        val target = EntityArgument.getPlayer(context, "player")
        val data = RegionSavedData.get(source.server)
        val region = resolveRegion(data, StringArgumentType.getString(context, "region"))
        // changed is false when the region was already visible for this player.
        val changed = data.showRegionFor(target.uuid, region.id)
        // The full region is sent so the client can draw it again, whether or not the state
        // changed.
        RegionNetwork.sendRegionUpsertToPlayer(target, region)
        source.sendSuccess(
            {
                Component.literal(
                    if (changed) {
                        "Region '${region.displayName()}' is now visible for ${target.gameProfile.name}."
                    } else {
                        "Region '${region.displayName()}' was already visible for ${target.gameProfile.name}."
                    }
                )
            },
            true
        )
        return 1
    }

    private fun suggestRegions(
        context: CommandContext<CommandSourceStack>,
        builder: SuggestionsBuilder,
        hiddenOnly: Boolean
    ): CompletableFuture<Suggestions> {
        val data = RegionSavedData.get(context.source.server)
        // While the user is still typing, the player argument may not parse; runCatching turns
        // that into null, and a null target disables the hidden/visible filter so every region is
        // offered.
        val targetId = runCatching { EntityArgument.getPlayer(context, "player").uuid }.getOrNull()
        // For "visible", hiddenOnly is true and only regions hidden for the target are kept;
        // "hide" keeps the rest. Each region is offered twice. For example, "Spawn" with id
        // 1f2e3d4c-… yields "Spawn (1f2e3d4c)" and the full UUID string.
        val suggestions = data.allRegions().asSequence()
            .filter { targetId == null || data.isRegionHiddenFor(targetId, it.id) == hiddenOnly }
            .flatMap { region -> sequenceOf(regionSuggestion(region), region.id.toString()) }
            .distinct()
            .toList()
        return SharedSuggestionProvider.suggest(suggestions, builder)
    }

    private fun resolveRegion(data: RegionSavedData, rawInput: String): Region {
        // greedyString keeps any quotes the user typed, so whitespace is trimmed first and then
        // surrounding quote characters.
        val input = rawInput.trim().trim('"')
        if (input.isBlank()) {
            throw REGION_NOT_FOUND.create()
        }

        // A string that parses as a UUID but names no stored region falls through to the other
        // lookups instead of failing.
        runCatching { UUID.fromString(input) }.getOrNull()?.let { uuid ->
            data.region(uuid)?.let { return it }
        }

        // Matches the suggestion form. For "Spawn (1f2e3d4c)", the label is "Spawn" and the prefix
        // is "1f2e3d4c", and a region must match both the name (ignoring case) and the prefix. If
        // this form matches, nothing later is tried.
        val shortUuidMatch = SHORT_UUID_PATTERN.matchEntire(input)
        if (shortUuidMatch != null) {
            val label = shortUuidMatch.groupValues[1].trim()
            val shortUuid = shortUuidMatch.groupValues[2].lowercase(Locale.ROOT)
            val matches = data.allRegions().filter { region ->
                region.displayName().equals(label, ignoreCase = true) &&
                    region.id.toString().lowercase(Locale.ROOT).startsWith(shortUuid)
            }
            return singleRegion(matches)
        }

        // Input of eight or more characters is first tried as a case-insensitive UUID prefix, such
        // as "1f2e3d4c". It falls through to the name match only when no id starts with it.
        if (input.length >= 8) {
            val shortUuid = input.lowercase(Locale.ROOT)
            val matches = data.allRegions().filter { region ->
                region.id.toString().lowercase(Locale.ROOT).startsWith(shortUuid)
            }
            if (matches.isNotEmpty()) {
                return singleRegion(matches)
            }
        }

        // Last resort is a case-insensitive display-name match, so two regions with the same name
        // end as REGION_AMBIGUOUS.
        val matches = data.allRegions().filter { region ->
            region.displayName().equals(input, ignoreCase = true)
        }
        return singleRegion(matches)
    }

    /**
     * Turns a candidate list into exactly one region: zero matches throws not-found and two or
     * more throws ambiguous.
     */
    private fun singleRegion(matches: List<Region>): Region =
        when {
            matches.isEmpty() -> throw REGION_NOT_FOUND.create()
            matches.size > 1 -> throw REGION_AMBIGUOUS.create()
            else -> matches.single()
        }

    /**
     * The first eight characters of a UUID string are its first hex group, which is exactly what
     * SHORT_UUID_PATTERN expects inside the parentheses.
     */
    private fun regionSuggestion(region: Region): String =
        "${region.displayName()} (${region.id.toString().take(8)})"

    /**
     * Used by requires, so it must return false instead of throwing; sources without a
     * ServerPlayer entity never see the command.
     */
    private fun canAdminister(source: CommandSourceStack): Boolean {
        val player = source.entity as? ServerPlayer ?: return false
        return RegionPermissions.canAdminister(player)
    }

    /**
     * Runs the same check as canAdminister at execution time, but throws so the user sees
     * MUTATION_DENIED.
     */
    private fun authorizedPlayer(source: CommandSourceStack): ServerPlayer {
        val player = source.entity as? ServerPlayer
        if (player == null || !RegionPermissions.canAdminister(player)) {
            throw MUTATION_DENIED.create()
        }
        return player
    }

    /**
     * The error types are built once and reused; each create() call makes a fresh exception that
     * carries the message.
     */
    private val MUTATION_DENIED = SimpleCommandExceptionType(
        Component.literal("You do not meet this server's permission requirements for /region commands.")
    )
    private val INVALID_MODE = SimpleCommandExceptionType(
        Component.literal("Mode must be waitenter or waitcommand.")
    )
    private val INVALID_ICON = SimpleCommandExceptionType(
        Component.literal("Unknown point icon. Use command suggestions for valid icon names.")
    )
    private val REGION_NOT_FOUND = SimpleCommandExceptionType(
        Component.literal("Region not found. Use command suggestions or paste the region UUID.")
    )
    private val REGION_AMBIGUOUS = SimpleCommandExceptionType(
        Component.literal("Several regions match this name. Choose the suggested entry with the short UUID suffix.")
    )
    /**
     * Anchored at both ends, with a greedy label, whitespace, then exactly eight hex digits in
     * parentheses. The greedy label means only the last parenthesized group is read as the short
     * UUID.
     */
    private val SHORT_UUID_PATTERN = Regex("""^(.+)\s+\(([0-9a-fA-F]{8})\)$""")
}
