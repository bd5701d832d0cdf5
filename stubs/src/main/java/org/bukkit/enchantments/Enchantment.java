/*
 * Stand-in for the Bukkit/Paper API, written for this project: an enchantment. The vanilla ones
 * live in Registry.ENCHANTMENT; values() and getByKey read that registry.
 */
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.inventory.ItemStack;

public abstract class Enchantment implements Keyed {

    public abstract int getMaxLevel();

    /** Treasure enchantments are not offered by the enchanting table. */
    public abstract boolean isTreasure();

    public abstract boolean isCursed();

    /** Whether the item's kind accepts this enchantment, ignoring the ones already on it. */
    public abstract boolean canEnchantItem(ItemStack item);

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : Registry.ENCHANTMENT.get(key);
    }

    public static Enchantment[] values() {
        final List<Enchantment> all = new ArrayList<>();
        Registry.ENCHANTMENT.forEach(all::add);
        return all.toArray(new Enchantment[0]);
    }
}
