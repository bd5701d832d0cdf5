/*
 * Stand-in for the Bukkit/Paper API, written for this project: a player's game mode.
 */
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
