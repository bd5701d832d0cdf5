/*
 * Stand-in for the Bukkit/Paper API, written for this project: what a recipe accepts in one
 * ingredient slot.
 */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {

    /** Any one of the given materials. */
    final class MaterialChoice implements RecipeChoice {

        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            if (choices.length == 0) {
                throw new IllegalArgumentException("A material choice needs at least one material");
            }
            for (Material choice : choices) {
                if (choice == null || choice.isAir()) {
                    throw new IllegalArgumentException("Not a recipe ingredient: " + choice);
                }
            }
            this.choices = List.copyOf(Arrays.asList(choices));
        }

        public List<Material> getChoices() {
            return choices;
        }

        @Override
        public String toString() {
            return "MaterialChoice" + choices;
        }
    }
}
