/*
 * Stand-in for the Bukkit/Paper API, written for this project: the meta of a bundle.
 */
package org.bukkit.inventory.meta;

public interface BundleMeta extends ItemMeta {

    /** True when the bundle holds any item. */
    boolean hasItems();
}
