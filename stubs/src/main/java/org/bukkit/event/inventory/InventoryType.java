/*
 * Stand-in for the Bukkit/Paper API, written for this project: the kinds of inventory.
 */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    PLAYER,
    CRAFTING,
    WORKBENCH,
    ANVIL,
    FURNACE,
    GRINDSTONE,
    SMITHING
}
