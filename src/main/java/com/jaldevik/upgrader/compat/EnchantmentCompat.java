/*
 * Collects enchantments and tests whether each one can be obtained, preferring the registry API
 * and falling back to older static methods when it fails. Obtainability combines two checks.
 * Discoverability comes from Enchantment.isDiscoverable when that method exists, and otherwise
 * from a fixed name list. Availability comes from a scan over item types, and its result is cached
 * per key until clearCache.
 */
package com.jaldevik.upgrader.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public final class EnchantmentCompat {

    /**
     * Used only when isDiscoverable cannot answer; keys outside the minecraft namespace are always
     * treated as discoverable.
     */
    private static final Set<String> NON_DISCOVERABLE = Set.of(
            "soul_speed", "swift_sneak", "wind_burst");

    private static final Map<NamespacedKey, Boolean> AVAILABLE = new ConcurrentHashMap<>();

    private static volatile Method discoverableMethod;
    private static volatile boolean discoverableLookedUp;

    private EnchantmentCompat() {
    }

    public static List<Enchantment> all() {
        final List<Enchantment> out = new ArrayList<>();
        try {
            for (Enchantment e : Registry.ENCHANTMENT) {
                if (e != null) {
                    out.add(e);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Values() is consulted only when the registry yielded nothing, so entries from the two
        // sources are never mixed.
        if (out.isEmpty()) {
            try {
                for (Enchantment e : Enchantment.values()) {
                    if (e != null) {
                        out.add(e);
                    }
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        return out;
    }

    public static Enchantment byKey(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        // For example " Fire Aspect" becomes "fire_aspect" and resolves as minecraft:fire_aspect,
        // while "mymod:Frost-Bite" keeps its namespace as mymod:frost_bite.
        final String trimmed = key.trim().toLowerCase(Locale.ROOT)
                .replace(' ', '_')
                .replace('-', '_');
        final NamespacedKey nk;
        try {
            nk = trimmed.indexOf(':') >= 0
                    ? NamespacedKey.fromString(trimmed)
                    : NamespacedKey.minecraft(trimmed);
        } catch (IllegalArgumentException ex) {
            // A bare key with a character keys do not allow, such as "protección".
            return null;
        }
        if (nk == null) {
            return null;
        }
        try {
            final Enchantment byRegistry = Registry.ENCHANTMENT.get(nk);
            if (byRegistry != null) {
                return byRegistry;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            return Enchantment.getByKey(nk);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    public static String id(Enchantment enchantment) {
        final NamespacedKey key = enchantment.getKey();
        // Vanilla keys lose their namespace, so minecraft:sharpness gives "sharpness", while any
        // other key keeps its full "namespace:key" form.
        return "minecraft".equals(key.getNamespace()) ? key.getKey() : key.toString();
    }

    public static boolean isObtainable(Enchantment enchantment) {
        return enchantment != null && isDiscoverable(enchantment) && isAvailable(enchantment);
    }

    public static boolean isAvailable(Enchantment enchantment) {
        final NamespacedKey key = enchantment.getKey();
        final Boolean cached = AVAILABLE.get(key);
        if (cached != null) {
            return cached;
        }
        boolean available = false;
        boolean unsure = false;
        // Scans until one item that MaterialCompat considers available, other than air and books,
        // accepts the enchantment.
        for (Material m : Material.values()) {
            if (!MaterialCompat.isAvailable(m) || !m.isItem() || m.isAir()
                    || m == Material.BOOK || m == Material.ENCHANTED_BOOK) {
                continue;
            }
            try {
                if (enchantment.canEnchantItem(new ItemStack(m))) {
                    available = true;
                    break;
                }
            } catch (RuntimeException | LinkageError ignored) {
                // A failure does not stop the scan, but if nothing else matches it makes the
                // result true, so errors lean towards keeping the enchantment.
                unsure = true;
            }
        }
        final boolean result = available || unsure;
        // The answer is cached even while no world is loaded, when MaterialCompat treats every
        // item as enabled; clearCache discards it.
        AVAILABLE.put(key, result);
        return result;
    }

    public static void clearCache() {
        AVAILABLE.clear();
    }

    public static boolean isDiscoverable(Enchantment enchantment) {
        final Method method = discoverableMethod();
        if (method != null) {
            try {
                final Object value = method.invoke(enchantment);
                // A non-Boolean result falls through to the name list below.
                if (value instanceof Boolean b) {
                    return b;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        final NamespacedKey key = enchantment.getKey();
        return !"minecraft".equals(key.getNamespace()) || !NON_DISCOVERABLE.contains(key.getKey());
    }

    private static Method discoverableMethod() {
        // The lookup runs once, and its outcome, including null, is kept; concurrent first callers
        // may each perform the same lookup.
        if (!discoverableLookedUp) {
            try {
                discoverableMethod = Enchantment.class.getMethod("isDiscoverable");
            } catch (NoSuchMethodException | RuntimeException ignored) {
                discoverableMethod = null;
            }
            discoverableLookedUp = true;
        }
        return discoverableMethod;
    }
}
