/*
 * Immutable result of one probability calculation: the input and target, their amounts and value
 * components, the clamped probability and the explanation lines compute built.
 */
package com.jaldevik.upgrader.engine;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

public record ProbabilityResult(
        Material input,
        Material output,
        int inputAmount,
        int outputAmount,
        double effectiveInputAmount,
        double inputDurabilityFactor,
        double targetRarityMultiplier,
        double inputEnchantmentValue,
        double outputEnchantmentValue,
        Map<String, Integer> inputEnchantments,
        Map<String, Integer> outputEnchantments,
        DifficultyResult inputDifficulty,
        DifficultyResult outputDifficulty,
        double inputValue,
        double outputValue,
        double probability,
        List<String> explanation
) {
    public String percent() {
        // Probability as a percentage with three decimals and a dot separator, so 0.25 gives
        // "25.000".
        return String.format(Locale.US, "%.3f", probability * 100.0D);
    }
}
