/*
 * Stand-in for the Bukkit/Paper API, written for this project: a player clicks a slot of a view.
 * The server moves the items after the event unless a listener cancels it. Its subclasses share
 * this class's listeners.
 */
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final ItemStack current;
    private final ItemStack cursor;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action,
                               ItemStack current, ItemStack cursor) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.current = current;
        this.cursor = cursor;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public InventoryAction getAction() {
        return action;
    }

    /** The item in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        return current;
    }

    /** The item on the player's cursor, or null. */
    public ItemStack getCursor() {
        return cursor;
    }

    /** The hotbar key pressed for a NUMBER_KEY click, otherwise -1. */
    public int getHotbarButton() {
        return -1;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
