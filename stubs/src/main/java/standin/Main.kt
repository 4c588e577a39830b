// Stand-in host for a Paper server, not the real one: the scheduler's tick clock, the "Vault" and
// "PlaceholderAPI" plugins, and the console that reads a player's actions a line at a time.
package standin

import java.io.File
import java.net.URLClassLoader
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import net.milkbowl.vault.economy.Economy
import org.bukkit.OfflinePlayer
import org.bukkit.Server
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.bukkit.scheduler.BukkitTask

class Scheduler : BukkitScheduler {
    private val tasks = mutableListOf<BukkitTask>()
    private var tick = 0L

    override fun runTask(plugin: Plugin, task: Runnable) = runTaskLater(plugin, task, 0)
    override fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long) = runTaskTimer(plugin, task, delay, 0)
    override fun runTaskTimer(plugin: Plugin, task: Runnable, delay: Long, period: Long) =
        BukkitTask(task, tick + maxOf(delay, 1), period).also { tasks += it }

    /** Advances the clock [ticks] ticks, running each task that falls due. */
    fun tick(ticks: Int = 1) = repeat(ticks) {
        tick++
        for (task in tasks.toList()) {
            if (task.isCancelled || task.next > tick) continue
            if (task.period > 0) task.next += task.period else task.cancel()
            try { task.task.run() } catch (e: Exception) { e.printStackTrace() }
        }
        tasks.removeAll { it.isCancelled }
    }
}

/** Balances by player UUID, everyone starting at 0. */
class MemoryEconomy : Economy {
    private val balances = mutableMapOf<UUID, Double>()
    fun balance(id: UUID) = balances[id] ?: 0.0
    override fun has(player: OfflinePlayer, amount: Double) = balance(player.uniqueId) >= amount
    /**
     * Withdrawal and deposit return a Boolean here, whereas Vault's return an EconomyResponse; a
     * withdrawal above the balance returns false and changes nothing.
     */
    override fun withdrawPlayer(player: OfflinePlayer, amount: Double) =
        has(player, amount).also { if (it) balances[player.uniqueId] = balance(player.uniqueId) - amount }
    override fun depositPlayer(player: OfflinePlayer, amount: Double) = true.also { balances[player.uniqueId] = balance(player.uniqueId) + amount }
}

class VaultPlugin : JavaPlugin() {
    override fun onEnable() = server.servicesManager.register(Economy::class.java, MemoryEconomy())
}

class PlaceholderPlugin : JavaPlugin()

/** Carries out one console line (see the README for the list). */
fun Server.console(line: String) {
    val words = line.trim().split(" ")
    val rest = line.trimStart().substringAfter(' ', "")
    val name = words.getOrElse(1) { "" }
    when {
        words[0].startsWith("/") -> dispatch(consoleSender, line.trim())
        words[0] == "join" -> join(name)
        words[0] == "give" -> economy.depositPlayer(OfflineEntry(uuidOf(name)), words[2].toDouble())
        words[0] == "balance" -> print("balance", "$name: %,.2f".format(economy.balance(uuidOf(name))))
        words[0] == "quit" -> player(name)?.let(::quit) ?: print(name, "is not online")
        words[0] == "op" -> player(name)?.let { it.isOp = true } ?: print(name, "is not online")
        else -> {
            val player = player(words[0]) ?: return print(words[0], "is not online")
            when {
                rest.startsWith("/") -> player.performCommand(rest.drop(1))
                name == "tab" -> print(player.name, "tab: " + tabComplete(player, rest.substringAfter(' ')).joinToString(", "))
                name == "click" -> click(player, words[2].toInt())
                name == "close" -> player.closeInventory()
                name == "chat" -> chat(player, rest.substringAfter(' '))
                name == "view" -> player.openView?.let { show(player, it.topInventory) } ?: print(player.name, "has no menu open")
                else -> print("CONSOLE", "Unknown line: $line")
            }
        }
    }
}

/** Starts in the current folder, loads every jar in ./plugins and runs 20 ticks a second between input lines. */
fun main() {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%3\$s] %4\$s: %5\$s%6\$s%n")
    val server = Server(File("."))
    File("plugins").listFiles { file -> file.name.endsWith(".jar") }?.forEach {
        server.load(URLClassLoader(arrayOf(it.toURI().toURL()), Server::class.java.classLoader))
    }
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) {
        generateSequence(::readLine).forEach(lines::put)
        lines.put("stop")
    }
    var nextTick = System.nanoTime()
    while (true) {
        val line = lines.poll(maxOf(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS)
        if (line?.trim() == "stop") break
        try {
            if (line != null && line.isNotBlank()) server.console(line)
            while (System.nanoTime() >= nextTick) {
                server.scheduler.tick()
                nextTick += 50_000_000
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    server.stop()
}
