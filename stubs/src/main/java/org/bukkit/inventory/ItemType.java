/*
 * Stand-in for the Bukkit/Paper API, written for this project: the item form of a material.
 */
package org.bukkit.inventory;

import org.bukkit.World;

public interface ItemType {

    /** Whether the world's enabled feature flags include this item. */
    boolean isEnabledByFeature(World world);
}
