/*
 * Stand-in for the Bukkit/Paper API, written for this project: what a recipe accepts in one
 * ingredient slot.
 */
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {

    /** Any one of the given materials. */
    final class MaterialChoice implements RecipeChoice {

        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this.choices = List.of(choices);
        }

        public List<Material> getChoices() {
            return choices;
        }
    }
}
