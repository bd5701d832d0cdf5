/*
 * Stand-in for the Bukkit/Paper API, written for this project: a "namespace:key" identifier.
 * Both parts are lower-case; a plugin's keys use its lower-cased name as namespace.
 */
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {

    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    /**
     * Bukkit also rejects a key whose full "namespace:key" text is 256 characters or longer; this
     * stub sets no length limit.
     */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (key == null || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** Reads "namespace:key", or a bare key in the minecraft namespace; null when malformed. */
    public static NamespacedKey fromString(String text) {
        // Bukkit's fromString throws IllegalArgumentException on null or empty input, while this
        // stub returns null.
        if (text == null || text.isEmpty()) {
            return null;
        }
        final int colon = text.indexOf(':');
        final String namespace = colon < 0 || colon == 0 ? "minecraft" : text.substring(0, colon);
        final String key = colon < 0 ? text : text.substring(colon + 1);
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
