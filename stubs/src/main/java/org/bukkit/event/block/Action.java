/*
 * Stand-in for the Bukkit/Paper API, written for this project: how a player interacted.
 */
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_AIR,
    RIGHT_CLICK_BLOCK
}
