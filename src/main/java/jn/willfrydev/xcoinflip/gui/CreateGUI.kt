/*
 * Builds the bet-creation menu from `createConfig`, with the pending amount for each player kept
 * in the shared `playerAmounts` map keyed by UUID. `open` seeds that amount and then calls
 * `buildInventory`, which lays out items in layers: filler, adjust buttons, summary, custom,
 * finalize and extra items. Except for filler, each item gets a string under `actionKey` when it
 * has item meta, so a click can be mapped back to its action; adjust buttons also store a numeric
 * step under `deltaKey`. `cleanup` drops a player's stored amount.
 */
package jn.willfrydev.xcoinflip.gui

import java.util.UUID

import jn.willfrydev.xcoinflip.XCoinFlip
import jn.willfrydev.xcoinflip.utils.ColorUtils
import jn.willfrydev.xcoinflip.utils.SkullUtils

import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType

class CreateGUI(private val plugin: XCoinFlip) {

    /**
     * Values written under this key are "adjust", "summary", "custom", "finalize" or "extra_"
     * followed by the configured Action.
     */
    val actionKey = NamespacedKey(plugin, "create_action")
    val deltaKey  = NamespacedKey(plugin, "create_delta")

    companion object {
        // Held in the companion object, so every `CreateGUI` instance shares it; entries stay
        // until `cleanup` removes them.
        val playerAmounts = mutableMapOf<UUID, Double>()
    }

    fun open(player: Player, initialAmount: Double? = null) {
        if (initialAmount != null) {
            playerAmounts[player.uniqueId] = initialAmount
        } else {
            // `putIfAbsent` keeps an amount left from an earlier opening, so reopening without an
            // argument does not reset it to 0.
            playerAmounts.putIfAbsent(player.uniqueId, 0.0)
        }
        player.openInventory(buildInventory(player))
    }

    @Suppress("DEPRECATION")
    fun buildInventory(player: Player): Inventory {
        val cfg   = plugin.createConfig
        val size  = cfg.getInt("CreateGUI.Size", 18)
        val title = ColorUtils.translate(player, cfg.getString("CreateGUI.Title") ?: "Ingresa la cantidad a apostar")

        val holder = CreateHolder()
        val inv = Bukkit.createInventory(holder, size, title)
        holder.setInventory(inv)

        val current = playerAmounts.getOrDefault(player.uniqueId, 0.0)

        // 1) Filler
        if (cfg.getBoolean("CreateGUI.Filler.Enabled", true)) {
            val mat  = cfg.getString("CreateGUI.Filler.Material", "BLACK_STAINED_GLASS_PANE")!!
            val name = cfg.getString("CreateGUI.Filler.Name", " ")!!
            val lore = cfg.getStringList("CreateGUI.Filler.Lore")
            val fillItem = buildItem(player, mat, name, lore)
            // Slots outside 0 until size are ignored, e.g. slot 18 when size is 18.
            cfg.getIntegerList("CreateGUI.Filler.Slots").forEach { slot ->
                if (slot in 0 until size) inv.setItem(slot, fillItem.clone())
            }
        }

        // 2) Ítems de ajuste
        val rawItems: List<*> = cfg.getMapList("CreateGUI.AdjustItems")
        rawItems.forEach { entry ->
            val map = entry as? Map<*, *> ?: return@forEach
            val slot   = map["Slot"]     as? Int    ?: return@forEach
            val mat    = map["Material"] as? String ?: "PAPER"
            val name   = map["Name"]     as? String ?: " "
            val lore   = map["Lore"]     as? List<String> ?: emptyList()
            // A Double delta is truncated, e.g. 2.9 becomes 2.
            val delta  = (map["Delta"]).toLong()

            val item = buildItem(player, mat, name, lore)
            item.itemMeta?.let { meta ->
                meta.persistentDataContainer.set(actionKey, PersistentDataType.STRING, "adjust")
                meta.persistentDataContainer.set(deltaKey,  PersistentDataType.LONG,   delta)
                item.itemMeta = meta
            }

            // Later layers overwrite earlier ones in the same slot: extra over finalize over
            // custom over summary over adjust over filler.
            if (slot in 0 until size) inv.setItem(slot, item)
        }

        // 3) Summary item
        val summarySlot = cfg.getInt("CreateGUI.SummaryItem.Slot", 4)
        if (summarySlot in 0 until size) {
            inv.setItem(summarySlot, buildSummaryItem(player, current))
        }

        // 4) Custom item
        placeAction(player, inv, size, "CreateGUI.CustomItem", "custom", 17)

        // 5) Finalize item
        placeAction(player, inv, size, "CreateGUI.FinalizeItem", "finalize", 9)

        // 6) Extra items
        val extraRaw = cfg.getMapList("CreateGUI.ExtraItems")
        extraRaw.forEach { map ->
            val slot   = map["Slot"]     as? Int          ?: return@forEach
            val mat    = map["Material"] as? String       ?: "PAPER"
            val name   = map["Name"]     as? String       ?: " "
            val lore   = map["Lore"]     as? List<String> ?: emptyList()
            val action = map["Action"]   as? String       ?: "none"

            val item = buildItem(player, mat, name, lore)
            item.itemMeta?.let { meta ->
                meta.persistentDataContainer.set(actionKey, PersistentDataType.STRING, "extra_$action")
                item.itemMeta = meta
            }

            if (slot in 0 until size) inv.setItem(slot, item)
        }

        return inv
    }

    fun buildSummaryItem(player: Player, amount: Double): ItemStack {
        val cfg     = plugin.createConfig
        val mat     = cfg.getString("CreateGUI.SummaryItem.Material", "OAK_SIGN")!!
        val name    = cfg.getString("CreateGUI.SummaryItem.Name", "&fResumen de apuesta")!!
        val loreRaw = cfg.getStringList("CreateGUI.SummaryItem.Lore")
        // Rounds to a whole number with grouping, e.g. 1234.5 gives "1,235" in an English locale;
        // the separator follows the default locale.
        val formatted = String.format("%,.0f", amount)
        val lore = loreRaw.map { it.replace("%amount%", formatted) }

        val item = buildItem(player, mat, name, lore)
        // An item without meta is returned untagged.
        val meta = item.itemMeta ?: return item
        meta.persistentDataContainer.set(actionKey, PersistentDataType.STRING, "summary")
        item.itemMeta = meta
        return item
    }

    private fun placeAction(
        player: Player, inv: Inventory, size: Int,
        path: String, action: String, defaultSlot: Int
    ) {
        val cfg  = plugin.createConfig
        val slot = cfg.getInt("$path.Slot", defaultSlot)
        val mat  = cfg.getString("$path.Material", "PAPER")!!
        val name = cfg.getString("$path.Name", " ")!!
        val lore = cfg.getStringList("$path.Lore")

        val item = buildItem(player, mat, name, lore)
        item.itemMeta?.let { meta ->
            meta.persistentDataContainer.set(actionKey, PersistentDataType.STRING, action)
            item.itemMeta = meta
        }

        if (slot in 0 until size) inv.setItem(slot, item)
    }

    private fun buildItem(player: Player, matStr: String, name: String, lore: List<String>): ItemStack {
        // "basehead-" is 9 characters, so the rest of the string is handed to `SkullUtils` as the
        // texture value.
        val item = if (matStr.startsWith("basehead-", ignoreCase = true)) {
            SkullUtils.getSkullFromBase64(matStr.substring(9))
        } else {
            // Unknown material names fall back to `PAPER` instead of failing the whole menu.
            val mat = try { Material.valueOf(matStr.uppercase()) } catch (_: Exception) { Material.PAPER }
            ItemStack(mat)
        }
        val meta = item.itemMeta ?: return item
        meta.displayName(ColorUtils.translate(player, name))
        // Lore is only set when non-empty, so an empty config list leaves the item's default lore.
        if (lore.isNotEmpty()) meta.lore(ColorUtils.translate(player, lore))
        item.itemMeta = meta
        return item
    }

    /**
     * Converts numbers parsed from the config map; any other type, including null, yields 0.
     */
    private fun Any?.toLong(): Long = when (this) {
        is Int    -> this.toLong()
        is Long   -> this
        is Double -> this.toLong()
        else      -> 0L
    }

    /**
     * Without this call, a player's amount stays in the shared map after the menu closes.
     */
    fun cleanup(uuid: UUID) {
        playerAmounts.remove(uuid)
    }
}
