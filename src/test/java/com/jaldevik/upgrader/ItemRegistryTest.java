/*
 * Tests the item registry on the stand-in server: the order of the allow rules, and a vanilla
 * storage-block recipe read as the nine-slot RecipeInfo the value engine expects.
 */
package com.jaldevik.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.upgrader.data.ItemRegistry;
import com.jaldevik.upgrader.data.RecipeInfo;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both tests start a TestServer in a temporary directory and work on the plugin's item registry.
 * The first changes the loaded configuration in memory, never config.yml, and calls reload after
 * each change before checking isAllowed, materialFromId and items. The second asks for the iron
 * block's recipes and checks the slot shape and output amount.
 */
class ItemRegistryTest {

    @Test
    void allowRulesRunInTheAdminScreenOrder(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir)) {
            FileConfiguration config = server.plugin().getConfig();
            ItemRegistry registry = server.plugin().itemRegistry();
            // In blacklist mode items are allowed by default; DIAMOND is both allowed, by its
            // namespaced id, and blocked, so the block must win.
            config.set("item-list-mode", "blacklist");
            config.set("allowed-items", List.of("minecraft:diamond", "BEDROCK"));
            config.set("blocked-items", List.of("diamond"));
            config.set("block-creative-only-items", true);
            registry.reload();
            // A block beats an allow, an allow beats the creative-only default.
            assertFalse(registry.isAllowed(Material.DIAMOND));
            assertTrue(registry.isAllowed(Material.BEDROCK));
            // SPAWNER is on neither list, so the creative-only default blocks it; IRON_INGOT falls
            // through to the blacklist default and is allowed.
            assertFalse(registry.isAllowed(Material.SPAWNER));
            assertTrue(registry.isAllowed(Material.IRON_INGOT));

            config.set("block-creative-only-items", false);
            // The registry keeps the rules from its last reload, so every config change needs a
            // reload before it counts.
            registry.reload();
            assertTrue(registry.isAllowed(Material.SPAWNER));

            config.set("item-list-mode", "whitelist");
            registry.reload();
            // In whitelist mode only the allowed list lets items in; DIAMOND is still blocked,
            // BEDROCK is the only item left, and a disallowed id resolves to null.
            assertFalse(registry.isAllowed(Material.IRON_INGOT));
            assertNull(registry.materialFromId("iron_ingot"));
            assertEquals(List.of(Material.BEDROCK), registry.items().stream().map(i -> i.material()).toList());
        }
    }

    @Test
    void storageBlockRecipeHasNineIngotSlots(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir)) {
            List<RecipeInfo> recipes = server.plugin().itemRegistry().recipesFor(Material.IRON_BLOCK);
            assertEquals(1, recipes.size());
            RecipeInfo recipe = recipes.get(0);
            assertEquals(1, recipe.outputAmount());
            assertTrue(recipe.vanilla());
            // Nine slots each accept only iron ingot and yield one block, a full 3x3 grid.
            assertEquals(9, recipe.ingredients().size());
            for (RecipeInfo.IngredientChoice slot : recipe.ingredients()) {
                assertEquals(List.of(Material.IRON_INGOT), slot.choices());
            }
        }
    }
}
