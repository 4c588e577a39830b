// Stand-in for Paper's org.bukkit.inventory.InventoryHolder, not the real API. Java, as in Paper, so that
// Kotlin reads a Java holder's getInventory/setInventory as the property `inventory`.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
