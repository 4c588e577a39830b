/*
 * Runs the coinflip command. With no arguments or with "menu" it opens the game GUI at page 0, and
 * "stats" opens a statistics GUI. "help" and any unknown subcommand send a help block. "reload"
 * reloads the plugin, and "create" stakes money on a new game. A create request goes through
 * parseAmount, then the configured minimum and maximum, then the economy balance check, then a
 * withdrawal, and is finally stored through the database manager. The withdrawal is refunded if
 * storing fails. onTabComplete suggests subcommands, plus sample amounts written in forms that
 * parseAmount accepts.
 */
package jn.willfrydev.xcoinflip.commands

import jn.willfrydev.xcoinflip.XCoinFlip
import jn.willfrydev.xcoinflip.gui.CoinflipGUI
import jn.willfrydev.xcoinflip.gui.StatsGUI
import jn.willfrydev.xcoinflip.utils.ColorUtils
import jn.willfrydev.xcoinflip.utils.MessageUtils

import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player

class CoinflipCommand(private val plugin: XCoinFlip, private val guiManager: CoinflipGUI) : CommandExecutor, TabCompleter {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        val config = plugin.config
        // Both permission values treat "default" and "none" as meaning no check. Any other string
        // is tested as a permission node.
        val usePerm = config.getString("Permissions.UseCommand", "default")!!
        val adminPerm = config.getString("Permissions.AdminCommand", "xcoinflip.admin")!!

        if (usePerm != "default" && usePerm != "none") {
            if (!sender.hasPermission(usePerm)) {
                MessageUtils.sendMessage(plugin, sender, "Messages.NoPermission")
                return true
            }
        }

        // A bare command opens the menu for players only. The console gets a fixed reply.
        if (args.isEmpty()) {
            if (sender is Player) {
                guiManager.open(sender, 0) 
            } else {
                sender.sendMessage("Solo jugadores pueden abrir el menú.")
            }
            return true
        }

        if (args[0].equals("help", ignoreCase = true)) {
            sendHelpMessage(sender, adminPerm)
            return true
        }

        when (args[0].lowercase()) {
            "create" -> {
                if (sender !is Player) return true
                if (args.size < 2) {
                    MessageUtils.sendMessage(plugin, sender, "Messages.UseCreateCommand")
                    return true
                }
                val inputAmount = args[1]
                // Text that parseAmount cannot read comes back as null and gets the same reply as
                // zero or negative amounts.
                val amount: Double? = parseAmount(inputAmount)
                if (amount == null || amount <= 0) {
                    MessageUtils.sendMessage(plugin, sender, "Messages.InvalidAmount")
                    return true
                }

                val minAmount = config.getDouble("Settings.MinAmount", 1000.0)
                if (amount < minAmount) {
                    // "%,.0f" groups thousands and drops decimals, so a minimum of 1000.0 shows as
                    // "1,000" in an English locale. The separator follows the default locale.
                    val formattedMin = String.format("%,.0f", minAmount)
                    MessageUtils.sendMessage(plugin, sender, "Messages.MinAmount", mapOf("%amount%" to formattedMin))
                    return true
                }

                val maxAmount = config.getDouble("Settings.MaxAmount", 1000000.0)
                if (amount > maxAmount) {
                    val formattedMax = String.format("%,.0f", maxAmount)
                    MessageUtils.sendMessage(plugin, sender, "Messages.MaxAmount", mapOf("%amount%" to formattedMax))
                    return true
                }

                val econ = plugin.economy
                // The economy can be absent. In that case creation stops before any balance check
                // or withdrawal.
                if (econ == null) {
                    sender.sendMessage(ColorUtils.translate(sender, "&#ff5555Error: El sistema de economía no está disponible."))
                    return true
                }

                if (!econ.has(sender, amount)) {
                    MessageUtils.sendMessage(plugin, sender, "Messages.NotEnoughMoney")
                    return true
                }

                // The stake is taken before the game is saved. If createGame returns false, the
                // same amount is deposited back so the player's balance is restored.
                econ.withdrawPlayer(sender, amount)
                if (!plugin.dbManager.createGame(sender.uniqueId, sender.name, amount)) {
                    econ.depositPlayer(sender, amount)
                    sender.sendMessage(ColorUtils.translate(sender, "&#ff5555Error: No se pudo guardar el juego."))
                    return true
                }
                
                val formattedAmount = String.format("%,.0f", amount)
                MessageUtils.sendMessage(plugin, sender, "Messages.GameCreated", mapOf("%amount%" to formattedAmount))

                val mConfig = plugin.messagesConfig
                val abEnabled = mConfig.getBoolean("ActionBar.Enabled", true)
                // The broadcast needs both the messages-file toggle and the main config toggle to
                // be true.
                val bcEnabled = plugin.config.getBoolean("Settings.BroadcastCreation", true)

                if (abEnabled && bcEnabled) {
                    val globalMsgRaw = mConfig.getString("ActionBar.CreatedGlobal", "")
                    val globalMsg = globalMsgRaw!!
                        .replace("%player%", sender.name)
                        .replace("%amount%", String.format("%,.0f", amount))

                    // Reinicia el formato antes de cada color hex
                    val cleanGlobal = globalMsg.replace("&#", "&r&#")

                    // Every online player, the creator included, gets the notice. It is translated
                    // separately for each viewer.
                    for (p in Bukkit.getOnlinePlayers()) {
                        p.sendActionBar(ColorUtils.translate(p, cleanGlobal))
                    }
                }
            }
            "menu" -> {
                if (sender is Player) {
                    guiManager.open(sender, 0)
                } else {
                    sender.sendMessage("Solo jugadores pueden abrir el menú.")
                }
            }
            "stats" -> {
                if (sender is Player) {
                    StatsGUI(plugin, plugin.dbManager).open(sender)
                } else {
                    sender.sendMessage("Solo jugadores pueden abrir las estadísticas.")
                }
            }
            "reload" -> {
                // The reload check follows the same rule as the use permission, so "default" or
                // "none" lets any sender reload.
                if (adminPerm != "default" && adminPerm != "none") {
                    if (!sender.hasPermission(adminPerm)) {
                        MessageUtils.sendMessage(plugin, sender, "Messages.NoPermission")
                        return true
                    }
                }
                plugin.reloadPlugin()
                MessageUtils.sendMessage(plugin, sender, "Messages.Reload")
            }
            else -> sendHelpMessage(sender, adminPerm)
        }
        return true
    }

    private fun sendHelpMessage(sender: CommandSender, adminPerm: String) {
        // This check does not skip "default" or "none". It tests adminPerm as a node directly, and
        // operators always get the admin block.
        val path = if (sender.hasPermission(adminPerm) || sender.isOp) "Help.Admin" else "Help.Player"
        MessageUtils.sendRawMessage(plugin, sender, path)
    }

    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String> {
        // For the first argument, the suggestions are the subcommands matching the typed prefix,
        // case-insensitively. "reload" is offered only to holders of the admin node or operators.
        if (args.size == 1) {
            val adminPerm = plugin.config.getString("Permissions.AdminCommand", "xcoinflip.admin")
            val options = mutableListOf("help", "menu", "stats", "create")
            if (sender.hasPermission(adminPerm!!) || sender.isOp) {
                options.add("reload")
            }
            return options.filter { it.startsWith(args[0], ignoreCase = true) }
        }

        if (args.size == 2 && args[0].equals("create", ignoreCase = true)) {
            // The samples cover each parsing form: suffixed values, a comma-grouped value and
            // plain numbers.
            val amounts = listOf("1k", "10k", "50k", "100k", "1m", "10m", "1,000", "5000", "10000")
            return amounts.filter { it.startsWith(args[1], ignoreCase = true) }
        }

        return emptyList()
    }

    private fun parseAmount(input: String): Double? {
        // Commas are removed and the text is lowercased before the suffix check. For example,
        // "2.5M" becomes "2.5m", which gives a multiplier of 1,000,000 and a result of
        // 2,500,000.0, and "1,000" becomes 1000.0.
        var str = input.replace(",", "").lowercase()
        var multiplier = 1.0
        // Only one trailing suffix is stripped. "5kk" becomes "5k", which fails to parse and
        // yields null.
        when {
            str.endsWith("k") -> { multiplier = 1000.0; str = str.dropLast(1) }
            str.endsWith("m") -> { multiplier = 1000000.0; str = str.dropLast(1) }
            str.endsWith("b") -> { multiplier = 1000000000.0; str = str.dropLast(1) }
            str.endsWith("t") -> { multiplier = 1000000000000.0; str = str.dropLast(1) }
        }
        // A parse failure becomes null rather than an exception, so onCommand can report it as an
        // invalid amount.
        return try { str.toDouble() * multiplier } catch (e: NumberFormatException) { null }
    }
}
