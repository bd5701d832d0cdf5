/*
 * Stand-in for the Bukkit/Paper API, written for this project: a beehive or bee nest block.
 */
package org.bukkit.block;

public interface Beehive extends BlockState {

    int getEntityCount();
}
