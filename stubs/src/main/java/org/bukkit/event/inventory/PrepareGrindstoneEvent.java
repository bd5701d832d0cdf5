/*
 * Stand-in for the Bukkit/Paper API, written for this project: a grindstone works out its result.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareGrindstoneEvent extends PrepareInventoryResultEvent {

    public PrepareGrindstoneEvent(InventoryView inventory, ItemStack result) {
        super(inventory, result);
    }

    @Override
    public GrindstoneInventory getInventory() {
        return (GrindstoneInventory) super.getInventory();
    }
}
