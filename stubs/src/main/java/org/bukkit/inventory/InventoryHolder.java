/*
 * Stand-in for the Bukkit/Paper API, written for this project: the owner of an inventory.
 */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
