/*
 * Stand-in for the Bukkit/Paper API, written for this project: typed values under namespaced
 * keys, kept on items and entities.
 */
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** True when a value of this type is stored under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** The value under the key, or null. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    Set<NamespacedKey> getKeys();
}
