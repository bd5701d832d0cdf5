/*
 * Part of the stand-in for the Bukkit/Paper API, written for this project: a fixed registry of
 * keyed entries, iterated in the order given.
 */
package standin.item;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public final class SimpleRegistry<T extends Keyed> implements Registry<T> {

    private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

    public SimpleRegistry(List<? extends T> values) {
        for (T value : values) {
            entries.put(value.getKey(), value);
        }
    }

    @Override
    public T get(NamespacedKey key) {
        return key == null ? null : entries.get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(entries.values()).iterator();
    }
}
