/*
 * Checks the loaded plugin configuration key by key and collects readable warnings, which validate
 * logs along with a summary count. Each helper first asks isSet, so keys supplied only by defaults
 * are never reported. It then checks the value's type and, for numbers, its range. run lists every
 * checked path with its bounds in one place, so covering a new setting means adding one call
 * there. A fresh validator is built per call, so warnings never carry over between reloads.
 */
package com.jaldevik.upgrader.config;

import com.jaldevik.upgrader.compat.MaterialCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.GameMode;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reviews config.yml after every load and reports values the plugin would otherwise use
 * in silence (a typo reverting a feature to its default, a material that does not exist in
 * this server version). Purely advisory: it never changes the loaded values.
 */
public final class ConfigValidator {

    /** Language codes as used by the lang/ file names (en, es, pt_br, zh-tw, ...). */
    public static final Pattern LANGUAGE_CODE = Pattern.compile("[a-z]{2,3}([_-][a-z0-9]{2,8})?");

    private final JavaPlugin plugin;
    /**
     * Captured once at construction, so every check in a run reads the same configuration object.
     */
    private final FileConfiguration config;
    /**
     * Filled by the helpers during run and read only by validate.
     */
    private final List<String> warnings = new ArrayList<>();

    private ConfigValidator(JavaPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    /** Logs every warning found and returns how many there are. */
    public static int validate(JavaPlugin plugin) {
        ConfigValidator validator = new ConfigValidator(plugin);
        validator.run();
        for (String warning : validator.warnings) {
            plugin.getLogger().warning("[config.yml] " + warning);
        }
        // The summary line is printed only when something was found; zero warnings logs nothing.
        if (!validator.warnings.isEmpty()) {
            plugin.getLogger().warning("[config.yml] " + validator.warnings.size()
                    + " aviso(s). El plugin sigue funcionando con los valores indicados; corrige el fichero y usa /up reload.");
        }
        // The return value is the number of warnings, and zero means no key was flagged.
        return validator.warnings.size();
    }

    private void run() {
        // General.
        integer("config-version", 1, ConfigMigrator.CURRENT_VERSION, false, false);
        language();
        choice("item-list-mode", "whitelist", "blacklist");
        // Only values below the minimum are clamped. So -5 is reported as "se usara 0", while 5000
        // is reported with "revisalo" and no replacement value.
        integer("cooldown-seconds", 0, 3600, true, false);
        // Clamped on both sides, so 100 is reported as using 64.
        integer("max-output-amount", 1, 64, true, true);
        integer("max-recursion-depth", 1, 32, true, false);
        integer("selector-page-size", 9, 45, true, true);
        bool("block-creative-only-items");
        // Both item lists go through materialList, which checks each entry against this server's
        // materials.
        materialList("blocked-items");
        materialList("allowed-items");

        // API.
        bool("api.enabled");
        string("api.host");
        // Neither side is clamped, so a port of 0 or 70000 only asks the admin to review it.
        integer("api.port", 1, 65535, false, false);
        // string accepts numbers too, because an unquoted key such as 12345 is read by YAML as an
        // integer.
        string("api.api-key");

        // Telemetry.
        bool("telemetry.enabled");
        url("telemetry.endpoint");
        string("telemetry.server-id");
        // Bounds are in minutes, from 15 up to 10080.
        integer("telemetry.interval-minutes", 15, 10080, true, false);
        bool("telemetry.include-online-count");

        // Loss protection.
        bool("loss-protection.enabled");
        integer("loss-protection.after-consecutive-losses", 1, 1000, true, false);

        // Statistics.
        integer("stats.keep-seasons", 0, 520, false, false);

        // Item delivery: auto-claim flag, claim cooldown and the per-player data save switch.
        bool("item-delivery.auto-claim");
        integer("item-delivery.claim-cooldown-seconds", 0, 3600, true, false);
        bool("item-delivery.save-player-data");

        // Safety.
        choice("safety.death-offer", "drop", "keep");
        // Entries are trimmed and upper-cased before lookup, so " creative " is accepted as
        // CREATIVE.
        for (String mode : config.getStringList("safety.allowed-gamemodes")) {
            try {
                GameMode.valueOf(mode.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                warnings.add("'safety.allowed-gamemodes' tiene un modo de juego desconocido: \""
                        + mode + "\" (usa SURVIVAL, ADVENTURE, CREATIVE o SPECTATOR).");
            }
        }

        // Visual effects.
        bool("sounds.enabled");
        bool("particles.enabled");
        integer("particles.win-duration-seconds", 1, 300, true, false);
        integer("particles.win-interval-ticks", 1, 200, true, false);
        integer("particles.low-chance-interval-ticks", 1, 200, true, false);
        // Both ends are inclusive; 0 and 1 are valid, while 1.5 is flagged.
        decimal("particles.high-chance-threshold", 0, 1);

        // Fireworks and rare-win celebration.
        bool("fireworks.enabled");
        // Clamped on both sides: -1 becomes 0 and 5 becomes 2.
        integer("fireworks.power", 0, 2, true, true);
        decimal("rare-win.threshold", 0, 1);
        bool("rare-win.broadcast");
        integer("rare-win.firework-power", 1, 3, true, true);

        // Animation.
        integer("animation.steps", 14, 200, true, false);
        integer("animation.min-delay-ticks", 1, 40, true, false);
        integer("animation.max-delay-ticks", 1, 40, true, false);
        integer("animation.result-hold-ticks", 40, 1200, true, false);
        // The ordering check runs only when the admin set at least one of the two keys. With min
        // 10 and max 5, the warning says 10 will be used; Math.max keeps that value at least 1.
        if (isSet("animation.min-delay-ticks") || isSet("animation.max-delay-ticks")) {
            int min = config.getInt("animation.min-delay-ticks", 1);
            int max = config.getInt("animation.max-delay-ticks", 7);
            if (max < min) {
                warnings.add("'animation.max-delay-ticks' (" + max + ") es menor que 'animation.min-delay-ticks' (" + min
                        + "); se usara " + Math.max(1, min) + ".");
            }
        }
    }

    /** True when the key is explicitly present in the file (defaults do not count). */
    private boolean isSet(String path) {
        // The second argument ignores defaults, so only keys written in the file count.
        return config.contains(path, true);
    }

    /**
     * Returns null when no defaults are attached or the path is absent from them. typeError then
     * omits the fallback sentence.
     */
    private Object defaultValue(String path) {
        Configuration defaults = config.getDefaults();
        return defaults == null ? null : defaults.get(path);
    }

    private String shown(Object current) {
        // Strings are quoted so the text "true" can be told apart from the boolean true in a
        // message.
        return current instanceof String ? "\"" + current + "\"" : String.valueOf(current);
    }

    private void typeError(String path, String expected, Object current) {
        Object def = defaultValue(path);
        warnings.add("'" + path + "' debe ser " + expected + " (valor actual: " + shown(current) + ")"
                + (def == null ? "." : "; se usara el valor por defecto " + shown(def) + "."));
    }

    private void bool(String path) {
        // A quoted "true" is parsed as a String and is therefore flagged, even though it reads
        // like a boolean.
        if (!isSet(path)) return;
        Object value = config.get(path);
        if (!(value instanceof Boolean)) {
            typeError(path, "true o false", value);
        }
    }

    private void string(String path) {
        if (!isSet(path)) return;
        Object value = config.get(path);
        if (!(value instanceof String) && !(value instanceof Number)) {
            typeError(path, "un texto", value);
        }
    }

    private void url(String path) {
        if (!isSet(path)) return;
        Object value = config.get(path);
        // Anything that is not a string is rejected before the prefix check.
        if (!(value instanceof String text)) {
            typeError(path, "una URL entre comillas", value);
            return;
        }
        String url = text.trim().toLowerCase(Locale.ROOT);
        if (!url.isEmpty() && !url.startsWith("http://") && !url.startsWith("https://")) {
            warnings.add("'" + path + "' no parece una URL (debe empezar por http:// o https://): " + shown(value) + ".");
        }
    }

    private void choice(String path, String... allowed) {
        if (!isSet(path)) return;
        Object value = config.get(path);
        // Non-string values skip the loop and fall through to the warning. Strings match after
        // trimming and ignoring case, so " Keep " is accepted.
        if (value instanceof String text) {
            for (String option : allowed) {
                if (option.equalsIgnoreCase(text.trim())) {
                    return;
                }
            }
        }
        warnings.add("'" + path + "' debe ser uno de " + String.join(", ", allowed)
                + " (valor actual: " + shown(value) + ").");
    }

    /** clampBelow / clampAbove: whether a value under the minimum / over the maximum gets clamped. */
    private void integer(String path, long min, long max, boolean clampBelow, boolean clampAbove) {
        if (!isSet(path)) return;
        Object value = config.get(path);
        // Only whole-number types pass; 5.0 is parsed as a Double and reported as a type error.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            typeError(path, "un numero entero", value);
            return;
        }
        long number = ((Number) value).longValue();
        if (number < min || number > max) {
            // The clamp flag is chosen by the side that was crossed. Range [1, 64] with value 100
            // uses clampAbove and reports 64 as the value used.
            boolean clamped = number < min ? clampBelow : clampAbove;
            long used = Math.max(min, Math.min(max, number));
            warnings.add("'" + path + "' esta fuera de rango [" + min + ", " + max + "] (valor actual: "
                    + number + ")" + (clamped ? "; se usara " + used + "." : "; revisalo."));
        }
    }

    private void decimal(String path, double min, double max) {
        if (!isSet(path)) return;
        Object value = config.get(path);
        if (!(value instanceof Number)) {
            typeError(path, "un numero", value);
            return;
        }
        double number = ((Number) value).doubleValue();
        // The explicit NaN test is needed because every comparison with NaN is false, so .nan
        // would otherwise pass the range check.
        if (Double.isNaN(number) || number < min || number > max) {
            warnings.add("'" + path + "' esta fuera de rango [" + min + ", " + max + "] (valor actual: "
                    + number + "); revisalo.");
        }
    }

    /** Flags ids in the blocked/allowed lists that this server version does not recognize
     *  (typos or items from another version): they are silently ignored by the plugin. */
    private void materialList(String path) {
        if (!isSet(path)) return;
        // A scalar where a list is expected is reported as a type error, and its entries are not
        // inspected.
        if (!config.isList(path)) {
            typeError(path, "una lista de objetos (- NOMBRE)", config.get(path));
            return;
        }
        List<String> unknown = new ArrayList<>();
        for (Object entry : config.getList(path, List.of())) {
            // Null entries are checked as an empty name, and unmatched names are gathered into one
            // warning per list.
            String name = entry == null ? "" : entry.toString();
            if (MaterialCompat.match(name) == null) {
                unknown.add(name);
            }
        }
        if (!unknown.isEmpty()) {
            warnings.add("'" + path + "' contiene objetos que no existen en esta version y se ignoran: "
                    + String.join(", ", unknown) + ".");
        }
    }

    /** The language code must match the lang/ file names, and the file must be either
     *  shipped (en/es) or already generated in the data folder (a typo would otherwise
     *  degrade the whole plugin to English in silence). */
    private void language() {
        if (!isSet("language")) return;
        Object value = config.get("language");
        if (!(value instanceof String text)) {
            typeError("language", "un codigo de idioma como es o en", value);
            return;
        }
        // The code is trimmed and lowercased before matching, so "ES" is checked as "es".
        String code = text.trim().toLowerCase(Locale.ROOT);
        if (!LANGUAGE_CODE.matcher(code).matches()) {
            warnings.add("'language' no es un codigo de idioma valido (valor actual: " + shown(value)
                    + "); se usara ingles.");
            return;
        }
        // es and en need no file on disk. Any other valid code requires lang/<code>.yml to exist
        // as a regular file in the data folder.
        if (!code.equals("es") && !code.equals("en")
                && !new File(new File(plugin.getDataFolder(), "lang"), code + ".yml").isFile()) {
            warnings.add("'language: " + code + "' no esta incluido y no existe lang/" + code
                    + ".yml; se usara ingles. Crea la traduccion con /up lang export en " + code + ".");
        }
    }
}
