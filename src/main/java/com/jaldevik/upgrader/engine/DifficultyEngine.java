/*
 * Builds an immutable table that maps every current item material to a value and a difficulty
 * score, and answers lookups from that table. rebuild() collects direct values from the default
 * table, config.yml difficulty-overrides and values.yml, plus family and derived values and
 * recipes from the registry. It hands them to ValueCalculator.compute, converts each entry into a
 * DifficultyResult and publishes everything in one Snapshot. The query methods only read the
 * current snapshot, so they never see a rebuild that is half done. The constructor runs rebuild()
 * once, so a snapshot exists before any query.
 */
package com.jaldevik.upgrader.engine;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.compat.MaterialCompat;
import com.jaldevik.upgrader.data.ItemRegistry;
import com.jaldevik.upgrader.data.RecipeInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Tabla de valores y dificultad del plugin.
 *
 * <p>Cada material recibe un numero ("valor"). Los valores vienen de la tabla
 * por defecto ({@link DefaultValues}), de las familias de materiales, de las
 * variantes derivadas y del propio servidor mediante {@code values.yml} y
 * {@code difficulty-overrides}. Las recetas (ver {@link ValueCalculator})
 * valoran los objetos de los que no se conoce un valor directo.</p>
 *
 * <p>Desde el valor de cada material se deriva la puntuacion que ve la
 * formula de probabilidad, con la escala de {@link FormulaSettings}.</p>
 */
public final class DifficultyEngine {

    /** Archivo de configuracion de valores, en la carpeta del plugin. */
    public static final String VALUES_FILE = "values.yml";

    private final UpgraderPlugin plugin;
    private final ItemRegistry registry;
    /**
     * Replaced whole by rebuild() and never changed in place. Being volatile, a reader thread sees
     * the latest published table without taking the lock that rebuild() holds.
     */
    private volatile Snapshot snapshot;

    /** Ajustes del motor de valores de values.yml (seccion settings). */
    public record ValueSettings(
            double fallbackValue, double unknownTargetMultiplier, double recipeMaxMarkup,
            boolean onlyVanillaRecipes,
            double potionLongBonus, double potionStrongBonus,
            boolean warnUnknownMaterials) {

        /**
         * Used when values.yml has no settings section, and as the per-key fallback in
         * loadSettings when a key is missing or out of range.
         */
        static final ValueSettings DEFAULTS = new ValueSettings(25.0, 20.0, 1.5, false,
                DefaultValues.POTION_LONG_BONUS, DefaultValues.POTION_STRONG_BONUS, true);
    }

    /** Estado inmutable de la tabla. {@link #rebuild()} lo reemplaza de una
     *  vez, un cambio parcial nunca se expone. */
    private record Snapshot(Map<Material, DifficultyResult> values,
                            FormulaSettings formula, ValueSettings settings,
                            Map<String, Double> potions,
                            Map<String, Double> rarityOverrides,
                            Map<String, Double> inputMultipliers) {
    }

    public DifficultyEngine(UpgraderPlugin plugin, ItemRegistry registry) {
        this.plugin = plugin;
        this.registry = registry;
        // Every query dereferences snapshot without a null check, so the table must be built
        // before the constructor returns.
        rebuild();
    }

    // =========================================================================
    //  Reconstruccion
    // =========================================================================

    /** Recalcula la tabla completa y publica el nuevo estado de una sola vez. */
    public synchronized void rebuild() {
        long nanos = System.nanoTime();
        Logger log = plugin.getLogger();
        // The formula is loaded first because difficulty-overrides are scores, and turning them
        // into values needs its scale.
        FormulaSettings formula = FormulaSettings.load(plugin.getConfig(), log);
        YamlConfiguration file = loadValuesFile(log);
        ValueSettings settings = loadSettings(file.getConfigurationSection("settings"), log);

        // Materiales de objeto de esta version (sin legacy ni aire): todo se valora.
        List<Material> physical = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Material material : Material.values()) {
            // Legacy names, air and block-only materials get no table row at all. Asking analyze
            // for one of them yields the fallback result.
            if (isLegacy(material) || material.isAir() || !material.isItem()) {
                continue;
            }
            physical.add(material);
            names.add(material.name());
        }
        // A hash set of the kept names, so the membership checks on configured keys below don't
        // scan the list.
        Set<String> known = new HashSet<>(names);

        // Capa 1 de la tabla: valores directos. Los valores de values.yml
        // pisan a los de config.yml (difficulty-overrides).
        Map<String, Double> explicit = new HashMap<>();
        Map<String, ValueCalculator.Source> sources = new HashMap<>();
        // Default-table entries are copied only for materials that exist in this server's version.
        for (Map.Entry<String, Double> entry : DefaultValues.explicitValues().entrySet()) {
            if (known.contains(entry.getKey())) {
                explicit.put(entry.getKey(), entry.getValue());
                sources.put(entry.getKey(), ValueCalculator.Source.TABLE);
            }
        }
        // This layer comes after the table and before values.yml. Map.put overwrites, so for one
        // material values.yml beats an override, and an override beats the table.
        ConfigurationSection overrides =
                plugin.getConfig().getConfigurationSection("difficulty-overrides");
        if (overrides != null) {
            for (String key : overrides.getKeys(false)) {
                Material material = materialFromName(key);
                double score = overrides.getDouble(key, -1);
                if (material == null || !known.contains(material.name())) {
                    log.warning("[valores] difficulty-overrides: material desconocido '"
                            + key + "' (se ignora).");
                } else if (!Double.isFinite(score) || score <= 0) {
                    // A missing or non-numeric entry reads as -1, and zero is also skipped, so
                    // these keys leave the lower layer in place without a warning.
                    continue; // no fijado
                } else {
                    // El override es una puntuacion: se traduce a valor con
                    // la escala de la formula.
                    explicit.put(material.name(), valueFromScore(score, formula));
                    sources.put(material.name(), ValueCalculator.Source.OVERRIDE);
                }
            }
        }
        // Unlike overrides, these keys are already values, so they are stored as written and are
        // not rescaled. Zero is accepted here, because only negative or non-finite values are
        // rejected.
        ConfigurationSection configured = file.getConfigurationSection("values");
        if (configured != null) {
            for (String key : configured.getKeys(false)) {
                Material material = materialFromName(key);
                if (material == null || !known.contains(material.name())) {
                    log.warning("[valores] values.yml: material desconocido '" + key + "' (se ignora).");
                    continue;
                }
                double value = configured.getDouble(key, -1);
                if (!Double.isFinite(value) || value < 0) {
                    log.warning("[valores] values.yml: valor invalido para " + key + " (" + configured.get(key) + ").");
                    continue;
                }
                explicit.put(material.name(), value);
                sources.put(material.name(), ValueCalculator.Source.CONFIG);
            }
        }

        // Capa 2: familias de materiales. Capa 3: variantes derivadas.
        Map<String, Double> families = new HashMap<>();
        Map<String, DefaultValues.Derived> derived = new HashMap<>();
        // Family and derived values are only collected here, keyed by name. How they rank against
        // recipes and the direct layer is decided inside ValueCalculator.compute.
        for (String name : names) {
            Double family = DefaultValues.familyValue(name);
            if (family != null) {
                families.put(name, family);
            }
            DefaultValues.Derived variant = DefaultValues.derived(name, known);
            if (variant != null) {
                derived.put(name, variant);
            }
        }

        // Capa 4: recetas del catalogo.
        Map<String, List<ValueCalculator.Recipe>> recipes = new HashMap<>();
        // Only outputs that have catalog recipes get an entry. Each ingredient becomes a list of
        // alternative material names, because one slot can accept several materials.
        for (Material output : physical) {
            List<RecipeInfo> catalog = registry.recipesFor(output);
            if (catalog.isEmpty()) {
                continue;
            }
            List<ValueCalculator.Recipe> list = new ArrayList<>(catalog.size());
            for (RecipeInfo info : catalog) {
                // With only-vanilla-recipes on, non-vanilla recipes are dropped one by one. An
                // output whose recipes are all filtered still gets a list, but that list is empty.
                if (settings.onlyVanillaRecipes() && !info.vanilla()) {
                    continue;
                }
                List<List<String>> ingredients = new ArrayList<>(info.ingredients().size());
                for (RecipeInfo.IngredientChoice choice : info.ingredients()) {
                    List<String> options = new ArrayList<>(choice.choices().size());
                    for (Material material : choice.choices()) {
                        options.add(material.name());
                    }
                    ingredients.add(options);
                }
                list.add(new ValueCalculator.Recipe(output.name(), info.outputAmount(),
                        ingredients, info.kind()));
            }
            recipes.put(output.name(), list);
        }

        // Recipe multipliers and depth come from config.yml's formula, while markup and the
        // fallback value come from values.yml. Both must therefore be loaded before this call.
        ValueCalculator.Result result = ValueCalculator.compute(names, recipes,
                explicit, sources, families, derived,
                new ValueCalculator.Settings(formula.recipeMultiplier(),
                        formula.storageRecipeMultiplier(), settings.recipeMaxMarkup(),
                        settings.fallbackValue(), formula.maxRecursionDepth(), 200));

        // Snapshot final: cada material con su resultado, mas las tablas
        // auxiliares (pociones de values.yml, rarezas fijadas y multiplicadores
        // de materia prima de config.yml).
        Map<Material, DifficultyResult> values = new EnumMap<>(Material.class);
        int fixed = 0;
        int resolved = 0;
        List<String> fallbackList = new ArrayList<>();
        // The loop runs over physical so that the EnumMap holds only kept materials. A material
        // the calculator returned no entry for is skipped and later answered with the fallback in
        // analyze.
        for (Material material : physical) {
            ValueCalculator.Entry entry = result.entries().get(material.name());
            if (entry == null) {
                continue;
            }
            values.put(material, toResult(material, entry, formula));
            // The counts only feed the log line. FAMILY results fall into the default branch, so
            // they count as neither fixed nor resolved. A FALLBACK material is listed only if the
            // registry allows it.
            switch (entry.source()) {
                case TABLE, CONFIG, OVERRIDE -> fixed++;
                case RECIPE, DERIVED -> resolved++;
                case FALLBACK -> {
                    if (registry.isAllowed(material)) {
                        fallbackList.add(material.name());
                    }
                }
                default -> { }
            }
        }

        // Starts from a copy of the built-in potion values. values.yml keys are trimmed and
        // upper-cased before they overwrite, so "swiftness" and "SWIFTNESS" land on the same key.
        Map<String, Double> potions = new HashMap<>(DefaultValues.potionValues());
        ConfigurationSection potionSec = file.getConfigurationSection("potions");
        if (potionSec != null) {
            for (String key : potionSec.getKeys(false)) {
                // The potions section also holds the list of blocked potions under this key. Read
                // as a number, it would be rejected and logged as an invalid value.
                if ("blocked".equalsIgnoreCase(key)) {
                    continue; // lista de bloqueadas, no un valor
                }
                double value = potionSec.getDouble(key, -1);
                if (!Double.isFinite(value) || value < 0) {
                    log.warning("[valores] values.yml: valor de pocion invalido para " + key + ".");
                    continue;
                }
                potions.put(key.trim().toUpperCase(Locale.ROOT), value);
            }
        }

        // Keys here are checked only for being a real, non-legacy material, not against the
        // item-only set. A multiplier below 1 is raised to 1 and one above 1000 is capped. For
        // example, 0.5 becomes 1.0 and 5000 becomes 1000.0.
        Map<String, Double> rarityOverrides = new HashMap<>();
        ConfigurationSection rarities =
                plugin.getConfig().getConfigurationSection("target-rarity-multipliers");
        if (rarities != null) {
            for (String key : rarities.getKeys(false)) {
                Material material = materialFromName(key);
                double multiplier = rarities.getDouble(key, -1);
                if (material == null) {
                    log.warning("[valores] target-rarity-multipliers: material desconocido '"
                            + key + "' (se ignora).");
                    continue;
                }
                if (!Double.isFinite(multiplier) || multiplier <= 0) {
                    log.warning("[valores] target-rarity-multipliers." + key
                            + " invalido (" + rarities.get(key) + ").");
                    continue;
                }
                if (multiplier < 1.0) {
                    // Por debajo de 1 abarataria el objetivo por debajo de su
                    // valor: se avisa y se usa 1.
                    log.warning("[valores] target-rarity-multipliers." + key + " = " + multiplier
                            + " es menor que 1 (abarataria el objetivo por debajo de su valor);"
                            + " se usa 1.0.");
                    multiplier = 1.0;
                }
                rarityOverrides.put(material.name(), Math.min(1000.0, multiplier));
            }
        }

        // Multipliers are clamped into [0.01, 10] after zero and negative values are rejected. For
        // example, 0.001 becomes 0.01 and 25 becomes 10.0.
        Map<String, Double> inputMultipliers = new HashMap<>();
        ConfigurationSection inputs =
                plugin.getConfig().getConfigurationSection("input-value-multipliers");
        if (inputs != null) {
            for (String key : inputs.getKeys(false)) {
                Material material = materialFromName(key);
                double multiplier = inputs.getDouble(key, -1);
                if (material == null) {
                    log.warning("[valores] input-value-multipliers: material desconocido '"
                            + key + "' (se ignora).");
                    continue;
                }
                if (!Double.isFinite(multiplier) || multiplier <= 0) {
                    log.warning("[valores] input-value-multipliers." + key
                            + " invalido (" + inputs.get(key) + ").");
                    continue;
                }
                inputMultipliers.put(material.name(),
                        Math.max(0.01, Math.min(10.0, multiplier)));
            }
        }

        // All maps are wrapped as unmodifiable and assigned in a single write. A reader holding
        // the old snapshot keeps a consistent view until it reads the field again.
        snapshot = new Snapshot(Collections.unmodifiableMap(values), formula, settings,
                Collections.unmodifiableMap(potions),
                Collections.unmodifiableMap(rarityOverrides),
                Collections.unmodifiableMap(inputMultipliers));

        long ms = (System.nanoTime() - nanos) / 1_000_000;
        log.info("[valores] Tabla de valores: " + values.size() + " materiales ("
                + fixed + " fijos, " + resolved + " por receta, " + fallbackList.size()
                + " disponibles sin valor conocido) en " + ms + " ms.");
        // result.converged() is false when recipe resolution stopped before settling. The table is
        // still published, and only a warning is logged.
        if (!result.converged()) {
            log.warning("[valores] Las recetas no convergieron en " + result.passes()
                    + " pasadas (posible ciclo de recetas de un datapack); "
                    + "revisa los valores con /up value.");
        }
        // The warning names at most 25 materials and adds ", ..." when more were left out, which
        // keeps one log line bounded.
        if (settings.warnUnknownMaterials() && !fallbackList.isEmpty()) {
            List<String> sample = fallbackList.subList(0, Math.min(25, fallbackList.size()));
            log.warning("[valores] Materiales sin valor conocido (valen "
                    + settings.fallbackValue() + " como apuesta y x"
                    + settings.unknownTargetMultiplier() + " como objetivo); "
                    + "anadelos a values.yml: " + String.join(", ", sample)
                    + (fallbackList.size() > sample.size() ? ", ..." : ""));
        }
    }

    /** Recalcula la tabla de valores (igual que {@link #rebuild()}). */
    public void clearCache() {
        // Kept as an alias. It rebuilds the table straight away and does not just mark it stale.
        rebuild();
    }

    // =========================================================================
    //  Consultas
    // =========================================================================

    /** Resultado para un material. Los materiales sin valor conocido reciben
     *  el valor de reserva ({@code fallback-value} de values.yml). */
    public DifficultyResult analyze(Material material) {
        // Read the volatile field once, so that the map, settings and formula used below all come
        // from the same snapshot.
        Snapshot snap = snapshot;
        DifficultyResult result = material == null ? null : snap.values().get(material);
        if (result != null) {
            return result;
        }
        // A null material or one with no row gets a new result on each call. Its value is floored
        // at 0.01 so scoreFromValue never sees zero. With default settings, value 25 gives a score
        // of about 2.27.
        double value = Math.max(0.01, snap.settings().fallbackValue());
        return new DifficultyResult(material, scoreFromValue(value, snap.formula()), value,
                List.of("material sin valor conocido (valor de reserva)"),
                ValueCalculator.Source.FALLBACK, 0, "");
    }

    /** Formula de probabilidad vigente. */
    public FormulaSettings formula() {
        return snapshot.formula();
    }

    /** Ajustes de valores de values.yml. */
    public ValueSettings valueSettings() {
        return snapshot.settings();
    }

    /** Multiplicador de valor de una materia prima concreta (config.yml:
     *  input-value-multipliers); 1.0 si no tiene. */
    public double inputMultiplier(Material material) {
        // A null material, or one with no configured entry, counts as neutral 1.0. Callers can
        // therefore multiply by the result without checking.
        if (material == null) {
            return 1.0;
        }
        Double multiplier = snapshot.inputMultipliers().get(material.name());
        return multiplier == null ? 1.0 : multiplier;
    }

    /** Multiplicador de rareza fijado para un material (config.yml:
     *  target-rarity-multipliers); {@code null} si no tiene. */
    public Double configuredRarity(Material material) {
        return material == null ? null : snapshot.rarityOverrides().get(material.name());
    }

    /** Valor de referencia de una pocion: la tabla por defecto con los
     *  ajustes de values.yml. */
    public double potionValue(String potionTypeName) {
        // The bonuses are passed along, so the potion lookup and the long and strong potion
        // bonuses come from the same snapshot.
        Snapshot snap = snapshot;
        return DefaultValues.potionValue(potionTypeName, snap.potions(),
                snap.settings().potionLongBonus(), snap.settings().potionStrongBonus());
    }

    // =========================================================================
    //  Traduccion valor -> resultado
    // =========================================================================

    private DifficultyResult toResult(Material material, ValueCalculator.Entry entry,
                                       FormulaSettings formula) {
        // Turns one calculator entry into the public result. detail stays empty except for RECIPE
        // and DERIVED sources, and the score always comes from the same formula that was passed
        // in.
        String detail = "";
        List<String> reasons = new ArrayList<>();
        switch (entry.source()) {
            case TABLE -> reasons.add("valor de la tabla por defecto");
            case CONFIG -> reasons.add("valor fijado en values.yml");
            case OVERRIDE -> reasons.add("difficulty-overrides de config.yml");
            case RECIPE -> {
                // For the pieces STRING, STRING, STICK with outputAmount 4, detail is "2x string +
                // 1x stick -> 4". The arrow part is left out when the recipe yields one item.
                detail = summarize(entry.used())
                        + (entry.outputAmount() > 1 ? " -> " + entry.outputAmount() : "");
                reasons.add("receta " + entry.kind() + ": " + detail);
            }
            case DERIVED -> {
                // For a derived value, only the first used name is shown, in lowercase. An empty
                // list gives an empty detail.
                detail = entry.used().isEmpty() ? "" : entry.used().get(0).toLowerCase(Locale.ROOT);
                reasons.add("equivale a " + detail);
            }
            case FALLBACK -> reasons.add("material sin valor conocido (valor de reserva)");
            case FAMILY -> reasons.add("valor por familia de objetos");
        }
        // Depth 0 means the value was taken directly, so only recipe-derived entries get the extra
        // depth line.
        if (entry.depth() > 0) {
            reasons.add("profundidad de receta " + entry.depth());
        }
        // reasons is copied into an immutable list, so a result held by a caller can't be changed
        // through the snapshot.
        return new DifficultyResult(material, scoreFromValue(entry.value(), formula),
                entry.value(), List.copyOf(reasons), entry.source(),
                entry.depth(), detail);
    }

    /** Resume una receta para mostrarla: "2x string + 1x stick" (en orden de
     *  aparicion, agrupando piezas iguales). */
    static String summarize(List<String> used) {
        // LinkedHashMap keeps the order in which each piece first appears, and merge counts
        // repeats. For example, [STRING, STICK, STRING] gives "2x string + 1x stick".
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String piece : used) {
            counts.merge(piece.toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            parts.add(entry.getValue() + "x " + entry.getKey());
        }
        return String.join(" + ", parts);
    }

    // =========================================================================
    //  values.yml
    // =========================================================================

    private YamlConfiguration loadValuesFile(Logger log) {
        // On first run, the bundled values.yml is copied into the data folder. If the copy fails,
        // a warning is logged and the code goes on as if there were no file.
        File file = new File(plugin.getDataFolder(), VALUES_FILE);
        if (!file.exists()) {
            try {
                plugin.saveResource(VALUES_FILE, false);
            } catch (IllegalArgumentException e) {
                log.warning("[valores] No se pudo crear " + VALUES_FILE + ": " + e.getMessage());
            }
        }
        YamlConfiguration yaml = new YamlConfiguration();
        // An empty configuration has no sections, so every getConfigurationSection in rebuild
        // returns null and only the built-in defaults apply.
        if (!file.exists()) {
            return yaml;
        }
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // YAML roto: se avisa y se siguen usando los valores por defecto.
            log.severe("[valores] " + VALUES_FILE + " no se puede leer (" + e.getMessage()
                    + "). Se usan los valores por defecto hasta que lo corrijas y hagas /up reload.");
            // A new empty configuration is returned instead of the partly filled yaml, so a broken
            // file never applies half of its values.
            return new YamlConfiguration();
        }
        return yaml;
    }

    /**
     * Each numeric setting is checked against its own range. The two flags are read as booleans
     * with the default as the fallback. A missing settings section returns DEFAULTS unchanged.
     */
    private ValueSettings loadSettings(ConfigurationSection section, Logger log) {
        ValueSettings defaults = ValueSettings.DEFAULTS;
        if (section == null) {
            return defaults;
        }
        return new ValueSettings(
                setting(section, "fallback-value", defaults.fallbackValue(), 0.01, 1_000_000, log),
                setting(section, "unknown-target-multiplier", defaults.unknownTargetMultiplier(), 1, 1000, log),
                setting(section, "recipe-max-markup", defaults.recipeMaxMarkup(), 1, 10, log),
                section.getBoolean("only-vanilla-recipes", defaults.onlyVanillaRecipes()),
                setting(section, "potion-long-bonus", defaults.potionLongBonus(), 0, 1_000_000, log),
                setting(section, "potion-strong-bonus", defaults.potionStrongBonus(), 0, 1_000_000, log),
                section.getBoolean("warn-unknown-materials", defaults.warnUnknownMaterials())
        );
    }

    private double setting(ConfigurationSection section, String path, double fallback,
                            double min, double max, Logger log) {
        if (!section.contains(path)) {
            return fallback;
        }
        // A present but non-numeric entry reads as NaN, which fails the finite check. A bad entry
        // is therefore logged and replaced, while a missing one is replaced silently.
        double value = section.getDouble(path, Double.NaN);
        if (!Double.isFinite(value) || value < min || value > max) {
            log.warning("[valores] values.yml settings." + path + " = " + section.get(path)
                    + " no es valido [" + min + ", " + max + "]; se usa " + fallback + ".");
            return fallback;
        }
        return value;
    }

    // =========================================================================
    //  Utilidades
    // =========================================================================

    /** Resuelve un nombre de material de values.yml/config.yml (acepta el
     *  prefijo "minecraft:", guiones y espacios; rechaza los legacy). */
    private static Material materialFromName(String raw) {
        // Null or blank names resolve to null, and callers treat null as an unknown material and
        // log it.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Upper-casing happens before the prefix is removed, which is why the prefix is matched in
        // uppercase. For example, "minecraft:oak-log" becomes "OAK_LOG".
        Material material = MaterialCompat.match(raw.trim().toUpperCase(Locale.ROOT)
                .replace("MINECRAFT:", "").replace('-', '_').replace(' ', '_'));
        // Legacy results are turned into null, so configured keys can never point at a material
        // that the table leaves out.
        return material == null || isLegacy(material) ? null : material;
    }

    private static boolean isLegacy(Material material) {
        return material.isLegacy();
    }

    /** Puntuacion a valor, con la escala de la formula. */
    private static double valueFromScore(double score, FormulaSettings formula) {
        // Score to value is scale times score raised to the exponent, with the score floored at
        // 0.05. With the defaults (exponent 1.12, scale 10), score 1 gives 10 and score 2 gives
        // about 21.7.
        return Math.pow(Math.max(0.05, score), formula.valueExponent()) * formula.valueScale();
    }

    /** Valor a puntuacion, inverso de la escala de la formula. */
    private static double scoreFromValue(double value, FormulaSettings formula) {
        // The exact inverse of valueFromScore for scores at or above 0.05. The value is floored at
        // 0.0001 so a zero value still gives a positive score. With the defaults, value 10 gives
        // score 1.
        return Math.pow(Math.max(0.0001, value) / formula.valueScale(), 1.0 / formula.valueExponent());
    }
}
