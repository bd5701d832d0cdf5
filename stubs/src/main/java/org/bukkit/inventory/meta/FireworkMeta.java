/*
 * Stand-in for the Bukkit/Paper API, written for this project: the meta of a firework rocket,
 * its effects and flight power.
 */
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {

    void addEffect(FireworkEffect effect);

    void clearEffects();

    /** Power 0 to 255. */
    void setPower(int power);
}
