/*
 * Stand-in for the Bukkit/Paper API, written for this project: a player spreads the cursor's items
 * over several slots of a view. The server carries out the new items and the cursor left when no
 * listener cancels it.
 */
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final ItemStack newCursor;
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.newItems = newItems;
    }

    /** What stays on the cursor after the drag. */
    public ItemStack getCursor() {
        return newCursor;
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }

    /** The stack each raw slot will hold. */
    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
