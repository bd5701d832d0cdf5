/*
 * Stand-in for the Bukkit/Paper API, written for this project: the meta of potions and tipped
 * arrows, with their base potion type.
 */
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {

    boolean hasBasePotionType();

    /** Null when none is set. */
    PotionType getBasePotionType();

    void setBasePotionType(PotionType type);
}
