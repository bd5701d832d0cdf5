/*
 * Part of the stand-in for the Bukkit/Paper API, written for this project: a persistent data
 * container, for item metas and for the stand-in server's entities. Values are kept as given,
 * in the order their keys were first set.
 */
package standin.item;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class DataContainer implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().cast(values.get(key));
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    public DataContainer copy() {
        final DataContainer copy = new DataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** Keys as "namespace:key" with their values. */
    public Map<String, Object> serialize() {
        final Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key.toString(), value));
        return out;
    }

    /** Reads serialize()'s map back; numbers come back as bytes, the only type the stand-in has. */
    public static DataContainer deserialize(Map<?, ?> map) {
        final DataContainer container = new DataContainer();
        map.forEach((key, value) -> {
            final NamespacedKey k = NamespacedKey.fromString(String.valueOf(key));
            if (k != null && value instanceof Number n) {
                container.values.put(k, n.byteValue());
            }
        });
        return container;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataContainer c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
