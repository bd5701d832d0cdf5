/*
 * Stand-in for the Bukkit/Paper API, written for this project: a crafting grid with its result slot.
 */
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {

    ItemStack[] getMatrix();

    ItemStack getResult();

    void setResult(ItemStack result);
}
