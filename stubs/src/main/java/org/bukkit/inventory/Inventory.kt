// Stand-in for Paper's org.bukkit.inventory (Inventory, InventoryView, ItemStack), not the real API.
package org.bukkit.inventory

import net.kyori.adventure.text.Component
import org.bukkit.Material
import org.bukkit.entity.HumanEntity
import org.bukkit.inventory.meta.ItemMeta
import org.bukkit.inventory.meta.SkullMeta

class Inventory(val holder: InventoryHolder?, val size: Int, val title: Component) {
    private val items = arrayOfNulls<ItemStack>(size)
    fun setItem(slot: Int, item: ItemStack?) { items[slot] = item }
    fun getItem(slot: Int) = items[slot]
}

class InventoryView(val topInventory: Inventory, val player: HumanEntity)

class ItemStack(val type: Material) {
    /**
     * Setting itemMeta to null throws here, while Bukkit clears the meta instead.
     */
    private var meta: ItemMeta = if (type == Material.PLAYER_HEAD) SkullMeta() else ItemMeta()
    /** A copy of the item's meta; setting it stores a copy. */
    var itemMeta: ItemMeta?
        get() = meta.copy()
        set(value) { meta = value!!.copy() }

    fun clone() = ItemStack(type).also { it.meta = meta.copy() }
}
