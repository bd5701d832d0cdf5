/*
 * Parses and bounds the luck-boost, ranking, rare-win and loss-protection settings into one
 * immutable record, and offers the threshold checks and boost formula built on them. Every numeric
 * key goes through number, which falls back to its default and logs a warning instead of failing,
 * so a bad value never stops loading. The three module thresholds go through derived and inherit
 * luck-boost.min-input-value when unset or negative. of wraps load with a single static memo keyed
 * on the identity of the live FileConfiguration.
 */
package com.jaldevik.upgrader.luck;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.compat.MaterialCompat;

import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Valores de la mecanica suerte leidos de <b>config.yml</b> (las claves {@code luck-boost.*},
 * mas {@code stats.*}, {@code rare-win.*} y {@code loss-protection.*}).
 *
 * <p>{@link #load} es el parseo puro; {@link #of} lo memoiza contra el {@code FileConfiguration}
 * vivo y recalcula cuando la referencia de la config cambia.
 *
 * @param enabled      mecanica global encendida
 * @param buyEnabled   compra de cargas activa
 * @param buyMaterial  material del coste de compra (debe ser un objeto, no AIR)
 * @param buyAmount    unidades por carga
 * @param flatBonus    bono aditivo (+3% = 0.03)
 * @param relativeBonus bono relativo (+18% = 0.18)
 * @param winsPerCharge  cada N exitos se gana 1 carga
 * @param lossesPerCharge cada N fracasos se gana 1 carga
 * @param minInputValue  umbral para ganar cargas (valor minimo del item)
 * @param maxCharges     tope de cargas (0 = sin tope)
 * @param rankingMinInputValue umbral para contar en los rankings (default {@link #minInputValue})
 * @param rareWinMinInputValue umbral para el exito raro (default {@link #minInputValue})
 */
public record LuckSettings(
        boolean enabled,
        boolean buyEnabled,
        Material buyMaterial,
        int buyAmount,
        double flatBonus,
        double relativeBonus,
        int winsPerCharge,
        int lossesPerCharge,
        double minInputValue,
        int maxCharges,
        double rankingMinInputValue,
        double rareWinMinInputValue,
        boolean lossProtectionEnabled,
        int lossProtectionAfter,
        double lossProtectionMinInputValue,
        double lossProtectionMaxRefundRatio) {

    /** Tolerancia de comparacion para umbrales en doubles. */
    private static final double EPSILON = 1e-9;

    /** Memo ligada a una referencia concreta de {@code FileConfiguration} (solo {@link #of}). */
    private record Cached(Object source, LuckSettings settings) {}

    /** Ultima lectura de config: se recalcula cuando cambia la referencia de la config. */
    private static volatile Cached cache;

    /** Lee los ajustes del config.yml vivo (memoizado mientras la config no cambie). */
    public static LuckSettings of(UpgraderPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        // The volatile field is read once into a local so the null check and the source comparison
        // see the same record.
        Cached cached = cache;
        // The comparison is by reference: the memo refreshes only when getConfig returns a
        // different object, and a value changed in place on the same instance is not re-read.
        if (cached == null || cached.source() != config) {
            cached = new Cached(config, load(config, plugin.getLogger()));
            // Publishing a fresh immutable Cached through the volatile field means readers see
            // either the old pair or the new one, never a mix; two threads racing here only parse,
            // and warn, twice.
            cache = cached;
        }
        return cached.settings();
    }

    /** Parseo puro de una seccion de config (sin estado). */
    public static LuckSettings load(ConfigurationSection c, Logger logger) {
        // Every key has a default, so an empty config still gives a working setup: enabled, 3%
        // flat and 18% relative bonus, one charge per 8 wins or 5 losses, cap 10.
        boolean enabled = c.getBoolean("luck-boost.enabled", true);
        boolean buyEnabled = c.getBoolean("luck-boost.buy.enabled", true);
        Material buyMaterial = material(c.getString("luck-boost.buy.material", "EMERALD"), logger);
        // The int cast truncates, so 16.9 becomes 16; the upper bound 64 * 36 is 2304 units.
        int buyAmount = (int) number(c, "luck-boost.buy.amount", 16, 1, 64 * 36, logger);
        double flatBonus = number(c, "luck-boost.flat-bonus", 0.03, 0, 1, logger);
        double relativeBonus = number(c, "luck-boost.relative-bonus", 0.18, 0, 10, logger);
        int winsPerCharge = (int) number(c, "luck-boost.earn.wins-per-charge", 8, 0, 1_000_000, logger);
        int lossesPerCharge = (int) number(c, "luck-boost.earn.losses-per-charge", 5, 0, 1_000_000, logger);
        double minInputValue = number(c, "luck-boost.min-input-value", 1000, 0, 1_000_000_000_000d, logger);
        int maxCharges = (int) number(c, "luck-boost.max-charges", 10, 0, 1_000_000, logger);

        // Read after minInputValue because each of these inherits it.
        double rankingMinInputValue = derived(c, "stats.ranking-min-input-value", minInputValue, logger);
        double rareWinMinInputValue = derived(c, "rare-win.min-input-value", minInputValue, logger);

        boolean lossProtectionEnabled = c.getBoolean("loss-protection.enabled", false);
        // The minimum is 1 consecutive loss; 0 or a negative value falls back to 5 with a warning.
        int lossProtectionAfter = (int) number(c, "loss-protection.after-consecutive-losses", 5, 1, 1_000_000, logger);
        double lossProtectionMinInputValue = derived(c, "loss-protection.min-input-value", minInputValue, logger);
        // The ratio may go above 1, up to 100.
        double lossProtectionMaxRefundRatio = number(c, "loss-protection.max-refund-ratio", 1.0, 0, 100, logger);

        return new LuckSettings(enabled, buyEnabled, buyMaterial, buyAmount,
                flatBonus, relativeBonus, winsPerCharge, lossesPerCharge,
                minInputValue, maxCharges, rankingMinInputValue, rareWinMinInputValue,
                lossProtectionEnabled, lossProtectionAfter, lossProtectionMinInputValue,
                lossProtectionMaxRefundRatio);
    }

    /**
     * Subida efectiva de un {@code threshold}. Combina la suma ({@code flatBonus}) y el relativo
     * ({@code relativeBonus}) y toma el MENOR de los dos, acotado por {@code cap}; el resultado
     * nunca baja el umbral original.
     */
    public double boost(double threshold, double cap) {
        // With the defaults, threshold 0.10 gives 0.13 flat and 0.118 relative, so 0.118;
        // threshold 0.50 gives 0.53 and 0.59, so 0.53. A cap below the threshold cannot lower it:
        // threshold 0.95 with cap 0.90 stays 0.95.
        return Math.max(threshold, Math.min(cap, Math.min(
                threshold + flatBonus,
                threshold * (1.0 + relativeBonus))));
    }

    /** Si un item de este valor cuenta para ganar cargas. */
    public boolean countsForCharges(double inputValue) {
        // EPSILON absorbs rounding in computed item values, so 999.9999999999 still reaches a 1000
        // threshold. Only this check also needs the mechanic enabled; the other three ignore
        // enabled.
        return enabled && inputValue + EPSILON >= minInputValue;
    }

    /** Si un item de este valor cuenta en los rankings. */
    public boolean countsForRanking(double inputValue) {
        return inputValue + EPSILON >= rankingMinInputValue;
    }

    /** Si un exito de este valor cuenta como exito raro. */
    public boolean countsForRareWin(double inputValue) {
        return inputValue + EPSILON >= rareWinMinInputValue;
    }

    /** Si un fracaso de este valor cuenta para la proteccion contra rachas de fracasos. */
    public boolean countsForLossProtection(double inputValue) {
        return inputValue + EPSILON >= lossProtectionMinInputValue;
    }

    /** Huecos libres hasta el tope (0 = lleno); con {@code maxCharges <= 0} no hay tope. */
    public int roomFor(int currentCharges) {
        // Zero or below means no cap, returned as Integer.MAX_VALUE so taking the minimum with any
        // requested amount keeps the request.
        if (maxCharges <= 0) {
            return Integer.MAX_VALUE;
        }
        // Negative counts are treated as 0 and the result never drops below 0: cap 10 with 7 gives
        // 3, with -2 gives 10, with 12 gives 0.
        return Math.max(0, maxCharges - Math.max(0, currentCharges));
    }

    /**
     * Umbral derivado de un modulo: una clave ausente o negativa hereda el umbral de suerte;
     * si no, se usa el valor explicito.
     */
    private static double derived(ConfigurationSection config, String path, double inherited, Logger logger) {
        // A missing key skips number entirely, so no warning is logged.
        if (!config.contains(path)) return inherited;
        // With default and minimum both -1, an explicit -1, a non-numeric value or anything
        // outside [-1, 1e12] all end as -1 and inherit; only the last two log a warning.
        double value = number(config, path, -1, -1, 1_000_000_000_000d, logger);
        return value < 0 ? inherited : value;
    }

    /** Material de compra valido (un objeto, no AIR); si no, cae a EMERALD. */
    private static Material material(String name, Logger logger) {
        Material material = name == null ? null : MaterialCompat.match(name);
        // A null or unmatched name, air, or a material that is not an item all log a warning and
        // fall back to EMERALD.
        if (material == null || material.isAir() || !material.isItem()) {
            logger.warning("[suerte] luck-boost.buy.material = " + name + " no es un objeto valido; se usa EMERALD.");
            return Material.EMERALD;
        }
        return material;
    }

    /** Numero acotado: ausente/invalido/fuera de rango se sustituye por el default (no rompe el parseo). */
    private static double number(ConfigurationSection c, String path, double def,
                                 double min, double max, Logger logger) {
        // Checking contains first lets a missing key return its default silently, without the
        // warnings below.
        if (!c.contains(path)) {
            return def;
        }
        Object raw = c.get(path);
        double value;
        // YAML numbers arrive as Number; anything else, such as a quoted "16", is parsed from its
        // trimmed text.
        if (raw instanceof Number number) {
            value = number.doubleValue();
        } else {
            try {
                value = Double.parseDouble(String.valueOf(raw).trim());
            } catch (NumberFormatException bad) {
                logger.warning("[suerte] " + path + " no es un numero (" + raw + "); se usa " + def + ".");
                return def;
            }
        }
        // isFinite rejects NaN and Infinity, which Double.parseDouble accepts as text;
        // out-of-range values take the same default-and-warn path.
        if (!Double.isFinite(value) || value < min || value > max) {
            logger.warning("[suerte] " + path + " = " + raw + " esta fuera de rango ["
                    + min + ", " + max + "]; se usa " + def + ".");
            return def;
        }
        return value;
    }
}
