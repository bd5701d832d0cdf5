/*
 * Stand-in for the Bukkit/Paper API, written for this project: a smithing table works out its result.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareSmithingEvent extends PrepareInventoryResultEvent {

    public PrepareSmithingEvent(InventoryView inventory, ItemStack result) {
        super(inventory, result);
    }

    @Override
    public SmithingInventory getInventory() {
        return (SmithingInventory) super.getInventory();
    }
}
