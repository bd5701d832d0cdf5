/*
 * Part of the stand-in for the Bukkit/Paper API, written for this project: the meta of an
 * enchanted book. Stored enchantments keep the order they were added in.
 */
package standin.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

public class BookItemMeta extends BaseMeta implements EnchantmentStorageMeta {

    private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

    @Override
    public Map<Enchantment, Integer> getStoredEnchants() {
        return new LinkedHashMap<>(stored);
    }

    @Override
    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Objects.requireNonNull(enchantment, "enchantment");
        // The lower bound is a fixed 1, where Bukkit checks against the enchantment's start level.
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        final Integer old = stored.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public BookItemMeta clone() {
        final BookItemMeta copy = (BookItemMeta) super.clone();
        copy.stored = new LinkedHashMap<>(stored);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && ((BookItemMeta) other).stored.equals(stored);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), stored);
    }

    @Override
    public Map<String, Object> serialize() {
        final Map<String, Object> out = super.serialize();
        if (!stored.isEmpty()) {
            out.put("stored-enchants", enchantsToMap(stored));
        }
        return out;
    }

    @Override
    public void load(Map<?, ?> map) {
        super.load(map);
        enchantsFromMap(map.get("stored-enchants"), stored);
    }
}
