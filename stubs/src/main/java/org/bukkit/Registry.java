/*
 * Stand-in for the Bukkit/Paper API, written for this project: the server's registries of keyed
 * things, here the vanilla enchantments and the attributes the stand-in knows.
 */
package org.bukkit;

import java.util.List;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;

import standin.item.SimpleRegistry;
import standin.item.VanillaEnchantment;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Enchantment> ENCHANTMENT = new SimpleRegistry<>(VanillaEnchantment.all());

    Registry<Attribute> ATTRIBUTE = new SimpleRegistry<>(List.of(Attribute.LUCK));

    /** The entry with this key, or null. */
    T get(NamespacedKey key);
}
