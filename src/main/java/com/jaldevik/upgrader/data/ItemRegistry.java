/*
 * Catalogue of the upgradable items. reload() reads the item rules from config.yml (item-list-mode,
 * allowed-items, blocked-items and block-creative-only-items) and builds one ItemData per item
 * material they allow; items() hands out that same list until the next reload. The check methods
 * read only the rules of the last reload. recipesFor turns the server's recipes for a material
 * into RecipeInfo for the value engine. Ids are lower-case material names and display names are
 * the title-cased id.
 */
package com.jaldevik.upgrader.data;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.compat.MaterialCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/**
 * Registro de objetos validos y de sus recetas.
 */
public final class ItemRegistry {

    private final UpgraderPlugin plugin;

    private volatile boolean whitelistMode;
    private volatile boolean blockCreativeOnly = true;
    private volatile Set<Material> allowed = Set.of();
    private volatile Set<Material> blocked = Set.of();
    /**
     * Replaced whole by reload() and never changed in place, so callers can compare it by identity
     * to tell whether the catalogue changed.
     */
    private volatile List<ItemData> items = List.of();
    private volatile Map<Material, ItemData> byMaterial = Map.of();

    public ItemRegistry(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        FileConfiguration config = plugin.getConfig();
        // Anything other than "whitelist" (case and spaces ignored) reads as blacklist mode.
        String mode = config.getString("item-list-mode", "blacklist");
        whitelistMode = mode != null && mode.trim().equalsIgnoreCase("whitelist");
        blockCreativeOnly = config.getBoolean("block-creative-only-items", true);
        // Names this server does not know are dropped silently; ConfigValidator warns about them.
        allowed = MaterialCompat.matchAll(config.getStringList("allowed-items"));
        blocked = MaterialCompat.matchAll(config.getStringList("blocked-items"));

        // The rules above are in place before the list is built from them.
        String language = config.getString("language", "es");
        List<ItemData> list = new ArrayList<>();
        Map<Material, ItemData> index = new EnumMap<>(Material.class);
        for (Material material : Material.values()) {
            if (!isAllowed(material)) {
                continue;
            }
            ItemData data = new ItemData(id(material), material, displayName(material, language),
                    material.getMaxStackSize(), material.isBlock(), material.isEdible());
            list.add(data);
            index.put(material, data);
        }
        byMaterial = index;
        items = Collections.unmodifiableList(list);
    }

    public List<ItemData> items() {
        return items;
    }

    /** Accepts the id in any form MaterialCompat understands; null when unknown or not allowed. */
    public ItemData find(String id) {
        Material material = MaterialCompat.match(id);
        return material == null ? null : byMaterial.get(material);
    }

    public Material materialFromId(String id) {
        ItemData data = find(id);
        return data == null ? null : data.material();
    }

    /**
     * Checks run in the order the admin item screen shows: only item materials this server has can
     * pass at all, then an explicit block wins over an explicit allow, whitelist mode refuses every
     * other item, and last creative-only items are refused while block-creative-only-items is on.
     */
    public boolean isAllowed(Material material) {
        if (material == null || material.isAir() || !material.isItem() || !MaterialCompat.isAvailable(material)) {
            return false;
        }
        if (isBlocked(material)) {
            return false;
        }
        if (isExplicitlyAllowed(material)) {
            return true;
        }
        if (whitelistMode) {
            return false;
        }
        return !(blockCreativeOnly && isCreativeOnly(material));
    }

    public boolean isBlocked(Material material) {
        return blocked.contains(material);
    }

    public boolean isExplicitlyAllowed(Material material) {
        return allowed.contains(material);
    }

    public boolean isCreativeOnly(Material material) {
        return MaterialCompat.isCreativeOnly(material);
    }

    public boolean whitelistMode() {
        return whitelistMode;
    }

    /**
     * The server's recipes that produce the material. Shaped and shapeless recipes are "crafting"
     * and furnace-type recipes "cooking"; other recipe types are left out. Never null.
     */
    public List<RecipeInfo> recipesFor(Material material) {
        List<RecipeInfo> out = new ArrayList<>();
        for (Recipe recipe : Bukkit.getRecipesFor(new ItemStack(material))) {
            List<RecipeInfo.IngredientChoice> slots = new ArrayList<>();
            String kind;
            NamespacedKey key;
            if (recipe instanceof ShapedRecipe shaped) {
                // One choice per filled grid slot, so a storage block made of nine ingots gives
                // nine; spaces and unused shape letters map to no choice and are skipped.
                Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
                for (String row : shaped.getShape()) {
                    for (char letter : row.toCharArray()) {
                        RecipeChoice choice = choices.get(letter);
                        if (choice != null) {
                            slots.add(choice(choice));
                        }
                    }
                }
                kind = "crafting";
                key = shaped.getKey();
            } else if (recipe instanceof ShapelessRecipe shapeless) {
                for (RecipeChoice choice : shapeless.getChoiceList()) {
                    slots.add(choice(choice));
                }
                kind = "crafting";
                key = shapeless.getKey();
            } else if (recipe instanceof CookingRecipe<?> cooking) {
                slots.add(choice(cooking.getInputChoice()));
                kind = "cooking";
                key = cooking.getKey();
            } else {
                continue;
            }
            boolean vanilla = "minecraft".equals(key.getNamespace());
            out.add(new RecipeInfo(recipe.getResult().getAmount(), List.copyOf(slots), kind, vanilla));
        }
        return out;
    }

    /**
     * A slot that takes something other than plain materials gets no choices, which makes the
     * value engine discard the whole recipe instead of counting that slot as free.
     */
    private static RecipeInfo.IngredientChoice choice(RecipeChoice choice) {
        if (choice instanceof RecipeChoice.MaterialChoice materials) {
            return new RecipeInfo.IngredientChoice(List.copyOf(materials.getChoices()));
        }
        return new RecipeInfo.IngredientChoice(List.of());
    }

    public static String id(Material material) {
        return material.name().toLowerCase(Locale.ROOT);
    }

    /**
     * There is no per-language table of item names, so every language gets the title-cased id:
     * IRON_BLOCK gives "Iron Block". A null material gives "?".
     */
    public static String displayName(Material material, String language) {
        if (material == null) {
            return "?";
        }
        StringBuilder builder = new StringBuilder();
        for (String part : id(material).split("_")) {
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }
}
