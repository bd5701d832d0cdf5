/*
 * Stand-in for the Bukkit/Paper API, written for this project: a set of item slots.
 */
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory extends Iterable<ItemStack> {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the items, stacking where they fit; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    void clear();

    InventoryType getType();

    InventoryHolder getHolder();
}
