/*
 * Stand-in for the Bukkit/Paper API, written for this project: a human, with an inventory and an
 * open inventory view.
 */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {

    @Override
    PlayerInventory getInventory();

    /** Opens the inventory above the player's own; null when a listener cancels the opening. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The open view, or the player's own crafting view when no inventory is open. */
    InventoryView getOpenInventory();

    GameMode getGameMode();
}
