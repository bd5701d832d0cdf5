/*
 * Brings an existing config.yml up to CURRENT_VERSION by adding keys introduced in later layouts,
 * copied with their comments from the config.yml bundled in the jar. migrate reads the file
 * through ConfigEditor.loadWithComments and decides from config-version which MIGRATIONS entries
 * apply. It fills in only absent paths, then takes a backup, stamps the new version and writes the
 * text with SafeYaml.write. Every early exit (no file, unparsable file, newer version, unreadable
 * defaults, failed backup, failed write) returns false. The backup is always taken before the
 * write, so it holds the pre-migration text.
 */
package com.jaldevik.upgrader.config;

import com.jaldevik.upgrader.data.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Updates a config.yml that a server admin already has. Settings added in newer versions are
 * copied — including their comments — so the admin can find them without regenerating the file
 * (which would lose the rest of their comments). Broken files are never touched.
 */
public final class ConfigMigrator {

    /**
     * A file without this key is treated as layout version 1.
     */
    public static final String VERSION_KEY = "config-version";
    /** Version of the config.yml layout this plugin ships. */
    public static final int CURRENT_VERSION = 3;

    /** Keys added in each version. The rule is always the same: only appear in the file if they
     *  are missing, so both a previous default and a customized value survive. */
    private static final Map<Integer, List<String>> MIGRATIONS = new LinkedHashMap<>();

    static {
        // Insertion order keeps versions ascending, so earlier keys are added first. When
        // migrating from 1, version 2 copies the whole item-delivery section with its nested keys.
        // The version 3 path item-delivery.claim-cooldown-seconds is then already present and is
        // skipped.
        MIGRATIONS.put(2, List.of(
                "formula.block-below-min",
                "stats.keep-seasons", "stats.timezone", "stats.ranking-mode",
                "stats.history-size", "stats.history-inactive-days", "stats.max-pairs",
                "api.upgrade-records-stats", "api.limits",
                "placeholderapi",
                "update-checker",
                "discord", "input-filter", "item-delivery", "confirm", "ux"));
        MIGRATIONS.put(3, List.of(
                "safety",
                "item-delivery.claim-cooldown-seconds", "item-delivery.save-player-data",
                "ux.return-to-menu",
                "season-rewards", "luck-boost", "loss-protection.min-input-value",
                "loss-protection.max-refund-ratio",
                "stats.ranking-min-input-value", "rare-win.min-input-value",
                "audit"));
    }

    private ConfigMigrator() {
    }

    /**
     * @return true if the file was updated
     */
    public static boolean migrate(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.exists()) {
            return false;
        }

        YamlConfiguration config = ConfigEditor.loadWithComments(file);
        if (config == null) {
            plugin.getLogger().warning("config.yml tiene errores de formato: no se comprueba si faltan claves nuevas.");
            return false;
        }

        // getInt falls back to 1 when the value is not a number, so "config-version: abc" is
        // handled like an unversioned file.
        int version = config.contains(VERSION_KEY) ? config.getInt(VERSION_KEY, 1) : 1;
        if (version > CURRENT_VERSION) {
            // The file is newer than this jar: leave it untouched.
            plugin.getLogger().warning("config.yml es de una version mas nueva (" + VERSION_KEY + ": " + version
                    + ") que este plugin (" + CURRENT_VERSION + "). No se modifica; revisa que no estes usando un jar antiguo.");
            return false;
        }
        // An up-to-date file returns early, before any backup or write.
        if (version == CURRENT_VERSION) {
            return false;
        }

        YamlConfiguration defaults = loadDefaults(plugin);
        if (defaults == null) {
            plugin.getLogger().warning("No se pudo leer el config.yml incluido en el jar; no se migra la configuracion.");
            return false;
        }

        // Only missing keys are copied, so a customized value and any unknown key the admin
        // added on purpose survive; only the comments of what we add are taken from the jar.
        List<String> added = new ArrayList<>();
        for (Map.Entry<Integer, List<String>> migration : MIGRATIONS.entrySet()) {
            // Only versions above the file's and up to CURRENT_VERSION apply. From version 2 only
            // entry 3 runs; from version 1 both entries run.
            if (migration.getKey() <= version || migration.getKey() > CURRENT_VERSION) {
                continue;
            }
            for (String path : migration.getValue()) {
                // A path is skipped when the admin already has it, or when the bundled file lacks
                // it and there is nothing to copy.
                if (config.contains(path) || !defaults.contains(path)) {
                    continue;
                }
                // Null means the default is a scalar or a list, which is copied as a single value.
                ConfigurationSection section = defaults.getConfigurationSection(path);
                if (section == null) {
                    config.set(path, defaults.get(path));
                } else {
                    // A whole missing section (e.g. item-delivery): create it, then copy every
                    // nested key with its comments, keeping subsections as sections.
                    config.createSection(path);
                    // getKeys(true) returns keys relative to the section at every depth. With path
                    // "safety" and key "x.y", full becomes "safety.x.y". Subsections are created
                    // as sections so that even empty ones survive as maps.
                    for (String key : section.getKeys(true)) {
                        String full = path + "." + key;
                        if (defaults.isConfigurationSection(full)) {
                            config.createSection(full);
                        } else {
                            config.set(full, defaults.get(full));
                        }
                        copyComments(defaults, config, full);
                    }
                }
                // Comments on the top-level path are copied after its contents exist, for both the
                // scalar and the section case.
                copyComments(defaults, config, path);
                // The list of added paths feeds only the log message below.
                added.add(path);
            }
        }

        // The backup copies the untouched file on disk; the additions so far exist only in memory.
        // If it fails, the method returns before writing anything.
        File backup = backup(plugin, file, version);
        if (backup == null) {
            plugin.getLogger().warning("No se pudo hacer copia de seguridad de config.yml; no se migra la configuracion.");
            return false;
        }

        config.set(VERSION_KEY, CURRENT_VERSION);
        // The version key takes the jar's comment only when that comment is non-empty, so an
        // admin's own comment is not blanked by an empty list.
        List<String> versionComment = defaults.getComments(VERSION_KEY);
        if (versionComment != null && !versionComment.isEmpty()) {
            config.setComments(VERSION_KEY, versionComment);
        }

        // The backup above still holds the original if the write fails.
        try {
            SafeYaml.write(file, config.saveToString());
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo guardar config.yml migrado: " + e.getMessage());
            return false;
        }
        // The backup is reported as "backups/<name>" and lists the added paths, or says that none
        // were missing.
        plugin.getLogger().info("config.yml actualizado de la version " + version + " a la " + CURRENT_VERSION
                + ". Copia de seguridad: " + backup.getParentFile().getName() + "/" + backup.getName()
                + (added.isEmpty() ? ". No faltaba ninguna clave." : ". Claves anadidas: " + String.join(", ", added)));
        return true;
    }

    /** Copies comments from the jar's config to the file being updated, so the added key is
     *  explained right where it appears. */
    private static void copyComments(YamlConfiguration from, YamlConfiguration to, String path) {
        // Block comments above the key and inline comments after it are copied separately. Empty
        // lists are skipped so the call never clears existing comments.
        List<String> head = from.getComments(path);
        if (head != null && !head.isEmpty()) {
            to.setComments(path, head);
        }
        List<String> side = from.getInlineComments(path);
        if (side != null && !side.isEmpty()) {
            to.setInlineComments(path, side);
        }
    }

    /**
     * Parses the jar's config.yml as UTF-8 with comments. Returns null when the resource is
     * missing or fails to parse.
     */
    private static YamlConfiguration loadDefaults(JavaPlugin plugin) {
        InputStream stream = plugin.getResource("config.yml");
        if (stream == null) {
            return null;
        }
        YamlConfiguration defaults = new YamlConfiguration();
        defaults.options().parseComments(true);
        // try-with-resources closes the reader and, through it, the resource stream.
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            defaults.load(reader);
            return defaults;
        } catch (IOException | InvalidConfigurationException e) {
            return null;
        }
    }

    /** Copies the current config.yml into backups/ with an unambiguous name (version + time). */
    private static File backup(JavaPlugin plugin, File file, int fromVersion) {
        File folder = new File(plugin.getDataFolder(), "backups");
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        // The name carries the source version and a second-resolution timestamp, for example
        // config-v2-<yyyyMMdd-HHmmss>.yml.
        File copy = new File(folder, "config-v" + fromVersion + "-" + timestamp + ".yml");
        try {
            Files.createDirectories(folder.toPath());
            // REPLACE_EXISTING lets the copy succeed when a file of that name already exists.
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return copy;
        } catch (IOException e) {
            plugin.getLogger().warning("Error copiando config.yml a " + copy.getPath() + ": " + e.getMessage());
            // Null tells migrate to abort without touching config.yml.
            return null;
        }
    }
}
