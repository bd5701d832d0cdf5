/*
 * Stand-in for the Bukkit/Paper API, written for this project: a crafting grid works out the
 * result it will show; listeners may change it through the inventory.
 */
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

public class PrepareItemCraftEvent extends InventoryEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PrepareItemCraftEvent(InventoryView view) {
        super(view);
    }

    @Override
    public CraftingInventory getInventory() {
        return (CraftingInventory) super.getInventory();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
