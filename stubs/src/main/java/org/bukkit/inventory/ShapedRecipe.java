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
    private Map<Character, RecipeChoice> choices = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /** Sets the rows; characters already given an ingredient keep it. */
    public ShapedRecipe shape(String... shape) {
        if (shape.length == 0 || shape.length > 3) {
            throw new IllegalArgumentException("A shape has 1 to 3 rows");
        }
        final Map<Character, RecipeChoice> next = new LinkedHashMap<>();
        for (String row : shape) {
            if (row.isEmpty() || row.length() > 3) {
                throw new IllegalArgumentException("A shape row has 1 to 3 characters: '" + row + "'");
            }
            for (char c : row.toCharArray()) {
                next.put(c, choices.get(c));
            }
        }
        this.rows = shape.clone();
        this.choices = next;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(ingredient));
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!choices.containsKey(key)) {
            throw new IllegalArgumentException("'" + key + "' is not in the shape");
        }
        choices.put(key, ingredient);
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    /** Every character of the shape, with null for those that stand for no ingredient. */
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
