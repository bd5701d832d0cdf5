/*
 * Stand-in for the Bukkit/Paper API, written for this project: the inventory of a grindstone station.
 */
package org.bukkit.inventory;

public interface GrindstoneInventory extends Inventory {
}
