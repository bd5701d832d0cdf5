/*
 * Stand-in for the Bukkit/Paper API, written for this project: a crafting recipe laid out in a
 * grid of up to three rows of up to three characters, each character standing for an ingredient
 * (a space, or a character never set, leaves its cell empty).
 */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {

    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> choices = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapedRecipe shape(String... shape) {
        this.rows = shape.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(ingredient));
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        choices.put(key, ingredient);
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    /** The ingredient of each character set; the others stand for no ingredient. */
    public Map<Character, RecipeChoice> getChoiceMap() {
        return new LinkedHashMap<>(choices);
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
