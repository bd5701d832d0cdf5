/*
 * Stand-in for the Bukkit/Paper API, written for this project: the inventory of an anvil station.
 */
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
}
