/*
 * Stand-in for the Bukkit/Paper API, written for this project: a jukebox block.
 */
package org.bukkit.block;

public interface Jukebox extends BlockState {

    boolean hasRecord();
}
