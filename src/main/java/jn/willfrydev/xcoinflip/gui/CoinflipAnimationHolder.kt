/*
 * Holds the coin-flip animation inventory. The inventory is set after construction because
 * createInventory needs this holder first. canClose becomes true when the flip ends.
 */
package jn.willfrydev.xcoinflip.gui

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

class CoinflipAnimationHolder : InventoryHolder {
    private lateinit var inventory: Inventory
    var canClose = false

    override fun getInventory(): Inventory = inventory

    fun setInventory(inv: Inventory) {
        inventory = inv
    }
}
