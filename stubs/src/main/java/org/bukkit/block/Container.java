/*
 * Stand-in for the Bukkit/Paper API, written for this project: a block that holds an inventory.
 */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Container extends BlockState {

    Inventory getInventory();

    Inventory getSnapshotInventory();
}
