/*
 * Stand-in for the Bukkit/Paper API, written for this project: the meta of an enchanted book,
 * which stores enchantments instead of carrying them.
 */
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {

    Map<Enchantment, Integer> getStoredEnchants();

    /**
     * Stores the enchantment at the level; unless ignoreLevelRestriction, a level outside 1 to the
     * maximum is refused. True when the meta changed.
     */
    boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
}
