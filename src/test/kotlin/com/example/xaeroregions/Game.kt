package com.example.xaeroregions

import com.example.xaeroregions.common.region.BlockPoint
import com.example.xaeroregions.common.region.Region
import com.example.xaeroregions.common.region.RegionIconRef
import host.Host
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import org.junit.jupiter.api.Assertions.assertTrue
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Starts the host stand-in with the mod in a fresh game folder under the tests' working folder.
 */
fun game(dedicated: Boolean = false, withMap: Boolean = true, withTitles: Boolean = false): Host =
    Host(Files.createTempDirectory(Path.of("").toAbsolutePath(), "game"), dedicated, withMap, withTitles, echo = false).start()

/**
 * Runs action lines and returns what they printed.
 */
fun Host.play(vararg actions: String): List<String> {
    val from = lines.size
    actions.forEach { run(it) }
    return lines.drop(from)
}

/**
 * Sends a payload as the named player's client does.
 */
fun Host.sendFrom(name: String, payload: CustomPacketPayload): List<String> = shownBy { network.sendToServer(payload, player(name)) }

/**
 * Runs code that sends payloads, delivers them, and returns what that printed.
 */
fun Host.shownBy(action: () -> Unit): List<String> {
    val from = lines.size
    action()
    network.pump()
    return lines.drop(from)
}

fun assertShown(lines: List<String>, vararg expected: String) {
    expected.forEach { text -> assertTrue(lines.any { text in it }, "'$text' not in:\n${lines.joinToString("\n")}") }
}

fun assertNotShown(lines: List<String>, vararg unexpected: String) {
    unexpected.forEach { text -> assertTrue(lines.none { text in it }, "'$text' in:\n${lines.joinToString("\n")}") }
}

fun region(vararg xz: Int, name: String = "Spawn", createdBy: UUID? = null): Region = Region(
    id = UUID.randomUUID(),
    dimension = "minecraft:overworld",
    vertices = xz.toList().chunked(2).map { (x, z) -> BlockPoint(x, z) },
    argb = 0xFF3366CC.toInt(),
    opacity = 1f,
    name = name,
    category = null,
    icon = RegionIconRef.DEFAULT,
    anchor = null,
    createdAt = 0,
    updatedAt = 0,
    createdBy = createdBy,
    updatedBy = createdBy,
)
