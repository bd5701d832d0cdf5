/*
 * Reads and writes the plugin's YAML files without ever losing one. write puts the whole text in
 * a temporary file beside the target and then moves it over the target, so a failed or cut write
 * leaves the previous file whole. loadChecked reads a file and says whether it may be written back:
 * a missing file is an empty, writable configuration; a file that cannot be read or parsed is
 * logged and given as an empty configuration that is not writable, so callers keep their data in
 * memory and never overwrite it. The files found unreadable are remembered until a later load of
 * the same file succeeds, and isLocked reports them.
 */
package com.jaldevik.upgrader.data;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class SafeYaml {

    /** Absolute paths of the files whose last loadChecked could not read them. */
    private static final Set<String> LOCKED = ConcurrentHashMap.newKeySet();

    /**
     * config is never null; writable is false when the file exists but could not be read.
     */
    public record LoadResult(YamlConfiguration config, boolean writable) {
    }

    private SafeYaml() {
    }

    public static YamlConfiguration newConfig() {
        return new YamlConfiguration();
    }

    public static LoadResult loadChecked(File file, Logger logger) {
        String key = file.getAbsolutePath();
        YamlConfiguration config = newConfig();
        if (!file.exists()) {
            LOCKED.remove(key);
            return new LoadResult(config, true);
        }
        try {
            // A file that is not valid UTF-8 counts as unreadable rather than being read with
            // replaced characters and saved back damaged.
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            LOCKED.add(key);
            logger.severe(file.getName() + " no se pudo leer (" + e.getMessage()
                    + "). No se sobrescribira hasta que vuelva a poder leerse.");
            return new LoadResult(newConfig(), false);
        }
        LOCKED.remove(key);
        return new LoadResult(config, true);
    }

    /** True while the last loadChecked of this file found it unreadable. */
    public static boolean isLocked(File file) {
        return LOCKED.contains(file.getAbsolutePath());
    }

    /** Replaces the file with the text (UTF-8), making its folder first. */
    public static void write(File file, String text) throws IOException {
        Path target = file.getAbsoluteFile().toPath();
        Files.createDirectories(target.getParent());
        // Made as any new file, so it gets the folder's usual permissions rather than the
        // owner-only ones of a temporary file.
        Path temp = target.resolveSibling(target.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // Only left behind when the write or the move failed.
            Files.deleteIfExists(temp);
        }
    }
}
