/*
 * Stand-in for the Bukkit/Paper API, written for this project: the kinds of inventory.
 */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    PLAYER,
    CRAFTING,
    WORKBENCH,
    CRAFTER,
    ANVIL,
    SMITHING,
    GRINDSTONE,
    LOOM,
    CARTOGRAPHY,
    STONECUTTER,
    ENCHANTING,
    BEACON,
    BREWING,
    FURNACE,
    BLAST_FURNACE,
    SMOKER,
    MERCHANT,
    HOPPER
}
