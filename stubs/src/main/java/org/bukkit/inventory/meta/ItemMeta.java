/*
 * Stand-in for the Bukkit/Paper API, written for this project: the data an item carries beyond
 * its type and amount (name, lore, enchantments, flags, attribute modifiers, max stack size and
 * persistent data). ItemStack.getItemMeta hands out a copy; setItemMeta stores one.
 */
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {

    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasMaxStackSize();

    /** Only meaningful when hasMaxStackSize(); otherwise an IllegalStateException. */
    int getMaxStackSize();

    /** The enchantments on the item and their levels; empty when none. */
    Map<Enchantment, Integer> getEnchants();

    boolean hasCustomModelData();

    void addItemFlags(ItemFlag... flags);

    boolean hasAttributeModifiers();

    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);
}
