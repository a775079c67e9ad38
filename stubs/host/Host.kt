// Host stand-in: plays NeoForge and Minecraft in one process. It loads the mod from
// META-INF/neoforge.mods.toml, runs an integrated server with its players and, unless dedicated,
// one local client (the first player to join). Actions come as lines, one each; see README.md.
package host

import com.google.gson.Gson
import com.mojang.authlib.GameProfile
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.exceptions.CommandSyntaxException
import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Language
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.GameType
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.BusBuilder
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModInfo
import net.neoforged.fml.ModList
import net.neoforged.fml.common.Mod
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.tick.PlayerTickEvent
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.jar.JarFile
import kotlin.io.path.absolute

class Host(
    val gameDir: Path,
    val dedicated: Boolean = false,
    private val withMap: Boolean = true,
    private val withTitles: Boolean = false,
    private val echo: Boolean = true,
    private val tickMillis: Long = 0,
) {
    val lines = mutableListOf<String>()
    val network = Network(this)
    val modBus: IEventBus = BusBuilder.builder().build()
    lateinit var server: MinecraftServer
        private set
    lateinit var dispatcher: CommandDispatcher<CommandSourceStack>
        private set
    var client: ClientSide? = null
        private set
    private val operators = LinkedHashMap<String, Boolean>()

    fun start(): Host {
        current = this
        FMLEnvironment.dist = if (dedicated) Dist.DEDICATED_SERVER else Dist.CLIENT
        NeoForge.EVENT_BUS = BusBuilder.builder().build()
        val loader = Host::class.java.classLoader
        val mods = mutableListOf<Pair<ModInfo, Path>>()
        for (url in loader.getResources(MODS_TOML).toList()) {
            val toml = url.readText()
            val root = if (url.protocol == "jar") {
                Path.of(java.net.URI(url.toString().removePrefix("jar:").substringBefore("!")))
            } else {
                Path.of(url.toURI()).parent.parent
            }
            for (block in toml.split("[[mods]]").drop(1)) {
                val modId = Regex("""modId\s*=\s*"([^"]+)"""").find(block)!!.groupValues[1]
                val version = Regex("""version\s*=\s*"([^"]+)"""").find(block)?.groupValues?.get(1) ?: "0"
                mods += ModInfo(modId, version) to root
            }
        }
        val present = mods.map { it.first } + listOfNotNull(
            ModInfo("minecraft", "1.21.1"),
            ModInfo("neoforge", "21.1.0"),
            ModInfo("xaeroworldmap", "stand-in").takeIf { withMap },
            ModInfo("travelerstitles", "stand-in").takeIf { withTitles },
        )
        ModList.set(ModList(present))
        print("Mods present: ${present.joinToString { it.modId }}")
        for ((info, root) in mods) {
            // Only each mod's en_us lang file is read, into one shared table. Minecraft loads the
            // lang files of the language the player has selected.
            loader.getResourceAsStream("assets/${info.modId}/lang/en_us.json")?.reader()?.use { reader ->
                @Suppress("UNCHECKED_CAST")
                Language.add(Gson().fromJson(reader, Map::class.java) as Map<String, String>)
            }
            val modClass = modClasses(root).map { Class.forName(it, false, loader) }
                .firstOrNull { it.getAnnotation(Mod::class.java)?.value == info.modId }
                ?: throw IllegalStateException("No @Mod class for ${info.modId}")
            modClass.getConstructor(IEventBus::class.java).newInstance(modBus)
        }
        modBus.post(RegisterPayloadHandlersEvent(network.registrations))
        if (!dedicated) ClientSide.registerLayers(modBus)
        startServer()
        return this
    }

    private fun startServer() {
        server = MinecraftServer(gameDir.resolve("saves").resolve("world"))
        dispatcher = CommandDispatcher()
        NeoForge.EVENT_BUS.post(RegisterCommandsEvent(dispatcher))
        print("Server started on ${server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).absolute()}")
    }

    fun player(name: String): ServerPlayer =
        server.playerList.getPlayerByName(name) ?: throw IllegalArgumentException("No player named $name")

    fun localServerPlayer(): ServerPlayer? = client?.let { server.playerList.getPlayerByName(it.name) }

    fun join(name: String, op: Boolean = false) {
        require(server.playerList.getPlayerByName(name) == null) { "$name is already here" }
        operators[name] = op
        val profile = GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()), name)
        val player = ServerPlayer(server, server.overworld(), profile, if (op) 4 else 0)
        server.playerList.players += player
        if (!dedicated && client == null) client = ClientSide(this, profile, gameDir)
        client?.takeIf { it.name == name }?.joined(player)
        print("[$name] joined${if (op) " as operator" else ""}")
        NeoForge.EVENT_BUS.post(PlayerEvent.PlayerLoggedInEvent(player))
        network.pump()
    }

    /**
     * No PlayerEvent.PlayerLoggedOutEvent is posted when a player leaves here, unlike NeoForge,
     * which posts it for each player who leaves the server.
     */
    fun leave(name: String) {
        server.playerList.players.remove(player(name))
        client?.takeIf { it.name == name }?.let {
            it.left()
            client = null
        }
        print("[$name] left")
    }

    fun disconnect(player: ServerPlayer, reason: Component) {
        print("[${player.gameProfile.name}] disconnected: ${reason.getString()}")
        leave(player.gameProfile.name)
    }

    fun command(name: String, text: String) {
        val player = player(name)
        try {
            dispatcher.execute(text.trim().removePrefix("/"), CommandSourceStack(player, server, player.level() as ServerLevel))
        } catch (e: CommandSyntaxException) {
            print("[$name] error: ${e.message}")
        }
    }

    fun suggest(name: String, text: String): List<String> {
        val player = player(name)
        val suggestions = dispatcher.suggest(text.removePrefix("/"), CommandSourceStack(player, server, player.level() as ServerLevel))
        print("[$name] suggestions: ${suggestions.joinToString(", ")}")
        return suggestions
    }

    fun move(name: String, x: Int, z: Int) {
        val player = player(name)
        player.x = x + 0.5
        player.z = z + 0.5
        tick(20)
    }

    fun tick(count: Int = 1) {
        repeat(count) {
            // Each tick here posts only PlayerTickEvent.Post for each player. NeoForge also posts
            // PlayerTickEvent.Pre before each player's tick, and it runs server and level tick
            // events as well.
            for (player in server.playerList.players.toList()) {
                if (player !in server.playerList.players) continue
                player.tickCount++
                NeoForge.EVENT_BUS.post(PlayerTickEvent.Post(player))
                network.pump()
            }
            client?.tick()
            network.pump()
            if (tickMillis > 0) Thread.sleep(tickMillis)
        }
    }

    fun gamemode(name: String, mode: String) {
        val player = player(name)
        val newMode = GameType.byName(mode) ?: throw IllegalArgumentException("Unknown game mode $mode")
        val old = player.gameMode
        // The event's outcome is ignored here, so the mode always becomes newMode. NeoForge would
        // keep the old mode if a handler cancels the event, or apply a new game mode that a
        // handler sets on it.
        NeoForge.EVENT_BUS.post(PlayerEvent.PlayerChangeGameModeEvent(player, old, newMode))
        player.gameMode = newMode
        network.pump()
        client?.gameModeChanged(player.gameProfile, old, newMode)
        network.pump()
        print("[$name] game mode: ${newMode.id}")
    }

    fun save() {
        server.overworld().dataStorage.save()
    }

    fun restart() {
        val present = server.playerList.players.map { it.gameProfile.name }
        save()
        present.forEach { leave(it) }
        print("Server stopped")
        startServer()
        present.forEach { join(it, operators[it] == true) }
    }

    fun stop() {
        save()
        print("Server stopped")
    }

    /**
     * Runs one action line; returns false on quit.
     */
    fun run(line: String): Boolean {
        val text = if (line.trimStart().startsWith("#")) "" else line.replace(Regex("""\s#(\s.*)?$"""), "").trimStart()
        if (text.isBlank()) return true
        val words = text.trim().split(Regex("\\s+"))
        val rest = { n: Int -> text.split(Regex("\\s+"), n + 1).getOrElse(n) { "" } }
        try {
            when (words[0]) {
                "join" -> join(words[1], words.getOrNull(2) == "op")
                "leave" -> leave(words[1])
                "as" -> command(words[1], rest(2))
                "suggest" -> suggest(words[1], rest(2))
                "move" -> move(words[1], words[2].toInt(), words[3].toInt())
                "tick" -> tick(words.getOrNull(1)?.toInt() ?: 1)
                "gamemode" -> gamemode(words[1], words[2])
                "restart" -> restart()
                "quit" -> { stop(); return false }
                else -> client?.run(words, rest) ?: print("error: unknown action '${words[0]}'${if (dedicated) " (a dedicated server has no client)" else ""}")
            }
        } catch (e: Exception) {
            print("error: ${e.message ?: e}")
        }
        network.pump()
        client?.render()
        return true
    }

    fun print(line: String) {
        lines += line
        if (echo) println(if (line.length > LONGEST_LINE) line.take(LONGEST_LINE) + "..." else line)
    }

    companion object {
        private const val MODS_TOML = "META-INF/neoforge.mods.toml"
        private const val LONGEST_LINE = 400

        lateinit var current: Host

        fun print(line: String) = current.print(line)

        /**
         * Class names in a mod's folder or jar whose bytes name the @Mod annotation; nothing is
         * loaded to find them.
         */
        private fun modClasses(root: Path): List<String> {
            val marker = "Lnet/neoforged/fml/common/Mod;".toByteArray()
            val found = mutableListOf<String>()
            fun consider(name: String, bytes: ByteArray) {
                if (name.endsWith(".class") && indexOf(bytes, marker) >= 0) found += name.removeSuffix(".class").replace('/', '.')
            }
            if (Files.isDirectory(root)) {
                Files.walk(root).use { paths ->
                    paths.filter { Files.isRegularFile(it) }.forEach { consider(root.relativize(it).toString().replace(File.separatorChar, '/'), Files.readAllBytes(it)) }
                }
            } else {
                JarFile(root.toFile()).use { jar ->
                    jar.entries().toList().forEach { entry -> consider(entry.name, jar.getInputStream(entry).readBytes()) }
                }
            }
            return found
        }

        private fun indexOf(bytes: ByteArray, marker: ByteArray): Int =
            (0..bytes.size - marker.size).firstOrNull { i -> marker.indices.all { bytes[i + it] == marker[it] } } ?: -1
    }
}

fun main(args: Array<String>) {
    System.setProperty("org.slf4j.simpleLogger.logFile", "System.out")
    var dir = "run"
    var dedicated = false
    var withMap = true
    var withTitles = false
    var index = 0
    while (index < args.size) {
        when (args[index]) {
            "--dedicated" -> dedicated = true
            "--no-map" -> withMap = false
            "--titles" -> withTitles = true
            "--dir" -> dir = args[++index]
            else -> throw IllegalArgumentException("Unknown option ${args[index]}")
        }
        index++
    }
    // Ticks take their real 50 ms here, so time-based effects such as fades show.
    val host = Host(Path.of(dir).absolute(), dedicated, withMap, withTitles, tickMillis = 50).start()
    generateSequence(::readLine).all { host.run(it) }.also { if (it) host.stop() }
}
