/*
 * Plays the coin-flip animation for one game and then settles it. The constructor builds a single
 * inventory owned by a CoinflipAnimationHolder, fills every slot except the coin slot with the
 * configured filler, and opens that inventory for the joining player and, when online, for the
 * creator. Each run() call puts the next head in the coin slot until flips calls have passed. The
 * call after that picks a random winner, closes both views, pays and records both players,
 * messages whoever is online and cancels the task.
 */
package jn.willfrydev.xcoinflip.models

import jn.willfrydev.xcoinflip.XCoinFlip
import jn.willfrydev.xcoinflip.gui.CoinflipAnimationHolder
import jn.willfrydev.xcoinflip.listeners.CoinflipListener
import jn.willfrydev.xcoinflip.utils.ColorUtils
import jn.willfrydev.xcoinflip.utils.MessageUtils
import kotlin.random.Random
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.OfflinePlayer
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.SkullMeta
import org.bukkit.scheduler.BukkitRunnable

// Animación del lanzamiento: la moneda alterna las cabezas de ambos jugadores y al final paga al ganador
class CoinflipAnimationTask(
    private val plugin: XCoinFlip,
    private val creator: OfflinePlayer,
    private val player: Player,
    private val amount: Double
) : BukkitRunnable() {

    private val config = plugin.animationConfig
    private val holder = CoinflipAnimationHolder()
    private val slot = config.getInt("Animation.Slot", 13)
    private val flips = config.getInt("Animation.Flips", 10)
    private var runs = 0

    init {
        val size = config.getInt("Animation.Size", 27)
        val title = ColorUtils.translate(player, config.getString("Animation.Title", "&#ffd700Lanzando la moneda...")!!)
        val inventory = Bukkit.createInventory(holder, size, title)
        holder.setInventory(inventory)

        val fillerName = config.getString("Animation.Filler.Material")
        // A missing or unknown material name leaves filler null, so the slots stay empty instead
        // of failing the flip. Uppercasing lets the config write the name in any case.
        val filler = try { fillerName?.let { ItemStack(Material.valueOf(it.uppercase())) } } catch (e: Exception) { null }
        if (filler != null) {
            val meta = filler.itemMeta!!
            meta.displayName(ColorUtils.translate(player, config.getString("Animation.Filler.Name", " ")!!))
            filler.itemMeta = meta
            // Each slot gets its own clone rather than one shared stack.
            for (i in 0 until size) if (i != slot) inventory.setItem(i, filler.clone())
        }

        player.openInventory(inventory)
        // Both players view this one inventory, so every head change below shows to both. An
        // offline creator simply gets no view.
        creator.player?.openInventory(inventory)
    }

    override fun run() {
        // Calls are counted. With flips at 10, calls 1 to 10 each set a head: odd calls show the
        // creator's and even calls the joiner's. Call 11 settles.
        if (runs < flips) {
            runs++
            holder.getInventory().setItem(slot, head(if (runs % 2 == 1) creator else player))
            return
        }

        val creatorWins = Random.nextBoolean()
        val winner = if (creatorWins) creator else player
        val loser = if (creatorWins) player else creator
        // Both players staked amount, so a 5,000 game pays the winner 10,000.
        val pot = amount * 2

        // Set before the closes below, so the holder reports closing as allowed while they run.
        holder.canClose = true
        player.closeInventory()
        creator.player?.closeInventory()

        // Vault takes an OfflinePlayer here, so an offline creator is still paid and recorded.
        plugin.economy.depositPlayer(winner, pot)
        plugin.dbManager.updatePlayerStats(winner.uniqueId, true, amount, pot)
        plugin.dbManager.updatePlayerStats(loser.uniqueId, false, amount, pot)

        tell(winner, "Messages.FlipWon", loser)
        tell(loser, "Messages.FlipLost", winner)

        // Only the joiner's entry is removed, keyed by their UUID.
        CoinflipListener.activeTransactions.remove(player.uniqueId)
        // Without this, runs stays equal to flips, and every later call would settle again and pay
        // again.
        cancel()
    }

    private fun tell(target: OfflinePlayer, path: String, opponent: OfflinePlayer) {
        // An offline target gets no message; the payout above does not depend on it.
        val online = target.player ?: return
        // %,.0f groups thousands and drops decimals: 5000.0 becomes 5,000 under comma grouping.
        val placeholders = mapOf("%amount%" to "%,.0f".format(amount), "%opponent%" to (opponent.name ?: "?"))
        MessageUtils.sendMessage(plugin, online, path, placeholders)
    }

    private fun head(owner: OfflinePlayer): ItemStack {
        val item = ItemStack(Material.PLAYER_HEAD)
        val meta = item.itemMeta as SkullMeta
        @Suppress("DEPRECATION")
        meta.owner = owner.name
        val name = config.getString("Animation.HeadName", "&#ffff55%player%")!!
        // %player% becomes the head owner's name, or ? when unknown. Placeholders are then filled
        // for the joining player, whichever head this is.
        meta.displayName(ColorUtils.translate(player, name.replace("%player%", owner.name ?: "?")))
        item.itemMeta = meta
        return item
    }
}
