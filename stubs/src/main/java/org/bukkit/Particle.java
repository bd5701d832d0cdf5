/*
 * Stand-in for the Bukkit/Paper API, written for this project: the particles the plugin shows.
 */
package org.bukkit;

public enum Particle {
    HAPPY_VILLAGER,
    FIREWORK,
    END_ROD,
    FLAME,
    SOUL_FIRE_FLAME,
    ENCHANT
}
