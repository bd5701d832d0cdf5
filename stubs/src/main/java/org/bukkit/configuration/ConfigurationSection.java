/*
 * Stand-in for the Bukkit/Paper API, written for this project: a section of a configuration, a map
 * of keys to values or nested sections, read and written by path ("a.b.c" with the default
 * separator). One-argument getters fall back to the root configuration's defaults; getters with a
 * default argument return that argument instead. Comments above a key and after its value are kept
 * per key.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    long getLong(String path, long def);

    List<?> getList(String path);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    List<String> getComments(String path);

    void setComments(String path, List<String> comments);

    List<String> getInlineComments(String path);

    void setInlineComments(String path, List<String> comments);
}
