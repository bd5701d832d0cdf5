/*
 * Stand-in for the Bukkit/Paper API, written for this project: an anvil works out its result.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends PrepareInventoryResultEvent {

    public PrepareAnvilEvent(InventoryView inventory, ItemStack result) {
        super(inventory, result);
    }

    @Override
    public AnvilInventory getInventory() {
        return (AnvilInventory) super.getInventory();
    }
}
