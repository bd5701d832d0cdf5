/*
 * Stand-in for the Bukkit/Paper API, written for this project: what a click does to the items.
 */
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PICKUP_HALF,
    PLACE_ALL,
    PLACE_SOME,
    PLACE_ONE,
    SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    CLONE_STACK
}
