/*
 * Stand-in for the Bukkit/Paper API, written for this project: something that lives in a world.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends PersistentDataHolder {

    UUID getUniqueId();

    World getWorld();

    /** A copy of where the entity stands. */
    Location getLocation();

    boolean isDead();
}
