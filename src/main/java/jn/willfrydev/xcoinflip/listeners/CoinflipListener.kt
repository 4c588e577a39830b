/*
 * Handles player input for a coinflip betting feature: clicks in the listing, creation, stats and
 * animation menus, chat replies that supply a bet amount, menu closes during an animation, and
 * player quits. Menus are told apart by the holder of the view's top inventory, and buttons by
 * values stored in each item's persistent data container. Three shared UUID sets in the companion
 * object carry state between events: a lock against repeated joins and two flags marking which
 * chat prompt a player is answering. Chat replies and the finalize button queue their menu opens
 * and commands with the scheduler.
 */
package jn.willfrydev.xcoinflip.listeners

import java.util.UUID

import jn.willfrydev.xcoinflip.XCoinFlip
import jn.willfrydev.xcoinflip.gui.CoinflipAnimationHolder
import jn.willfrydev.xcoinflip.gui.CoinflipGUI
import jn.willfrydev.xcoinflip.gui.CoinflipHolder
import jn.willfrydev.xcoinflip.gui.CreateGUI
import jn.willfrydev.xcoinflip.gui.CreateHolder
import jn.willfrydev.xcoinflip.gui.StatsHolder
import jn.willfrydev.xcoinflip.models.CoinflipAnimationTask
import jn.willfrydev.xcoinflip.utils.ColorUtils
import jn.willfrydev.xcoinflip.utils.MessageUtils

import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.persistence.PersistentDataType

class CoinflipListener(
    private val plugin: XCoinFlip,
    private val guiManager: CoinflipGUI,
    private val createGui: CreateGUI
) : Listener {

    companion object {
        /**
         * Clicks in the listing menu from a player in this set are ignored. An entry is added
         * before a game is cancelled or joined, and it is removed on each path that stops before
         * the animation starts.
         */
        val activeTransactions = mutableSetOf<UUID>()
        /**
         * Nothing in this listener adds to this set; onChat only consumes and clears entries.
         */
        val chatCreatePrompts = mutableSetOf<UUID>() // Chat input forwarded to /cf create
        /**
         * Added by the custom button, so the player's next chat message is parsed as an amount
         * instead of being broadcast.
         */
        val chatAmountPrompts = mutableSetOf<UUID>() // For CreateGUI custom button
    }

    @EventHandler
    fun onInventoryClick(event: InventoryClickEvent) {
        // Clicks by anything other than a player, or clicks outside any inventory, are left alone.
        val player = event.whoClicked as? Player ?: return
        val clickedInventory = event.clickedInventory ?: return
        val holder = clickedInventory.holder

        // The animation and stats menus are read-only. Every click is cancelled while either one
        // is the top inventory, including clicks in the player's own inventory below it.
        if (event.view.topInventory.holder is CoinflipAnimationHolder) {
            event.isCancelled = true
            return
        }

        if (event.view.topInventory.holder is StatsHolder) {
            event.isCancelled = true
            return
        }

        // In the creation menu each button carries an action string under actionKey. Items without
        // one do nothing.
        if (event.view.topInventory.holder is CreateHolder) {
            event.isCancelled = true

            val clickedItem = event.currentItem ?: return
            val itemMeta = clickedItem.itemMeta ?: return
            val pdc = itemMeta.persistentDataContainer

            val action = pdc.get(createGui.actionKey, PersistentDataType.STRING) ?: return

            when (action) {
                "adjust" -> {
                    // A missing delta adds zero, and a player with no stored amount starts at 0.0.
                    // For example, a +1000 button followed by a -500 button stores 500.0. No floor
                    // is applied at this step.
                    val delta = pdc.get(createGui.deltaKey, PersistentDataType.LONG) ?: 0L
                    val current = CreateGUI.playerAmounts.getOrDefault(player.uniqueId, 0.0)
                    val newAmt = current + delta
                    CreateGUI.playerAmounts[player.uniqueId] = newAmt
                    // Only the summary item is redrawn, at the configured slot (default 4),
                    // instead of rebuilding the whole menu.
                    val summarySlot = plugin.createConfig.getInt("CreateGUI.SummaryItem.Slot", 4)
                    event.view.topInventory.setItem(summarySlot, createGui.buildSummaryItem(player, newAmt))
                }

                "custom" -> {
                    // The menu is closed so the player can type; the amount arrives later through
                    // onChat.
                    player.closeInventory()
                    chatAmountPrompts.add(player.uniqueId)
                    // A configured prompt message is used when present; otherwise a built-in
                    // prompt is sent.
                    val prefix = plugin.messagesConfig.getString("Prefix", "") ?: ""
                    if (plugin.messagesConfig.contains("Messages.ChatCreatePrompt"))
                        MessageUtils.sendMessage(plugin, player, "Messages.ChatCreatePrompt")
                    else
                        player.sendMessage(ColorUtils.translate(player, "$prefix&#35e4b6Escribe la cantidad que quieres apostar (o &#ff5555cancelar&#35e4b6 para salir)."))
                }

                "finalize" -> {
                    val amount = CreateGUI.playerAmounts.getOrDefault(player.uniqueId, 0.0)
                    val minAmount = plugin.config.getDouble("Settings.MinAmount", 1000.0)
                    val maxAmount = plugin.config.getDouble("Settings.MaxAmount", 1000000.0)
                    // The amount <= 0 test rejects zero or negative totals even if MinAmount is
                    // configured at or below zero. With the defaults, 500 is refused as below
                    // 1000, and 2000000 is refused as above 1000000.
                    if (amount <= 0 || amount < minAmount) {
                        val prefix = plugin.messagesConfig.getString("Prefix", "") ?: ""
                        player.sendMessage(ColorUtils.translate(player, "${prefix}&#ff5555La cantidad mínima es ${String.format("%,.0f", minAmount)}."))
                        return
                    }
                    if (amount > maxAmount) {
                        val prefix = plugin.messagesConfig.getString("Prefix", "") ?: ""
                        player.sendMessage(ColorUtils.translate(player, "${prefix}&#ff5555La cantidad máxima es ${String.format("%,.0f", maxAmount)}."))
                        return
                    }
                    // The stored amount is removed, then the command is queued for the next tick.
                    // The double is written as text, so 5000.0 runs "cf create 5000.0".
                    CreateGUI.playerAmounts.remove(player.uniqueId)
                    player.closeInventory()
                    // Dispatch create command
                    Bukkit.getScheduler().runTask(plugin, Runnable {
                        player.performCommand("cf create $amount")
                    })
                }
                "extra_back" -> {
                    // The player's creation state is cleared before returning to the listing.
                    createGui.cleanup(player.uniqueId)
                    guiManager.open(player)
                }
            }
            // Any other action, or none, ends handling here, so the listing logic below never sees
            // creation-menu clicks.
            return
        }

        // From here on the top inventory is the game listing. Every click in that view is
        // cancelled, but only clicks inside the listing itself act as buttons.
        if (event.view.topInventory.holder !is CoinflipHolder) return

        event.isCancelled = true

        if (holder !is CoinflipHolder) return
        if (activeTransactions.contains(player.uniqueId)) return

        val clickedSlot = event.slot
        val currentItem = event.currentItem ?: return
        val guiConfig = plugin.guiConfig

        // Pagination buttons act only when the slot holds an arrow-type item, so any other item
        // placed in that slot does nothing. Previous also refuses to go below page 0.
        if (clickedSlot == guiConfig.getInt("GUI.Pagination.ItemPrevious.Slot", 48)) {
            if (currentItem.type.name.contains("ARROW") && holder.currentPage > 0)
                guiManager.open(player, holder.currentPage - 1)
            return
        }
        if (clickedSlot == guiConfig.getInt("GUI.Pagination.ItemNext.Slot", 50)) {
            if (currentItem.type.name.contains("ARROW"))
                guiManager.open(player, holder.currentPage + 1)
            return
        }
        if (clickedSlot == guiConfig.getInt("GUI.CreateGame.Slot", 49)) {
            player.closeInventory()
            createGui.open(player)
            return
        }
        // The empty-state slot may share a position with a game item. It acts as a create button
        // only when the item there is not a game.
        val isGame = currentItem.itemMeta?.persistentDataContainer?.has(guiManager.gameIdKey, PersistentDataType.INTEGER) == true
        if (clickedSlot == guiConfig.getInt("GUI.EmptyState.Slot", 13) && !isGame) {
            createGui.open(player)
            return
        }
        // The default of -1 never matches a real slot, so without configuration there is no close
        // button.
        if (clickedSlot == guiConfig.getInt("GUI.CloseButton.Slot", -1)) {
            player.closeInventory()
            return
        }


        val meta = currentItem.itemMeta ?: return
        if (!meta.persistentDataContainer.has(guiManager.gameIdKey, PersistentDataType.INTEGER)) return

        // The stored integer is the database id of the listed game. Reading it again from the
        // database catches games that were taken or cancelled after the menu was drawn.
        val gameId = meta.persistentDataContainer.get(guiManager.gameIdKey, PersistentDataType.INTEGER) ?: return
        val game = plugin.dbManager.getGame(gameId)
        if (game == null) {
            MessageUtils.sendMessage(plugin, player, "Messages.GameNotFound")
            player.closeInventory()
            return
        }

        // The player is locked before any database or economy change, so a second click cannot act
        // on the game twice.
        activeTransactions.add(player.uniqueId)

        // Clicking your own game cancels it: the record is deleted, its amount is refunded, and
        // the listing reopens on the same page.
        if (game.playerUuid == player.uniqueId) {
            plugin.dbManager.deleteGame(game.id)
            plugin.economy?.depositPlayer(player, game.amount)
            MessageUtils.sendMessage(plugin, player, "Messages.GameCancelled")
            guiManager.open(player, holder.currentPage)
            activeTransactions.remove(player.uniqueId)
            return
        }

        val econ = plugin.economy
        if (econ == null) {
            player.sendMessage(ColorUtils.translate(player, "&#ff5555Error: El sistema de economía no está disponible."))
            player.closeInventory()
            activeTransactions.remove(player.uniqueId)
            return
        }

        // Balance is checked before the game is deleted, so a player who cannot pay leaves the
        // game listed.
        if (!econ.has(player, game.amount)) {
            MessageUtils.sendMessage(plugin, player, "Messages.NotEnoughMoney")
            player.closeInventory()
            activeTransactions.remove(player.uniqueId)
            return
        }

        // The game is deleted first, then the menu is closed and the joiner's stake is withdrawn.
        // The creator is looked up as an OfflinePlayer because they may not be online.
        plugin.dbManager.deleteGame(game.id)
        player.closeInventory()
        econ.withdrawPlayer(player, game.amount)
        val creatorOffline = Bukkit.getOfflinePlayer(game.playerUuid)
        val animTask = CoinflipAnimationTask(plugin, creatorOffline, player, game.amount)
        // The task starts at once and repeats every 3 ticks.
        animTask.runTaskTimer(plugin, 0L, 3L)
    }

    @EventHandler
    fun onInventoryClose(event: InventoryCloseEvent) {
        val holder = event.inventory.holder
        // While the animation holder forbids closing, the same inventory is reopened one tick
        // later. The reopen is delayed because the close is still in progress during this event.
        if (holder is CoinflipAnimationHolder && !holder.canClose) {
            Bukkit.getScheduler().runTaskLater(plugin, Runnable { event.player.openInventory(event.inventory) }, 1L)
        }
    }

    @EventHandler
    fun onChat(event: AsyncPlayerChatEvent) {
        val player = event.player

        // This event may fire off the main thread. The message is cancelled so it is not
        // broadcast, and the flag is removed at once so each prompt consumes a single message.
        if (chatAmountPrompts.contains(player.uniqueId)) {
            event.isCancelled = true
            chatAmountPrompts.remove(player.uniqueId)
            val input = event.message
            // Cancel words are matched ignoring case and clear the creation state.
            if (input.equals("cancelar", true) || input.equals("cancel", true)) {
                createGui.cleanup(player.uniqueId)
                val prefix = plugin.messagesConfig.getString("Prefix", "") ?: ""
                player.sendMessage(ColorUtils.translate(player, "${prefix}&#ff5555Cancelado."))
                return
            }
            val parsed = parseAmount(input)
            // Unreadable or non-positive input ends the prompt; the player must start again with
            // /cf.
            if (parsed == null || parsed <= 0.0) {
                val prefix = plugin.messagesConfig.getString("Prefix", "") ?: ""
                player.sendMessage(ColorUtils.translate(player, "${prefix}&#ff5555Cantidad inválida. Inténtalo de nuevo con /cf"))
                return
            }
            // The menu is opened through the scheduler, seeded with the parsed amount.
            Bukkit.getScheduler().runTask(plugin, Runnable { createGui.open(player, parsed) })
            return
        }

        if (!chatCreatePrompts.contains(player.uniqueId)) return

        event.isCancelled = true
        chatCreatePrompts.remove(player.uniqueId)

        val amountStr = event.message
        if (amountStr.equals("cancelar", ignoreCase = true) || amountStr.equals("cancel", ignoreCase = true)) {
            if (plugin.messagesConfig.contains("Messages.ChatCreateCancelled"))
                MessageUtils.sendMessage(plugin, player, "Messages.ChatCreateCancelled")
            else {
                val prefix = plugin.messagesConfig.getString("Prefix", "") ?: ""
                player.sendMessage(ColorUtils.translate(player, "${prefix}&#ff5555Creación de juego cancelada."))
            }
            return
        }

        // The raw text goes to the command unparsed, so the command does any validation; typing 5k
        // runs "cf create 5k".
        Bukkit.getScheduler().runTask(plugin, Runnable { player.performCommand("cf create $amountStr") })
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        // Both prompt flags and the creation state are cleared, so a returning player does not
        // start with a pending prompt.
        chatCreatePrompts.remove(event.player.uniqueId)
        chatAmountPrompts.remove(event.player.uniqueId)
        createGui.cleanup(event.player.uniqueId)
    }

    // Parses amounts like 1000, 5k, 2.5m, 1b
    private fun parseAmount(input: String): Double? {
        val s = input.replace(",", "").lowercase().trim()
        val multiplier: Double
        val numStr: String
        when {
            s.endsWith("k") -> { multiplier = 1_000.0; numStr = s.dropLast(1) }
            s.endsWith("m") -> { multiplier = 1_000_000.0; numStr = s.dropLast(1) }
            s.endsWith("b") -> { multiplier = 1_000_000_000.0; numStr = s.dropLast(1) }
            else -> { multiplier = 1.0; numStr = s }
        }
        return try {
            numStr.toDouble() * multiplier
        } catch (e: NumberFormatException) {
            null
        }
    }
}
