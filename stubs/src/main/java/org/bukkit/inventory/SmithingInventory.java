/*
 * Stand-in for the Bukkit/Paper API, written for this project: the inventory of a smithing station.
 */
package org.bukkit.inventory;

public interface SmithingInventory extends Inventory {
}
