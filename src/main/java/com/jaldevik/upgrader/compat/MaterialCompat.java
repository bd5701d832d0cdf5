/*
 * Resolves user-supplied item names to modern Material constants. It also classifies materials as
 * feature-enabled in the main world, creative-only, or craftable. Names are normalised, then
 * looked up directly, then through an alias table, and legacy constants are always rejected.
 * Enabled state and recipe presence are cached per material until clearCache, with a reflective
 * fallback when ItemType cannot answer.
 */
package com.jaldevik.upgrader.compat;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemType;

public final class MaterialCompat {

    /**
     * Alternative constant names tried when the given name has no match; pairs point both ways
     * except GRASS_PATH, which only maps to DIRT_PATH.
     */
    private static final Map<String, List<String>> ALIASES = Map.of(
            "CHAIN", List.of("IRON_CHAIN"),
            "IRON_CHAIN", List.of("CHAIN"),
            "GRASS", List.of("SHORT_GRASS"),
            "SHORT_GRASS", List.of("GRASS"),
            "SCUTE", List.of("TURTLE_SCUTE"),
            "TURTLE_SCUTE", List.of("SCUTE"),
            "GRASS_PATH", List.of("DIRT_PATH"));

    /**
     * Checked by exact constant name; spawn eggs and infested blocks are caught by suffix and
     * prefix in isCreativeOnly instead of being listed.
     */
    private static final Set<String> CREATIVE_ONLY = Set.of(
            "BARRIER",
            "BEDROCK",
            "BUDDING_AMETHYST",
            "CHAIN_COMMAND_BLOCK",
            "CHORUS_PLANT",
            "COMMAND_BLOCK",
            "COMMAND_BLOCK_MINECART",
            "DEBUG_STICK",
            "DIRT_PATH",
            "END_PORTAL_FRAME",
            "FARMLAND",
            "FROGSPAWN",
            "JIGSAW",
            "KNOWLEDGE_BOOK",
            "LIGHT",
            "PETRIFIED_OAK_SLAB",
            "REINFORCED_DEEPSLATE",
            "REPEATING_COMMAND_BLOCK",
            "SPAWNER",
            "STRUCTURE_BLOCK",
            "STRUCTURE_VOID",
            "SUSPICIOUS_GRAVEL",
            "SUSPICIOUS_SAND",
            "TEST_BLOCK",
            "TEST_INSTANCE_BLOCK",
            "TRIAL_SPAWNER",
            "VAULT");

    /**
     * Names here count as creative-only only while the server has no recipe producing them.
     */
    private static final Set<String> RECIPE_GATED = Set.of("BUNDLE");

    private static final Map<Material, Boolean> ENABLED = new ConcurrentHashMap<>();
    private static final Map<Material, Boolean> HAS_RECIPE = new ConcurrentHashMap<>();

    private static volatile Method legacyFeatureMethod;
    private static volatile boolean legacyFeatureLookedUp;

    private MaterialCompat() {
    }

    public static Material match(String name) {
        if (name == null) {
            return null;
        }
        // For example " minecraft:iron-chain " normalises to "IRON_CHAIN"; if that constant is
        // absent, the alias CHAIN is tried.
        final String key = normalize(name);
        if (key.isEmpty()) {
            return null;
        }
        final Material direct = lookup(key);
        if (direct != null) {
            return direct;
        }
        for (String alias : ALIASES.getOrDefault(key, List.of())) {
            final Material mapped = lookup(alias);
            if (mapped != null) {
                return mapped;
            }
        }
        return null;
    }

    public static Set<Material> matchAll(Collection<String> names) {
        // Unmatched or legacy names are dropped, duplicates collapse, and the set keeps the order
        // of first match.
        final Set<Material> out = new LinkedHashSet<>();
        if (names == null) {
            return out;
        }
        for (String name : names) {
            final Material m = match(name);
            if (m != null) {
                out.add(m);
            }
        }
        return out;
    }

    public static boolean isAvailable(Material material) {
        if (material == null || isLegacy(material)) {
            return false;
        }
        final Boolean cached = ENABLED.get(material);
        if (cached != null) {
            return cached;
        }
        final World world = mainWorld();
        // With no world loaded the answer is true but not cached, so it is recomputed once a world
        // exists.
        if (world == null) {
            return true;
        }
        final boolean enabled = computeEnabled(material, world);
        ENABLED.put(material, enabled);
        return enabled;
    }

    public static boolean isCreativeOnly(Material material) {
        if (material == null) {
            return false;
        }
        final String name = material.name();
        return CREATIVE_ONLY.contains(name)
                || name.endsWith("_SPAWN_EGG")
                || name.startsWith("INFESTED_")
                || (RECIPE_GATED.contains(name) && !hasRecipe(material));
    }

    private static boolean hasRecipe(Material material) {
        final Boolean cached = HAS_RECIPE.get(material);
        if (cached != null) {
            return cached;
        }
        final boolean has;
        // A failing recipe query returns true without caching, so the material is not treated as
        // creative-only and the query is retried next time.
        try {
            has = !Bukkit.getRecipesFor(new ItemStack(material)).isEmpty();
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
        HAS_RECIPE.put(material, has);
        return has;
    }

    public static void clearCache() {
        ENABLED.clear();
        HAS_RECIPE.clear();
    }

    private static Material lookup(String key) {
        // The exact constant name is tried first and matchMaterial only after it fails; a legacy
        // result from either is rejected.
        Material found = Material.getMaterial(key);
        if (found == null) {
            found = Material.matchMaterial(key);
        }
        return found == null || isLegacy(found) ? null : found;
    }

    private static String normalize(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');
        // Only the vanilla prefix is stripped; any other namespace stays in the key.
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        return key;
    }

    private static boolean isLegacy(Material material) {
        return material.name().startsWith("LEGACY_");
    }

    private static World mainWorld() {
        try {
            final List<World> worlds = Bukkit.getWorlds();
            // The first world in the server's list is the reference for feature checks.
            return worlds.isEmpty() ? null : worlds.get(0);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static boolean computeEnabled(Material material, World world) {
        try {
            // The ItemType route is tried first. If it is missing or throws, the reflective
            // Material.isEnabledByFeature is used, and with neither available the material counts
            // as enabled.
            final ItemType itemType = material.asItemType();
            if (itemType != null) {
                return itemType.isEnabledByFeature(world);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        final Method method = legacyFeatureMethod();
        if (method != null) {
            try {
                final Object value = method.invoke(material, world);
                // A non-Boolean return counts as enabled.
                return !(value instanceof Boolean) || (Boolean) value;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return true;
            }
        }
        return true;
    }

    private static Method legacyFeatureMethod() {
        // Looked up once; a missing method is stored as null so later calls skip the reflection.
        if (!legacyFeatureLookedUp) {
            try {
                legacyFeatureMethod = Material.class.getMethod("isEnabledByFeature", World.class);
            } catch (NoSuchMethodException | RuntimeException ignored) {
                legacyFeatureMethod = null;
            }
            legacyFeatureLookedUp = true;
        }
        return legacyFeatureMethod;
    }
}
