/*
 * Inventory holder whose inventory is assigned after creation; getInventory throws if called
 * before setInventory.
 */
package jn.willfrydev.xcoinflip.gui

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

class StatsHolder : InventoryHolder {
    private lateinit var inventory: Inventory
    override fun getInventory(): Inventory = inventory
    fun setInventory(inv: Inventory) {
        this.inventory = inv
    }
}
