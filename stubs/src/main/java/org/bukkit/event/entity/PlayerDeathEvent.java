/*
 * Stand-in for the Bukkit/Paper API, written for this project: a player dies.
 */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {

    private final boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, boolean keepInventory) {
        super(player, drops);
        this.keepInventory = keepInventory;
    }

    public Player getEntity() {
        return (Player) entity;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }
}
