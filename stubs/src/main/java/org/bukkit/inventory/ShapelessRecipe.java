/*
 * Stand-in for the Bukkit/Paper API, written for this project: a crafting recipe whose up to
 * nine ingredients may lie anywhere in the grid.
 */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe, Keyed {

    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(Material ingredient) {
        return addIngredient(1, ingredient);
    }

    public ShapelessRecipe addIngredient(int count, Material ingredient) {
        for (int i = 0; i < count; i++) {
            ingredients.add(new RecipeChoice.MaterialChoice(ingredient));
        }
        return this;
    }

    /** One choice per ingredient. */
    public List<RecipeChoice> getChoiceList() {
        return new ArrayList<>(ingredients);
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
