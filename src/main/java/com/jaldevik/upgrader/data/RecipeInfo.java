/*
 * Describes a recipe: how many items it yields, one list of acceptable materials per ingredient
 * slot, a kind label and whether it is vanilla; the short constructor fills in the last two.
 */
package com.jaldevik.upgrader.data;

import java.util.List;

import org.bukkit.Material;

/**
 * Datos de una receta: cantidad producida, ingredientes, tipo de receta y si es vanilla.
 */
public record RecipeInfo(int outputAmount, List<IngredientChoice> ingredients, String kind, boolean vanilla) {
    /** Receta vanilla de tipo "crafting". */
    public RecipeInfo(int outputAmount, List<IngredientChoice> ingredients) {
        this(outputAmount, ingredients, "crafting", true);
    }

    /**
     * Un ingrediente con todos los materiales que lo admiten.
     */
    public record IngredientChoice(List<Material> choices) {}
}
