/*
 * Stand-in for the Bukkit/Paper API, written for this project: a player takes the result of a
 * crafting grid.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class CraftItemEvent extends InventoryClickEvent {

    public CraftItemEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action,
                          ItemStack current, ItemStack cursor) {
        super(view, rawSlot, click, action, current, cursor);
    }

    @Override
    public CraftingInventory getInventory() {
        return (CraftingInventory) super.getInventory();
    }
}
