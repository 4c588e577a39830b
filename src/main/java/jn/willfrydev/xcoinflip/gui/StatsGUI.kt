/*
 * Builds and opens a per-player statistics inventory whose title, size, filler and stats item all
 * come from the StatsGUI section of plugin.guiConfig. open creates the inventory around a
 * StatsHolder, places filler copies, then reads the player's stats from DatabaseManager into the
 * stats item's lore before showing it. Configured slots outside 0 until size are silently skipped.
 */
package jn.willfrydev.xcoinflip.gui

import jn.willfrydev.xcoinflip.XCoinFlip
import jn.willfrydev.xcoinflip.database.DatabaseManager
import jn.willfrydev.xcoinflip.utils.ColorUtils
import jn.willfrydev.xcoinflip.utils.SkullUtils
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.ItemMeta
import org.bukkit.inventory.meta.SkullMeta

class StatsGUI(private val plugin: XCoinFlip, private val dbManager: DatabaseManager) {

    fun open(player: Player) {
        val guiConfig = plugin.guiConfig
        
        val title = ColorUtils.translate(player, guiConfig.getString("StatsGUI.Title", "        Estadísticas ▸ Personal")!!)
        val size = guiConfig.getInt("StatsGUI.Size", 27)
        
        val holder = StatsHolder()
        // The holder is created first and handed the inventory afterwards, since the inventory
        // exists only once createInventory returns.
        val inv = Bukkit.createInventory(holder, size, title)
        holder.setInventory(inv)
        
        // Filler
        if (guiConfig.getBoolean("StatsGUI.Filler.Enabled", true)) {
            val materialStr = guiConfig.getString("StatsGUI.Filler.Material", "BLACK_STAINED_GLASS_PANE")!!
            // Unknown names make valueOf throw and fall back to black glass panes; uppercasing
            // first lets lowercase names match.
            val material = try { Material.valueOf(materialStr.uppercase()) } catch (e: Exception) { Material.BLACK_STAINED_GLASS_PANE }
            val fillerItem = ItemStack(material)
            val fillerMeta = fillerItem.itemMeta
            if (fillerMeta != null) {
                val name = guiConfig.getString("StatsGUI.Filler.Name", " ")!!
                fillerMeta.displayName(ColorUtils.translate(player, name))
            }
            if (fillerMeta != null) fillerItem.itemMeta = fillerMeta
            
            guiConfig.getIntegerList("StatsGUI.Filler.Slots").forEach { slot ->
                if (slot in 0..size - 1) {
                    // Each slot gets its own clone; with size 27, slots -1 or 27 are dropped.
                    inv.setItem(slot, fillerItem.clone())
                }
            }
        }
        
        // Stats Item
        val stats = dbManager.getPlayerStats(player.uniqueId)
        
        val statsSlot = guiConfig.getInt("StatsGUI.StatsItem.Slot", 13)
        val materialStr = guiConfig.getString("StatsGUI.StatsItem.Material", "%player_head%") ?: "%player_head%"
        
        val item: ItemStack
        val meta: ItemMeta?
        
        if (materialStr.equals("%player_head%", ignoreCase = true)) {
            item = ItemStack(Material.PLAYER_HEAD)
            val skullMeta = item.itemMeta as SkullMeta
            skullMeta.owner = player.name
            meta = skullMeta
        } else if (materialStr.startsWith("basehead-", ignoreCase = true)) {
            val base64 = materialStr.substring("basehead-".length)
            item = SkullUtils.getSkullFromBase64(base64)
            meta = item.itemMeta
        } else {
            val material = try { Material.valueOf(materialStr.uppercase()) } catch (e: Exception) { Material.BOOK }
            item = ItemStack(material)
            meta = item.itemMeta
        }
        
        if (meta != null) {
            // %player% is substituted before colour translation, so the name is inserted into the
            // raw template.
            val name = guiConfig.getString("StatsGUI.StatsItem.Name", "&#ffff55▸ Tus estadísticas")!!.replace("%player%", player.name)
            meta.displayName(ColorUtils.translate(player, name))
            
            val loreOriginal = guiConfig.getStringList("StatsGUI.StatsItem.Lore")
            // Counts are grouped integers, money values are rounded to whole grouped numbers and
            // winrate keeps one decimal, e.g. totalWon 1234.6 gives "1,235" and winrate 66.666
            // gives "66.7", with separators from the JVM default locale.
            val lore = loreOriginal.map { line ->
                line.replace("%wins%", String.format("%,d", stats.wins))
                    .replace("%losses%", String.format("%,d", stats.losses))
                    .replace("%total_won%", String.format("%,.0f", stats.totalWon))
                    .replace("%total_lost%", String.format("%,.0f", stats.totalLost))
                    .replace("%total_wagered%", String.format("%,.0f", stats.totalWagered))
                    .replace("%net_profit%", String.format("%,.0f", stats.netProfit))
                    .replace("%winrate%", String.format("%.1f", stats.winrate))
            }
            meta.lore(ColorUtils.translate(player, lore))
            item.itemMeta = meta
        }
        
        // An out-of-range slot hides the stats item but the inventory still opens.
        if (statsSlot in 0..size - 1) {
            inv.setItem(statsSlot, item)
        }
        
        player.openInventory(inv)
    }
}
