/*
 * Decides whether a material, an enchantment, a potion type or a whole upgrade target may be
 * chosen, using rules read from values.yml in the plugin's data folder. reload() parses the
 * blocked enchantment keys, the custom-enchantment switch and the blocked potion names, and probes
 * the server for 1.21 content. The check methods read only these cached fields, so they reflect
 * the last reload. Before the first reload nothing is enchantment-blocked, custom enchantments are
 * refused, LUCK is blocked and 1.21 content is assumed. targetAllowed is the entry point and
 * dispatches on the special target type to the enchantment and potion checks.
 */
package com.jaldevik.upgrader.gui;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.compat.EnchantmentCompat;
import com.jaldevik.upgrader.compat.MaterialCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionType;

/** Reglas de materiales/encantamientos/pociones permitidos como target. */
final class TargetPolicy {

    static final String BLOCKED_ENCHANTMENTS_PATH = "special-targets.blocked-enchantments";
    static final String ALLOW_CUSTOM_ENCHANTMENTS_PATH = "special-targets.allow-custom-enchantments";
    static final String BLOCKED_POTIONS_PATH = "potions.blocked";
    /**
     * Used only when potions.blocked is absent; a present but empty list replaces it and blocks no
     * potion at all.
     */
    private static final Set<String> DEFAULT_BLOCKED_POTIONS = Set.of("LUCK");

    /**
     * Pociones que sólo existen desde 1.21. Sin contenido 1.21 se tratan como no cargadas.
     */
    private static final Set<String> POTIONS_1_21 =
            Set.of("WIND_CHARGED", "WEAVING", "OOZING", "INFESTED");

    /** Los tres materiales de poción. */
    private static final Material[] POTION_MATERIALS = {
        Material.POTION, Material.SPLASH_POTION, Material.LINGERING_POTION
    };

    private final UpgraderPlugin plugin;
    /**
     * Normalized lower-case "namespace:id" keys from enchantmentKey, so they compare directly with
     * an enchantment's key string.
     */
    private Set<String> blockedEnchantments = Set.of();
    private boolean allowCustomEnchantments;
    private Set<String> blockedPotions = DEFAULT_BLOCKED_POTIONS;
    /**
     * Starts true so that 1.21 potions count as loaded until reload() has probed the server.
     */
    private boolean content121 = true;

    TargetPolicy(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    void reload() {
        YamlConfiguration values = new YamlConfiguration();
        File source = new File(plugin.getDataFolder(), "values.yml");
        // A missing values.yml is not an error: the empty configuration makes every setting take
        // its default.
        if (source.isFile()) {
            try {
                values.load(source);
            } catch (IOException | InvalidConfigurationException ignored) {
                // An unreadable or malformed file is treated like a missing one, and a fresh empty
                // configuration supplies all defaults.
                values = new YamlConfiguration();
            }
        }

        Set<String> enchantments = new HashSet<>();
        List<String> unknownEnchantments = new ArrayList<>();
        for (String raw : values.getStringList(BLOCKED_ENCHANTMENTS_PATH)) {
            // Blank entries come back null and are skipped without a warning.
            String key = enchantmentKey(raw);
            if (key == null) {
                continue;
            }
            enchantments.add(key);
            // Keys the server can't resolve stay in the blocked set; they are only collected, with
            // their original spelling, for the warning.
            if (EnchantmentCompat.byKey(key) == null) {
                unknownEnchantments.add(raw.trim());
            }
        }
        if (!unknownEnchantments.isEmpty()) {
            plugin.getLogger().warning("[valores] values.yml " + BLOCKED_ENCHANTMENTS_PATH
                    + ": encantamientos que no existen en este servidor (no afectan): "
                    + String.join(", ", unknownEnchantments));
        }

        Set<String> potions;
        // contains() tells an absent key (default LUCK) apart from an explicit list, even an empty
        // one.
        if (values.contains(BLOCKED_POTIONS_PATH)) {
            potions = new HashSet<>();
            Set<String> knownPotions = new HashSet<>();
            for (PotionType type : PotionType.values()) {
                knownPotions.add(type.name());
            }
            List<String> unknownPotions = new ArrayList<>();
            // Admite nombres base ("REGENERATION"), que bloquean toda la familia.
            for (String raw : values.getStringList(BLOCKED_POTIONS_PATH)) {
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                // Turns e.g. "minecraft:long-regeneration" into "LONG_REGENERATION"; upper-casing
                // first makes the prefix removal case-insensitive.
                String candidate = raw.trim().toUpperCase(Locale.ROOT)
                        .replace("MINECRAFT:", "")
                        .replace('-', '_')
                        .replace(' ', '_');
                potions.add(candidate);
                // Only exact PotionType names count as known; anything else is kept but listed in
                // the warning.
                if (!knownPotions.contains(candidate)) {
                    unknownPotions.add(raw.trim());
                }
            }
            if (!unknownPotions.isEmpty()) {
                plugin.getLogger().warning("[valores] values.yml " + BLOCKED_POTIONS_PATH
                        + ": pociones que no existen en este servidor (no afectan): "
                        + String.join(", ", unknownPotions));
            }
        } else {
            potions = DEFAULT_BLOCKED_POTIONS;
        }

        // All fields are replaced with immutable copies only after parsing has finished.
        blockedEnchantments = Set.copyOf(enchantments);
        allowCustomEnchantments = values.getBoolean(ALLOW_CUSTOM_ENCHANTMENTS_PATH, false);
        blockedPotions = Set.copyOf(potions);
        // Detección "TRIAL_KEY resoluble y disponible = contenido 1.21".
        Material trialKey = MaterialCompat.match("TRIAL_KEY");
        // If TRIAL_KEY is missing or unavailable, content121 becomes false and potionAllowed
        // refuses the POTIONS_1_21 types.
        content121 = trialKey != null && MaterialCompat.isAvailable(trialKey);
    }

    boolean materialAllowed(Material material) {
        return material != null && plugin.itemRegistry().isAllowed(material);
    }

    boolean enchantmentAllowed(Enchantment enchantment) {
        // The compat obtainability check runs first; the namespace rule and the block list apply
        // only after it passes.
        if (enchantment == null || !EnchantmentCompat.isObtainable(enchantment)) {
            return false;
        }
        NamespacedKey key = enchantment.getKey();
        // Enchantments outside the "minecraft" namespace pass only when allow-custom-enchantments
        // is true.
        if (!"minecraft".equals(key.getNamespace()) && !allowCustomEnchantments) {
            return false;
        }
        return !blockedEnchantments.contains(key.toString().toLowerCase(Locale.ROOT));
    }

    /**
     * Comprueba una poción por nombre exacto ({@link PotionType#name()}) y por su familia.
     * Sin contenido 1.21, las pociones de {@link #POTIONS_1_21} se tratan como no
     * cargadas aunque el enum las contenga.
     */
    boolean potionAllowed(PotionType type) {
        if (type == null || type == PotionType.WATER) {
            return false;
        }
        String name = type.name();
        if (!content121 && POTIONS_1_21.contains(name)) {
            return false;
        }
        // A type is rejected by its exact name or by its family, so a blocked "REGENERATION" also
        // rejects LONG_REGENERATION and STRONG_REGENERATION.
        return !blockedPotions.contains(name) && !blockedPotions.contains(family(name));
    }

    /** ¿Existe la familia dada y están permitidas todas sus pociones? */
    boolean potionFamilyAllowed(String family) {
        // found stays false when no non-water type belongs to the family, so an unknown family is
        // refused.
        boolean found = false;
        for (PotionType type : PotionType.values()) {
            if (type == PotionType.WATER || !family(type.name()).equals(family)) {
                continue;
            }
            found = true;
            // A single disallowed member, such as a blocked STRONG_ variant, rejects the whole
            // family.
            if (!potionAllowed(type)) {
                return false;
            }
        }
        return found;
    }

    boolean targetAllowed(Material material, ItemStack target, String targetType, String targetKey) {
        // The material must pass the registry and match the target stack's type before any special
        // rule is checked.
        if (!materialAllowed(material) || target == null || target.getType() != material) {
            return false;
        }
        // A null type or key becomes an empty string, so the switch and the substring parsing
        // never see null; an empty type goes to the default branch.
        String type = targetType == null ? "" : targetType;
        String key = targetKey == null ? "" : targetKey;
        switch (type) {
            case "book_exact" -> {
                // targetKey = "<id de encantamiento>:<nivel>"
                int colon = key.lastIndexOf(':');
                // lastIndexOf removes only the trailing level, so "minecraft:sharpness:5" gives
                // "minecraft:sharpness"; a key with no colon is used whole.
                String enchantKey = colon > 0 ? key.substring(0, colon) : key;
                Enchantment ench = EnchantmentCompat.byKey(enchantKey);
                return material == Material.ENCHANTED_BOOK && enchantmentAllowed(ench);
            }
            case "book_random" -> {
                // targetKey = id de encantamiento
                Enchantment ench = EnchantmentCompat.byKey(key);
                return material == Material.ENCHANTED_BOOK && enchantmentAllowed(ench);
            }
            case "potion_exact" -> {
                // El nombre del PotionType va tras el primer ':'.
                int idx = key.indexOf(':');
                // With no colon, idx is -1 and the whole key is used; "potion:long_swiftness"
                // gives "LONG_SWIFTNESS".
                String potionName = key.substring(idx + 1).toUpperCase(Locale.ROOT);
                PotionType pt = null;
                // If no type matches, pt stays null and potionAllowed rejects it.
                for (PotionType t : PotionType.values()) {
                    if (t.name().equals(potionName)) { pt = t; break; }
                }
                return isPotionMaterial(material) && potionAllowed(pt);
            }
            case "potion_random" -> {
                // La familia de poción va tras el primer ':'.
                int idx = key.indexOf(':');
                String family = key.substring(idx + 1);
                return isPotionMaterial(material) && potionFamilyAllowed(family.toUpperCase(Locale.ROOT));
            }
            default -> {
                // Plain item targets need nothing beyond the material check above.
                return true;
            }
        }
    }

    /** ¿Es un material de poción (POTION/SPLASH_POTION/LINGERING_POTION)? */
    static boolean isPotionMaterial(Material material) {
        for (Material m : POTION_MATERIALS) if (m == material) return true;
        return false;
    }

    /** Nombre base de la familia (ignora el prefijo LONG_/STRONG_), p.ej. LONG_REGENERATION→REGENERATION. */
    static String family(String typeName) {
        // Only one prefix is removed, and a name with neither prefix is its own family.
        if (typeName.startsWith("LONG_")) return typeName.substring("LONG_".length());
        if (typeName.startsWith("STRONG_")) return typeName.substring("STRONG_".length());
        return typeName;
    }

    private static String enchantmentKey(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String key = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        // A bare id gets the minecraft namespace, so " Fire Aspect " becomes
        // "minecraft:fire_aspect".
        return key.indexOf(':') >= 0 ? key : "minecraft:" + key;
    }
}
