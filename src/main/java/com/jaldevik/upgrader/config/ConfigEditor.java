/*
 * Applies setting changes to the running plugin's configuration and then mirrors them into
 * config.yml on disk. set wraps one path into a map for setAll. setAll and editStringList both
 * change plugin.getConfig() first, then hand a mutation to writeToDisk, which re-reads the file
 * with its comments, applies that same mutation, and writes the text through SafeYaml.write. Both
 * mutators are synchronized on the editor, so two edits cannot interleave their read-modify-write
 * of the file.
 */
package com.jaldevik.upgrader.config;

import com.jaldevik.upgrader.data.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lets the admin GUI change settings and persists them while preserving comments:
 * the file is edited in place with Bukkit's comment-aware API, never serialized through a
 * hand-built Map (which would strip every comment). Every change is applied to the
 * in-memory plugin config first and then written to config.yml.
 */
public final class ConfigEditor {

    private final JavaPlugin plugin;

    public ConfigEditor(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Persists a single setting; see {@link #setAll(Map)}. */
    public boolean set(String path, Object value) {
        Map<String, Object> changes = new LinkedHashMap<>();
        changes.put(path, value);
        return setAll(changes);
    }

    /** Persists several settings in a single read-write cycle with a single disk write;
     *  paths not present in the file are added. */
    public synchronized boolean setAll(Map<String, Object> changes) {
        // The in-memory configuration is updated BEFORE touching the file, so the change
        // stays in effect even when the file cannot be written.
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            // Keys with dots are nested paths, so "stats.timezone" lands inside the stats section
            // rather than becoming a top-level key.
            plugin.getConfig().set(change.getKey(), change.getValue());
        }
        // The lambda re-applies the same changes to the file as freshly read from disk, not to the
        // in-memory config. Other keys keep whatever the file currently holds.
        return writeToDisk(file -> {
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                file.set(change.getKey(), change.getValue());
            }
        });
    }

    /** Replaces a string list with the result of the mutation (add/remove), preserving
     *  the comments that precede or follow it. */
    public synchronized boolean editStringList(String path, UnaryOperator<List<String>> mutation) {
        // The list is copied into an ArrayList so the operator may modify its input in place. The
        // mutation runs twice, once here and once on the file's list, so it should build its
        // result from its argument alone. For example, an "add X" operator yields [A, X] from
        // memory's [A], and [A, B, X] if the file holds [A, B].
        plugin.getConfig().set(path, mutation.apply(new ArrayList<>(plugin.getConfig().getStringList(path))));
        return writeToDisk(file -> {
            List<String> current = new ArrayList<>(file.getStringList(path));
            file.set(path, mutation.apply(current));
        });
    }

    /** Reloads the file from disk, applies the change and saves it; false when nothing was written. */
    private boolean writeToDisk(Consumer<YamlConfiguration> change) {
        // When config.yml is absent, saveDefaultConfig writes the bundled one first, so the edit
        // lands in the commented template rather than in an empty document.
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.exists()) {
            plugin.saveDefaultConfig();
        }

        YamlConfiguration yaml = loadWithComments(file);
        if (yaml == null) {
            // Refusing to write keeps the user's mistakes (and their comments) on disk
            // instead of flattening the whole file to the defaults.
            plugin.getLogger().warning("config.yml tiene errores de formato: el cambio se aplico en memoria pero NO se guardo en el fichero."
                    + " Corrige el fichero y usa /up reload.");
            return false;
        }
        change.accept(yaml);
        try {
            SafeYaml.write(file, yaml.saveToString());
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo guardar config.yml: " + e.getMessage());
            return false; // memory keeps the change until /up reload
        }
        return true;
    }

    /** Loads a YAML file with comment support; null when its syntax is broken. */
    public static YamlConfiguration loadWithComments(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().parseComments(true);
        // Prevents long values from being folded across several lines.
        yaml.options().width(4096); // never wrap long values
        // A missing file yields an empty configuration, not null. So null from this method only
        // ever means the file could not be read or parsed.
        if (!file.exists()) {
            return yaml;
        }
        try {
            yaml.load(file);
            return yaml;
        } catch (IOException | InvalidConfigurationException e) {
            return null;
        }
    }
}
