// Stand-in for Paper's org.bukkit (Bukkit, Server, OfflinePlayer, Material, NamespacedKey), not the real
// server: Server is the console host that loads the plugin, keeps the players and delivers their actions.
package org.bukkit

import com.destroystokyo.paper.profile.PlayerProfile
import java.io.File
import java.util.UUID
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.milkbowl.vault.economy.Economy
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.meta.SkullMeta
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.ServicesManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import standin.MemoryEconomy
import standin.PlaceholderPlugin
import standin.Scheduler
import standin.VaultPlugin

object Bukkit {
    private lateinit var server: Server
    /**
     * This replaces any earlier server, unlike Bukkit, which throws once a server is already set.
     */
    @JvmStatic fun setServer(server: Server) { this.server = server }
    @JvmStatic fun getServer(): Server = server
    @JvmStatic fun getOnlinePlayers(): Collection<Player> = server.onlinePlayers
    @JvmStatic fun getScheduler(): BukkitScheduler = server.scheduler
    @JvmStatic fun getOfflinePlayer(id: UUID): OfflinePlayer = server.OfflineEntry(id).let { it.player ?: it }
    @JvmStatic fun createInventory(holder: InventoryHolder?, size: Int, title: Component) = Inventory(holder, size, title)
    @JvmStatic fun createProfile(id: UUID, name: String) = PlayerProfile(id, name)
}

interface OfflinePlayer {
    val uniqueId: UUID
    val name: String?
    /** The online player, or null while offline. */
    val player: Player?
}

/**
 * Only these twelve constants exist here, so Material.valueOf throws for any other name, unlike
 * Paper, where most item names are defined.
 */
enum class Material {
    ARROW, BARRIER, BLACK_STAINED_GLASS_PANE, BOOK, EMERALD, GRAY_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, NAME_TAG, OAK_SIGN, PAPER, PLAYER_HEAD, RED_STAINED_GLASS_PANE
}

data class NamespacedKey(val namespace: String, val key: String) {
    constructor(plugin: Plugin, key: String) : this(plugin.name.lowercase(), key)
}

/** The host: a console server that runs in [folder] and prints what each receiver is sent. */
class Server(val folder: File, vault: Boolean = true) {
    val pluginManager = PluginManager()
    val servicesManager = ServicesManager()
    val scheduler = Scheduler()
    val commands = mutableMapOf<String, PluginCommand>()
    private val players = linkedMapOf<String, Player>()
    private val names = mutableMapOf<UUID, String>()
    val onlinePlayers: Collection<Player> get() = players.values.toList()
    val consoleSender: ConsoleCommandSender = object : ConsoleCommandSender {
        override val name = "CONSOLE"
        override val isOp = true
        override fun sendMessage(message: String) = print(name, message)
        override fun hasPermission(permission: String) = true
    }

    inner class OfflineEntry(override val uniqueId: UUID) : OfflinePlayer {
        override val name get() = names[uniqueId]
        override val player get() = onlinePlayers.find { it.uniqueId == uniqueId }
    }

    init {
        Bukkit.setServer(this)
        val metrics = File(folder, "plugins/bStats/config.yml")
        if (!metrics.exists()) {
            metrics.parentFile.mkdirs()
            metrics.writeText("enabled: false\nserverUuid: ${UUID.randomUUID()}\n")
        }
        if (vault) enable(VaultPlugin(), "Vault")
        enable(PlaceholderPlugin(), "PlaceholderAPI")
    }

    val economy get() = servicesManager.getRegistration(Economy::class.java)?.provider as MemoryEconomy

    /** Loads and enables the plugin whose plugin.yml [loader] holds. */
    fun load(loader: ClassLoader): JavaPlugin {
        val description = YamlConfiguration.parse(loader.getResource("plugin.yml")!!.readText())
        val plugin = loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance() as JavaPlugin
        (description.get("commands") as? Map<*, *>)?.forEach { (name, options) ->
            val command = PluginCommand(name.toString(), plugin)
            commands[command.name] = command
            ((options as? Map<*, *>)?.get("aliases") as? List<*>)?.forEach { commands[it.toString()] = command }
        }
        enable(plugin, description.getString("name")!!)
        return plugin
    }

    private fun enable(plugin: JavaPlugin, name: String) {
        plugin.init(this, name, File(folder, "plugins/$name"))
        pluginManager.plugins += plugin
        plugin.isEnabled = true
        plugin.onEnable()
    }

    fun stop() = pluginManager.plugins.reversed().forEach(pluginManager::disablePlugin)

    fun uuidOf(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

    fun player(name: String) = players[name.lowercase()]

    fun join(name: String) = Player(this, name, uuidOf(name)).also {
        players[name.lowercase()] = it
        names[it.uniqueId] = name
        print(name, "joined")
    }

    fun quit(player: Player) {
        pluginManager.callEvent(PlayerQuitEvent(player))
        player.openView = null
        players.remove(player.name.lowercase())
    }

    private fun enabledCommand(label: String?) = commands[label?.lowercase()]?.takeIf { it.plugin.isEnabled }

    fun dispatch(sender: CommandSender, line: String): Boolean {
        val words = line.removePrefix("/").split(" ").filter { it.isNotEmpty() }
        val command = enabledCommand(words.firstOrNull()) ?: return false.also { sender.sendMessage("Unknown command.") }
        return command.executor!!.onCommand(sender, command, words[0], words.drop(1).toTypedArray())
    }

    fun tabComplete(sender: CommandSender, line: String): List<String> {
        val words = line.removePrefix("/").split(" ")
        val command = enabledCommand(words[0]) ?: return emptyList()
        return command.tabCompleter?.onTabComplete(sender, command, words[0], words.drop(1).toTypedArray()).orEmpty()
    }

    /** Clicks a slot of the open menu; an item that no handler protects is taken out of it. */
    fun click(player: Player, slot: Int) {
        val view = player.openView ?: return print(player.name, "has no menu open")
        val event = InventoryClickEvent(view, slot)
        pluginManager.callEvent(event)
        val inventory = event.clickedInventory
        if (!event.isCancelled && inventory?.getItem(slot) != null) {
            inventory.setItem(slot, null)
            print(player.name, "took the item from slot $slot")
        }
    }

    fun chat(player: Player, message: String) {
        // The chat event fires on the caller's thread here, unlike Paper, which fires
        // AsyncPlayerChatEvent for player chat off the main thread.
        val event = AsyncPlayerChatEvent(player, message)
        pluginManager.callEvent(event)
        if (!event.isCancelled) onlinePlayers.forEach { it.sendMessage("<${player.name}> $message") }
    }

    fun print(receiver: String, text: String) = println("[$receiver] $text")

    fun plain(text: Component?) = if (text == null) "" else PlainTextComponentSerializer.plainText().serialize(text)

    fun show(player: Player, inventory: Inventory) {
        print(player.name, "menu \"${plain(inventory.title)}\" (${inventory.size} slots)")
        for (slot in 0 until inventory.size) {
            val item = inventory.getItem(slot) ?: continue
            val meta = item.itemMeta!!
            val head = (meta as? SkullMeta)?.let { skull ->
                skull.owner?.let { " (head of $it)" } ?: if (skull.playerProfile != null) " (textured head)" else ""
            }.orEmpty()
            val lore = meta.lore.orEmpty().joinToString("") { " | " + plain(it) }
            println("  $slot: ${item.type} \"${plain(meta.name)}\"$head$lore")
        }
    }
}

