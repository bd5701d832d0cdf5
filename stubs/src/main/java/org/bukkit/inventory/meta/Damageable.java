/*
 * Stand-in for the Bukkit/Paper API, written for this project: the meta of an item that wears
 * down, with the damage taken so far.
 */
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {

    int getDamage();

    /** True when the item sets its own maximum instead of its type's durability. */
    boolean hasMaxDamage();

    /** Only meaningful when hasMaxDamage(); otherwise an IllegalStateException. */
    int getMaxDamage();
}
