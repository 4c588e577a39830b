/*
 * Marks inventories built by the create menu; `setInventory` must run before `getInventory`, or
 * the lateinit access throws.
 */
package jn.willfrydev.xcoinflip.gui

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

class CreateHolder : InventoryHolder {
    private lateinit var inventory: Inventory

    override fun getInventory(): Inventory = inventory

    fun setInventory(inv: Inventory) {
        inventory = inv
    }
}
