/*
 * Stand-in for the Bukkit/Paper API, written for this project: a station (anvil, smithing table,
 * grindstone) works out the result it will show. Its subclasses share this class's listeners.
 */
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareInventoryResultEvent extends InventoryEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private ItemStack result;

    public PrepareInventoryResultEvent(InventoryView inventory, ItemStack result) {
        super(inventory);
        this.result = result;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
