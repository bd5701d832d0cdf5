/*
 * Stand-in for the Bukkit/Paper API, written for this project: a snapshot of a block.
 */
package org.bukkit.block;

public interface BlockState {
}
