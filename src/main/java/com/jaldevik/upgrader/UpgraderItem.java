/*
 * Builds the upgrader item as a nether star that carries byte 1 under the plugin-namespaced key
 * "upgrader_item", and recognises it later by checking both the material and that byte. The
 * display name and lore are read from the current messages when the item is created.
 */
package com.jaldevik.upgrader;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Creation and identification of the upgrader item. The item is recognised by a
 * byte in its persistent data container, not by its name or material alone.
 */
public final class UpgraderItem {

    /** Material the upgrader renders as. */
    public static final Material MATERIAL = Material.NETHER_STAR;

    private final UpgraderPlugin plugin;
    private final NamespacedKey key;

    public UpgraderItem(UpgraderPlugin plugin) {
        this.plugin = plugin;
        // The key is namespaced to the plugin; create writes to it and isUpgrader reads from it,
        // so both sides always agree.
        this.key = new NamespacedKey(plugin, "upgrader_item");
    }

    public ItemStack create(int amount) {
        // Zero or negative amounts become 1. There is no upper cap here; the give command enforces
        // 1 to 64 itself.
        ItemStack item = new ItemStack(MATERIAL, Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(plugin.messages().text("upgrader-item.name"));
        List<String> lore = new ArrayList<>();
        for (String line : List.of("upgrader-item.lore-1", "upgrader-item.lore-2")) {
            String text = plugin.messages().text(line);
            if (!text.isBlank()) {
                lore.add(text);
            }
        }
        // Blank lore lines are dropped, and when both are blank the lore is set to null.
        meta.setLore(lore.isEmpty() ? null : lore);
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    public boolean isUpgrader(ItemStack item) {
        // Material is checked first, so a stack carrying the key but a different material is
        // rejected.
        if (item == null || item.getType() != MATERIAL || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        Byte value = meta.getPersistentDataContainer().get(key, PersistentDataType.BYTE);
        // Any byte other than 1 is not treated as an upgrader.
        return value != null && value == (byte) 1;
    }
}
