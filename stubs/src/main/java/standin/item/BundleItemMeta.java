/*
 * Part of the stand-in for the Bukkit/Paper API, written for this project: the meta of a bundle
 * and the items inside it. addItem lets tests fill one.
 */
package standin.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;

public class BundleItemMeta extends BaseMeta implements BundleMeta {

    private List<ItemStack> items = new ArrayList<>();

    @Override
    public boolean hasItems() {
        return !items.isEmpty();
    }

    public void addItem(ItemStack item) {
        // Air goes in unchecked, and null fails with a NullPointerException; Bukkit's addItem
        // rejects both with an IllegalArgumentException.
        items.add(item.clone());
    }

    @Override
    public BundleItemMeta clone() {
        final BundleItemMeta copy = (BundleItemMeta) super.clone();
        copy.items = new ArrayList<>();
        items.forEach(item -> copy.items.add(item.clone()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && ((BundleItemMeta) other).items.equals(items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), items);
    }

    @Override
    public Map<String, Object> serialize() {
        final Map<String, Object> out = super.serialize();
        if (!items.isEmpty()) {
            final List<Object> list = new ArrayList<>();
            items.forEach(item -> list.add(item.serialize()));
            out.put("items", list);
        }
        return out;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void load(Map<?, ?> map) {
        super.load(map);
        if (map.get("items") instanceof List<?> list) {
            list.forEach(item -> items.add(ItemStack.deserialize((Map<String, Object>) item)));
        }
    }
}
