/*
 * Stand-in for the Bukkit/Paper API, written for this project: a player's own inventory.
 */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    ItemStack[] getStorageContents();
}
