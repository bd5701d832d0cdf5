/*
 * Tests the item registry on the stand-in server: the order of the allow rules.
 */
package com.jaldevik.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.upgrader.data.ItemRegistry;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemRegistryTest {

    @Test
    void allowRulesRunInTheAdminScreenOrder(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir)) {
            FileConfiguration config = server.plugin().getConfig();
            ItemRegistry registry = server.plugin().itemRegistry();
            config.set("item-list-mode", "blacklist");
            config.set("allowed-items", List.of("minecraft:diamond", "BEDROCK"));
            config.set("blocked-items", List.of("diamond"));
            config.set("block-creative-only-items", true);
            registry.reload();
            // A block beats an allow, an allow beats the creative-only default.
            assertFalse(registry.isAllowed(Material.DIAMOND));
            assertTrue(registry.isAllowed(Material.BEDROCK));

            config.set("block-creative-only-items", false);
            registry.reload();
            assertTrue(registry.isAllowed(Material.SPAWNER));

            config.set("item-list-mode", "whitelist");
            registry.reload();
            assertNull(registry.materialFromId("iron_ingot"));
            assertEquals(List.of(Material.BEDROCK), registry.items().stream().map(i -> i.material()).toList());
        }
    }
}
