/*
 * Stand-in for the Bukkit/Paper API, written for this project: a firework rocket in flight.
 */
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends Entity {

    FireworkMeta getFireworkMeta();

    void setFireworkMeta(FireworkMeta meta);
}
