/*
 * Reads and checks the probability-formula parameters from config.yml, keeping every number inside
 * a fixed range and falling back to the defaults with a warning. After loading, it computes the
 * largest expected value a bet can have at the probability bounds. It stores that figure and warns
 * when it reaches 1 or has no upper limit.
 */
package com.jaldevik.upgrader.engine;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Parametros de la formula de progresion (seccion {@code formula},
 * {@code max-recursion-depth} y {@code max-output-amount} de config.yml).
 */
public record FormulaSettings(
        double curve,
        double baseMultiplier,
        double minProbability,
        double maxProbability,
        boolean blockBelowMin,
        double inputAmountExponent,
        double enchantmentMultiplier,
        double recipeMultiplier,
        double storageRecipeMultiplier,
        double valueExponent,
        double valueScale,
        int maxRecursionDepth,
        int maxOutputAmount,
        double maxExpectedValue) {

    /** Valores por defecto. */
    public static final FormulaSettings DEFAULTS = new FormulaSettings(
            0.9, 0.18, 0.001, 0.7, true, 1.0, 1.35,
            1.08, 1.0, 1.12, 10.0, 8, 64, maxExpectedValue(0.9, 0.18, 0.001, 0.7, true));

    /** Lee y valida los ajustes de la formula; sustituye por el valor por
     *  defecto (con aviso) lo que este fuera de rango o no sea un numero. */
    public static FormulaSettings load(ConfigurationSection cfg, Logger log) {
        // Each parameter is checked on its own. Only the min/max probability pair is also checked
        // against each other.
        FormulaSettings d = DEFAULTS;

        double curve = number(cfg, "formula.curve", d.curve(), 0.05, 5.0, log);
        double baseMultiplier = number(cfg, "formula.base-multiplier", d.baseMultiplier(), 0.0001, 10.0, log);
        double minProb = number(cfg, "formula.min-probability", d.minProbability(), 0.0, 1.0, log);
        double maxProb = number(cfg, "formula.max-probability", d.maxProbability(), 0.0001, 1.0, log);
        // When the bounds are crossed, both are reset together, not just one. For example, min 0.8
        // with max 0.5 becomes 0.001 and 0.7.
        if (minProb > maxProb) {
            log.warning("[valores] formula.min-probability (" + minProb + ") es mayor que "
                    + "formula.max-probability (" + maxProb + "); se usan "
                    + d.minProbability() + " y " + d.maxProbability() + ".");
            minProb = d.minProbability();
            maxProb = d.maxProbability();
        }
        boolean blockBelowMin = cfg.getBoolean("formula.block-below-min", d.blockBelowMin());
        double amountExponent = number(cfg, "formula.input-amount-exponent", d.inputAmountExponent(), 0.25, 1.0, log);
        double enchantMultiplier = number(cfg, "formula.enchantment-multiplier", d.enchantmentMultiplier(), 0.0, 100.0, log);
        double recipeMultiplier = number(cfg, "formula.recipe-multiplier", d.recipeMultiplier(), 1.0, 3.0, log);
        double storageRecipeMultiplier = number(cfg, "formula.storage-recipe-multiplier", d.storageRecipeMultiplier(), 1.0, 3.0, log);
        double valueExponent = number(cfg, "formula.value-exponent", d.valueExponent(), 0.1, 4.0, log);
        double valueScale = number(cfg, "formula.value-scale", d.valueScale(), 0.0001, 1_000_000, log);
        // The range check runs on the double, and the cast then cuts off the fraction. For
        // example, 8.9 becomes depth 8.
        int maxDepth = (int) number(cfg, "max-recursion-depth", d.maxRecursionDepth(), 4, 32, log);
        int maxOutputAmount = (int) number(cfg, "max-output-amount", d.maxOutputAmount(), 1, 64, log);

        // Computed from the values after the checks, so the warning and the stored figure match
        // the settings actually in use.
        double maxEv = maxExpectedValue(curve, baseMultiplier, minProb, maxProb, blockBelowMin);
        if (!blockBelowMin) {
            log.warning("[valores] formula.block-below-min es false: pedir objetos mucho mas "
                    + "valiosos que la apuesta tiene valor esperado ilimitado (la casa pierde).");
        } else if (maxEv >= 1.0) {
            log.warning(String.format(Locale.US,
                    "[valores] Con esta formula una apuesta puede tener valor esperado %.2f "
                    + "(>= 1: la casa pierde). Revisa formula.curve, base-multiplier y "
                    + "min/max-probability.", maxEv));
        }

        return new FormulaSettings(curve, baseMultiplier, minProb, maxProb, blockBelowMin,
                amountExponent, enchantMultiplier, recipeMultiplier, storageRecipeMultiplier,
                valueExponent, valueScale, maxDepth, maxOutputAmount, maxEv);
    }

    /** Maximo valor esperado por unidad de apuesta de la formula, tomado en
     *  los extremos de probabilidad. Si es >= 1 la casa pierde en el caso
     *  mas favorable. */
    public static double maxExpectedValue(double curve, double baseMultiplier,
                                           double minProbability, double maxProbability,
                                           boolean blockBelowMin) {
        // If block-below-min is off, no bound is assumed at all, and the result is infinite
        // whatever the other numbers are.
        if (!blockBelowMin) {
            return Double.POSITIVE_INFINITY; // sin bloqueo bajo el minimo: EV ilimitado
        }
        // At probability p the ratio is p divided by (p / baseMultiplier) raised to 1/curve. With
        // the defaults, at p = 0.7 this is about 0.155.
        double atMax = maxProbability / Math.pow(maxProbability / baseMultiplier, 1.0 / curve);
        // The ratio behaves like p to the power 1 - 1/curve. With curve below 1 that power is
        // negative, so the ratio grows without limit as p nears zero.
        if (minProbability <= 0) {
            // sin suelo de probabilidad: con curva < 1 el EV no tiene tope.
            return curve < 1.0 ? Double.POSITIVE_INFINITY : atMax;
        }
        // With the defaults, at p = 0.001 this is about 0.32. That is larger than the value at the
        // maximum, so 0.32 is the stored figure, which is below 1.
        double atMin = minProbability / Math.pow(minProbability / baseMultiplier, 1.0 / curve);
        return Math.max(atMin, atMax);
    }

    private static double number(ConfigurationSection cfg, String path, double fallback,
                                  double min, double max, Logger log) {
        if (!cfg.contains(path)) {
            return fallback;
        }
        // Config values may be numbers or strings. A string such as " 0.5 " is trimmed and parsed,
        // and text that can't be parsed is logged and replaced by the fallback.
        Object raw = cfg.get(path);
        double value;
        if (raw instanceof Number number) {
            value = number.doubleValue();
        } else {
            try {
                value = Double.parseDouble(String.valueOf(raw).trim());
            } catch (NumberFormatException e) {
                log.warning("[valores] " + path + " no es un numero (" + raw + "); se usa " + fallback + ".");
                return fallback;
            }
        }
        // Infinity and NaN from parsing fail the finite check, as do values outside the range. All
        // of them are replaced by the fallback instead of being clamped.
        if (!Double.isFinite(value) || value < min || value > max) {
            log.warning("[valores] " + path + " = " + raw + " esta fuera de rango [" + min + ", "
                    + max + "]; se usa " + fallback + ".");
            return fallback;
        }
        return value;
    }
}
