/*
 * Tags a paged menu inventory with the page it shows, and that page can change in place. The
 * inventory is attached after construction because createInventory takes the holder first, so
 * getInventory returns null until setInventory runs.
 */
package jn.willfrydev.xcoinflip.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class CoinflipHolder implements InventoryHolder {
    private Inventory inventory;
    private int currentPage;

    public CoinflipHolder(int currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
