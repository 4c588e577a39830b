package jn.willfrydev.xcoinflip

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import jn.willfrydev.xcoinflip.gui.CreateGUI
import jn.willfrydev.xcoinflip.listeners.CoinflipListener
import org.bukkit.Server
import org.bukkit.entity.Player
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/** Starts the stand-in server with xCoinFlip loaded from the test class path, as its console would. */
abstract class ServerTest {
    @TempDir lateinit var folder: File
    lateinit var server: Server
    lateinit var plugin: XCoinFlip
    private val output = ByteArrayOutputStream()
    private val stdout = System.out
    private val stderr = System.err

    @BeforeEach
    fun start() {
        // Stderr goes to the same buffer, so exceptions show up in printed.
        System.setOut(PrintStream(output, true, "UTF-8"))
        System.setErr(System.out)
        server = Server(folder)
        plugin = server.load(javaClass.classLoader) as XCoinFlip
    }

    @AfterEach
    fun stop() {
        server.stop()
        System.setOut(stdout)
        System.setErr(stderr)
        // These static maps outlive the server, so they are cleared to keep one test's prompts and
        // amounts out of the next.
        CoinflipListener.activeTransactions.clear()
        CoinflipListener.chatAmountPrompts.clear()
        CreateGUI.playerAmounts.clear()
    }

    /** What the server printed so far. */
    val printed get() = output.toString("UTF-8")

    /**
     * The money is deposited after joining; the default is none.
     */
    fun join(name: String, money: Double = 0.0) = server.join(name).also { server.economy.depositPlayer(it, money) }

    fun balance(player: Player) = server.economy.balance(player.uniqueId)

    fun Player.run(command: String) = performCommand(command)

    /** The open menu's title. */
    fun Player.title() = server.plain(openView!!.topInventory.title)

    /** The open menu's items by slot, each as its material, name and lore in plain text. */
    fun Player.menu(): Map<Int, String> {
        val inventory = openView?.topInventory ?: return emptyMap()
        return (0 until inventory.size).mapNotNull { slot ->
            val item = inventory.getItem(slot) ?: return@mapNotNull null
            val meta = item.itemMeta!!
            // Builds "MATERIAL | name | lore…"; an empty lore line leaves a blank segment, as in
            // "|  |".
            slot to (listOf(item.type.name, server.plain(meta.name)) + meta.lore.orEmpty().map(server::plain)).joinToString(" | ")
        }.toMap()
    }

    fun Player.click(slot: Int) = server.click(this, slot)
}
