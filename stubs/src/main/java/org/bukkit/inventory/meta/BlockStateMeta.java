/*
 * Stand-in for the Bukkit/Paper API, written for this project: the meta of a block item that
 * keeps the state of its block (a filled chest or shulker box, a jukebox with a record...).
 */
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {

    boolean hasBlockState();

    /** The stored state; null when none is stored. */
    BlockState getBlockState();
}
