/*
 * Stand-in for the Bukkit/Paper API, written for this project: a configuration section held in
 * memory. Keys keep their insertion order. A path is split at the root's path separator; set and
 * createSection make the sections on the way, set(path, null) removes the key with its comments.
 * get(path) and the one-argument getters fall back to the value at the same full path in the
 * root's defaults; getters with a default argument and isSet look at this configuration only.
 * Numbers convert between int, long and double; a value of another type gives the default.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    /** Block comments above a key, and comments after its value, by key of this section. */
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();
    private final Configuration root;
    /** Path of this section from the root; empty for the root itself. */
    private final String fullPath;

    /** The root section: only a Configuration is its own root. */
    protected MemorySection() {
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + parent.separator() + key;
    }

    private char separator() {
        return root.options().pathSeparator();
    }

    /** The section holding the last key of path; null when a section on the way is missing and
     *  create is false, else the missing sections are made (replacing any plain value there). */
    private MemorySection holder(String path, boolean create) {
        char separator = separator();
        MemorySection section = this;
        int start = 0;
        int end;
        while ((end = path.indexOf(separator, start)) != -1) {
            String key = path.substring(start, end);
            Object next = section.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                next = new MemorySection(section, key);
                section.map.put(key, next);
            }
            section = (MemorySection) next;
            start = end + 1;
        }
        return section;
    }

    private String leaf(String path) {
        return path.substring(path.lastIndexOf(separator()) + 1);
    }

    /** The defaults' value at the same full path, or null. */
    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + separator() + path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (Map.Entry<String, Object> nested : section.getValues(true).entrySet()) {
                    values.put(entry.getKey() + separator() + nested.getKey(), nested.getValue());
                }
            }
        }
        return values;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = holder(path, false);
        Object value = section == null ? null : section.map.get(leaf(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = holder(path, value != null);
        if (section == null) {
            return;
        }
        String key = leaf(path);
        if (value == null) {
            section.map.remove(key);
            section.comments.remove(key);
            section.inlineComments.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = holder(path, true);
        String key = leaf(path);
        MemorySection created = new MemorySection(section, key);
        section.map.put(key, created);
        return created;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, null);
        return value == null ? def : value.toString();
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number number ? number.doubleValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number number ? number.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, null) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, null) instanceof List<?> list ? list : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** The list's strings, with numbers, booleans and characters turned into text; other
     *  elements are left out. Empty, never null, when there is no list. */
    @Override
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object element : list) {
                if (element instanceof String || element instanceof Number
                        || element instanceof Boolean || element instanceof Character) {
                    strings.add(String.valueOf(element));
                }
            }
        }
        return strings;
    }

    /** The section at path; a section found only in the defaults is created here, empty. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<String> getComments(String path) {
        return readComments(path, false);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        writeComments(path, lines, false);
    }

    @Override
    public List<String> getInlineComments(String path) {
        return readComments(path, true);
    }

    @Override
    public void setInlineComments(String path, List<String> lines) {
        writeComments(path, lines, true);
    }

    /** A copy of the comment lines (a null line is a blank line); empty when there are none. */
    private List<String> readComments(String path, boolean inline) {
        MemorySection section = holder(path, false);
        List<String> lines = section == null ? null
                : (inline ? section.inlineComments : section.comments).get(leaf(path));
        return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
    }

    /** Comments go only on a key that exists; null removes them. */
    private void writeComments(String path, List<String> lines, boolean inline) {
        MemorySection section = holder(path, false);
        String key = leaf(path);
        if (section == null || !section.map.containsKey(key)) {
            return;
        }
        Map<String, List<String>> target = inline ? section.inlineComments : section.comments;
        if (lines == null) {
            target.remove(key);
        } else {
            target.put(key, new ArrayList<>(lines));
        }
    }
}
