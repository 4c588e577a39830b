// Stand-in for Paper's org.bukkit.event.inventory (InventoryClickEvent, InventoryCloseEvent), not the real API.
package org.bukkit.event.inventory

import org.bukkit.inventory.InventoryView

class InventoryClickEvent(val view: InventoryView, val slot: Int) {
    var isCancelled = false
    val whoClicked get() = view.player
    /** The menu when the slot is one of its own, else null (the player's inventory is not kept). */
    val clickedInventory = view.topInventory.takeIf { slot in 0 until it.size }
    val currentItem get() = clickedInventory?.getItem(slot)
}

class InventoryCloseEvent(private val view: InventoryView) {
    val inventory get() = view.topInventory
    val player get() = view.player
}
