/*
 * Stand-in for the Bukkit/Paper API, written for this project: an entity attribute that item
 * modifiers change. The stand-in knows only luck.
 */
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface Attribute extends Keyed {

    Attribute LUCK = () -> NamespacedKey.minecraft("luck");
}
