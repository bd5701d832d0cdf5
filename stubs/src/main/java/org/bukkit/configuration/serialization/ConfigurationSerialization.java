/*
 * Stand-in for the Bukkit/Paper API, written for this project: turns the map of a saved
 * ConfigurationSerializable back into the object. The map's "==" entry names the class, which is
 * asked through its public static deserialize(Map<String, Object>); YAML writes an object as its
 * serialize() map with that entry first.
 */
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.util.Map;

public final class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";

    private ConfigurationSerialization() {
    }

    /** The name written under "==": the class name. */
    public static String getAlias(Class<? extends ConfigurationSerializable> type) {
        return type.getName();
    }

    /** The object the map describes; IllegalArgumentException when its class or method is missing
     *  or fails. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        try {
            Class<?> type = Class.forName(String.valueOf(alias));
            Method method = type.getMethod("deserialize", Map.class);
            return (ConfigurationSerializable) method.invoke(null, args);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot deserialize " + alias + ": " + e, e);
        }
    }
}
