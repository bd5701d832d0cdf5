/*
 * Stand-in for the Bukkit/Paper API, written for this project: a player is about to be teleported.
 */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {

    public PlayerTeleportEvent(Player player, Location from, Location to) {
        super(player, from, to);
    }
}
