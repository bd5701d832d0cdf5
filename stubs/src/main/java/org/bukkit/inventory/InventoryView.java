/*
 * Stand-in for the Bukkit/Paper API, written for this project: what a player sees with an
 * inventory open: the top inventory (the open one) above the player's own (the bottom). Raw slot
 * numbers count the top inventory first, then the bottom one.
 */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    String getTitle();
}
