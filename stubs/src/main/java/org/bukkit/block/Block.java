/*
 * Stand-in for the Bukkit/Paper API, written for this project: a block in a world.
 */
package org.bukkit.block;

public interface Block {

    BlockState getState();
}
