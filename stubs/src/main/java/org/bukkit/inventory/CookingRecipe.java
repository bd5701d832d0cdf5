/*
 * Stand-in for the Bukkit/Paper API, written for this project: a recipe that turns one input
 * into its result by cooking it.
 */
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {

    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;

    /**
     * Experience and cooking time are taken for the real signature; nothing cooks in the
     * stand-in, so they are not kept.
     */
    public CookingRecipe(NamespacedKey key, ItemStack result, Material source, float experience, int cookingTime) {
        this.key = key;
        this.result = result.clone();
        this.input = new RecipeChoice.MaterialChoice(source);
    }

    public RecipeChoice getInputChoice() {
        return input;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
