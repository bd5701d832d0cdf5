/*
 * Computes the chance of turning one or more input stacks into a target item. Every public
 * calculate overload reduces its inputs to InputPart values and passes them to compute. Each part
 * carries a material, a clamped amount, a unit value from the DifficultyEngine plus any potion
 * value, an enchantment value, a durability factor and an input multiplier. compute sums the
 * parts, diluting repeated materials by the input amount exponent, and prices the target from its
 * difficulty value, variant value, amount and rarity multiplier. It raises the input/output ratio
 * to the formula curve and clamps the result, which roll then draws against.
 */
package com.jaldevik.upgrader.engine;

import com.jaldevik.upgrader.UpgraderPlugin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionType;

public final class ProbabilityEngine {
    private final UpgraderPlugin plugin;
    private final DifficultyEngine difficultyEngine;
    /**
     * One SecureRandom instance serves every roll for the lifetime of the engine.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Key "random_target" in the plugin's namespace: markRandomTarget writes it and isRandomTarget
     * reads it, so both must use this same key instance.
     */
    private final NamespacedKey randomTargetKey;

    /** Item ya normalizado a un material concreto dentro del stack. */
    private record InputPart(Material material, int amount, double unitValue, double enchantmentValue,
                             double durabilityFactor, double materialMultiplier,
                             Map<String, Integer> enchantments, DifficultyResult difficulty) {
        /**
         * Undiluted worth of the part; compute multiplies it by the pool dilution. Example: unit
         * 10, enchantments 5, amount 4, durability 0.5, multiplier 2 gives 15 * 4 * 0.5 * 2 = 60.
         */
        double linearValue() {
            return (unitValue + enchantmentValue) * amount * durabilityFactor * materialMultiplier;
        }
    }

    public ProbabilityEngine(UpgraderPlugin plugin, DifficultyEngine difficultyEngine) {
        this.plugin = plugin;
        this.difficultyEngine = difficultyEngine;
        this.randomTargetKey = new NamespacedKey(plugin, "random_target");
    }

    // ============================================================
    //  API base: material -> material
    // ============================================================

    public ProbabilityResult calculate(Material input, Material output) {
        return calculate(input, 1, output, 1);
    }

    public ProbabilityResult calculate(Material input, Material output, int outputAmount) {
        return calculate(input, 1, output, outputAmount);
    }

    public ProbabilityResult calculate(Material input, int inputAmount, Material output, int outputAmount) {
        // Empty enchantment maps on both sides, so the target's variant value works out to 0 and
        // only its material prices it.
        return calculate(input, inputAmount, Map.of(), output, outputAmount, Map.of());
    }

    // ============================================================
    //  Uno o varios stacks de entrada (con encantamientos, durabilidad y potion/tipped)
    // ============================================================

    public ProbabilityResult calculate(ItemStack input, Material output, int outputAmount) {
        // A null stack becomes an empty list, which compute replaces with a single AIR part of
        // amount 1.
        return calculate(input == null ? List.of() : List.of(input), output, outputAmount);
    }

    public ProbabilityResult calculate(List<ItemStack> inputs, Material output, int outputAmount) {
        // No target variant and no target enchantments, so the output is priced purely from its
        // material, amount and rarity.
        return compute(partsFromStacks(inputs), output, outputAmount, Map.of(), 0.0, false);
    }

    /**
     * Calculo completo: entradas (uno o varios stacks) + salida (material + variante: encantamientos en el
     * objetivo y/o pocion base en objetivos tipped). Si la salida esta marcada como aleatoria, el valor del
     * objetivo es la media ponderada de sus variantes; si no, el valor queda fijo por la variante elegida.
     */
    public ProbabilityResult calculate(List<ItemStack> inputs, ItemStack output, int outputAmount) {
        // A null output becomes AIR, and enchantmentsFromItem returns an empty map for it.
        Material outputType = output == null ? Material.AIR : output.getType();
        Map<String, Integer> outputEnchants = enchantmentsFromItem(output);
        // isRandomTarget is false for null, so expectedRandomVariantValue, which reads the item
        // meta directly, is only reached with a real stack.
        boolean targetRandom = isRandomTarget(output);
        double variantValue = targetRandom
                ? expectedRandomVariantValue(output)
                : variantValue(output, outputEnchants);
        return compute(partsFromStacks(inputs), outputType, outputAmount, outputEnchants, variantValue, targetRandom);
    }

    // ============================================================
    //  API con encantamientos en entrada y en el objetivo seleccionado
    // ============================================================

    public ProbabilityResult calculate(Material input, int inputAmount, Map<String, Integer> inputEnchantments,
                                       Material output, int outputAmount,
                                       Map<String, Integer> targetEnchantments) {
        List<InputPart> parts = new ArrayList<>();
        Material inputType = input == null ? Material.AIR : input;
        // Amount is clamped to between 1 and the material's max stack size, which is itself
        // floored at 1. Example: max 16 with inputAmount 64 gives 16, and inputAmount 0 gives 1.
        int stackAmount = Math.max(1, Math.min(Math.max(1, inputType.getMaxStackSize()), inputAmount));
        Map<String, Integer> enchantments = normalizeEnchantments(inputEnchantments);
        DifficultyResult difficulty = difficultyEngine.analyze(inputType);
        // With no real stack there is no damage or potion data, so durability is fixed at 1.0 and
        // the unit value is the difficulty value alone.
        parts.add(new InputPart(inputType, stackAmount, difficulty.value(), enchantmentValue(enchantments),
                1.0, inputMaterialMultiplier(inputType), enchantments, difficulty));
        Map<String, Integer> normalizedTarget = normalizeEnchantments(targetEnchantments);
        // The normalized target enchantments supply the variant value directly, and the target is
        // never treated as random on this path.
        return compute(parts, output, outputAmount, normalizedTarget, enchantmentValue(normalizedTarget), false);
    }

    public boolean roll(ProbabilityResult result) {
        // nextDouble is in [0, 1), so a probability of 1.0 or more always succeeds.
        return random.nextDouble() <= result.probability();
    }

    public boolean belowMinimum(ProbabilityResult result) {
        FormulaSettings formula = difficultyEngine.formula();
        // A null result, or a formula with blockBelowMin disabled, never counts as below the
        // minimum.
        if (result == null || !formula.blockBelowMin()) return false;
        // Rebuilds the unclamped chance from the stored values with the same ratio floor, curve
        // and base multiplier as compute, because result.probability() has already been clamped up
        // to the minimum.
        double uncapped = Math.pow(result.inputValue() / Math.max(0.0001D, result.outputValue()), formula.curve()) * formula.baseMultiplier();
        return uncapped < formula.minProbability();
    }

    public String minimumPercent() {
        // Minimum as a percentage with three decimals; Locale.US guarantees a dot separator, so
        // 0.005 gives "0.500".
        return String.format(Locale.US, "%.3f", difficultyEngine.formula().minProbability() * 100.0D);
    }

    /**
     * Multiplicador por escasez/rareza del objetivo. Usa valores manuales si existen; si no, usa el heuristico
     * de rareza y, para objetivos sin valor conocido, el multiplicador de objetivo desconocido.
     */
    public double targetRarityMultiplier(Material output) {
        // A null or air target is neutral.
        if (output == null || output.isAir()) return 1.0;
        Double configured = difficultyEngine.configuredRarity(output);
        // A configured rarity is returned unchanged, without the floor of 1 applied below.
        if (configured != null) return configured;
        double heuristic = DefaultValues.rarityHeuristic(output.name());
        DifficultyResult target = difficultyEngine.analyze(output);
        // Targets whose difficulty comes only from the fallback source get at least the
        // unknown-target multiplier.
        if (target.source() == ValueCalculator.Source.FALLBACK) {
            heuristic = Math.max(heuristic, difficultyEngine.valueSettings().unknownTargetMultiplier());
        }
        // Floored at 1 so the heuristic can raise the target's value but never lower it.
        return Math.max(1.0D, heuristic);
    }

    /**
     * Marca un item objetivo como aleatorio: su valor se calcula con el valor esperado de sus variantes.
     */
    public void markRandomTarget(ItemMeta meta) {
        if (meta == null) return;
        // Only the key's presence matters; isRandomTarget ignores the stored byte.
        meta.getPersistentDataContainer().set(randomTargetKey, PersistentDataType.BYTE, (byte) 1);
    }

    /** Si el item objetivo esta marcado como aleatorio. */
    public boolean isRandomTarget(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return false;
        ItemMeta meta = stack.getItemMeta();
        // getItemMeta can return null, so that case is checked before reading the container.
        return meta != null && meta.getPersistentDataContainer().has(randomTargetKey, PersistentDataType.BYTE);
    }

    // ============================================================
    //  Pesos de rareza de las variantes
    // ============================================================

    /**
     * Peso de rareza de un nivel de libro aleatorio: los niveles bajos son mucho mas comunes que los altos
     * (una curva decreciente al cuadrado). El valor esperado sigue esa misma distribucion.
     */
    public static int randomBookLevelWeight(int maxLevel, int level) {
        // Weight is (maxLevel - level + 1) squared. For maxLevel 5, levels 1 to 5 weigh 25, 16, 9,
        // 4 and 1, a total of 55.
        int span = Math.max(1, maxLevel - level + 1);
        return span * span;
    }

    /**
     * Peso de rareza de una variante aleatoria de pocion: las base son las mas comunes, las "Long" mas
     * raras y las "Strong" aun mas raras.
     */
    public static int randomPotionVariantWeight(PotionType type) {
        String name = type.name();
        // STRONG_ is tested before LONG_. A family with one base, one long and one strong type
        // gives the base 6 of 11 of the total weight.
        if (name.startsWith("STRONG_")) return 2;
        if (name.startsWith("LONG_")) return 3;
        return 6;
    }

    /** Valor esperado de un libro aleatorio del encantamiento dado: media ponderada por nivel. */
    public double expectedRandomBookValue(Enchantment enchantment) {
        if (enchantment == null) return 0.0D;
        // Floored at 1 so the loop always runs at least once.
        int maxLevel = Math.max(1, enchantment.getMaxLevel());
        double weightSum = 0.0D;
        double valueSum = 0.0D;
        String id = enchantmentId(enchantment);
        for (int level = 1; level <= maxLevel; level++) {
            double weight = randomBookLevelWeight(maxLevel, level);
            weightSum += weight;
            // Each level is priced through enchantmentValue, so the formula's enchantment
            // multiplier is already included.
            valueSum += weight * enchantmentValue(Map.of(id, level));
        }
        // Because maxLevel is at least 1, weightSum is positive whenever an enchantment was given.
        return weightSum <= 0.0D ? 0.0D : valueSum / weightSum;
    }

    /** Valor esperado de una pocion aleatoria de la misma familia (mismo efecto), media ponderada por rareza. */
    public double expectedRandomPotionValue(PotionType baseType, Material output) {
        if (baseType == null) return 0.0D;
        String family = potionFamily(baseType.name());
        double weightSum = 0.0D;
        double valueSum = 0.0D;
        // Scans every PotionType constant and keeps those whose prefix-stripped name matches the
        // base's family.
        for (PotionType type : PotionType.values()) {
            // WATER is never weighed.
            if (type == PotionType.WATER) continue;
            if (!potionFamily(type.name()).equals(family)) continue;
            double weight = randomPotionVariantWeight(type);
            weightSum += weight;
            valueSum += weight * potionTypeValue(type, output);
        }
        // With no matching type, for example a WATER base whose only family member is skipped, the
        // base type's own value is returned.
        return weightSum <= 0.0D ? potionTypeValue(baseType, output) : valueSum / weightSum;
    }

    // ============================================================
    //  Nucleo del calculo (compartido por todos los caminos públicos)
    // ============================================================

    private ProbabilityResult compute(List<InputPart> parts, Material output, int outputAmount,
                                      Map<String, Integer> targetEnchantments, double targetExtraValue,
                                      boolean targetIsRandom) {
        FormulaSettings formula = difficultyEngine.formula();
        Material target = output == null ? Material.AIR : output;
        // Output amount is clamped to between 1 and maxOutputAmount; if that setting is below 1
        // the result is still 1.
        int targetAmount = Math.max(1, Math.min(formula.maxOutputAmount(), outputAmount));

        // An empty input becomes one AIR part of amount 1. Later steps therefore always have a
        // part, and parts.get(0) cannot fail.
        if (parts.isEmpty()) {
            DifficultyResult difficulty = difficultyEngine.analyze(Material.AIR);
            parts = List.of(new InputPart(Material.AIR, 1, difficulty.value(), 0.0D, 1.0D, 1.0D,
                    Map.of(), difficulty));
        }

        // Valor total de la entrada (suma de stacks; stacks del mismo material diluyen por exponente).
        Map<Material, Integer> samePool = new EnumMap<>(Material.class);
        // Totals the amount per material across all parts, so several stacks of one material share
        // one dilution pool.
        for (InputPart part : parts) samePool.merge(part.material(), part.amount(), Integer::sum);
        double amountExponent = formula.inputAmountExponent();
        double inputValue = 0.0D;
        int totalAmount = 0;
        double effectiveAmount = 0.0D;
        double enchantValue = 0.0D;
        double durabilitySum = 0.0D;
        double materialMultiplierSum = 0.0D;
        Map<String, Integer> mergedEnchantments = new LinkedHashMap<>();
        List<String> explanation = new ArrayList<>();
        if (parts.size() > 1) explanation.add("apuesta multiple = " + parts.size() + " stacks");
        for (InputPart part : parts) {
            // Every material was merged above, so the pool is found and the default is a guard
            // only.
            int pool = Math.max(1, samePool.getOrDefault(part.material(), part.amount()));
            // An exponent of 0.999 or more counts as linear. Otherwise each unit is scaled by
            // pool^amountExponent / pool. Example: 64 of one material across stacks with exponent
            // 0.5 gives 8 / 64 = 0.125, so the pool is worth as much as 8 linear units.
            double dilution = amountExponent >= 0.999D ? 1.0D : Math.pow(pool, amountExponent) / pool;
            double partValue = part.linearValue() * dilution;
            inputValue += partValue;
            totalAmount += part.amount();
            effectiveAmount += part.amount() * dilution;
            // Enchantment value is summed per item and left undiluted; it is reported in the
            // result but is not what inputValue uses.
            enchantValue += part.enchantmentValue() * part.amount();
            durabilitySum += part.durabilityFactor() * part.amount();
            materialMultiplierSum += part.materialMultiplier() * part.amount();
            for (Map.Entry<String, Integer> enchant : part.enchantments().entrySet()) {
                // Across stacks, the highest level of each enchantment id wins.
                mergedEnchantments.merge(enchant.getKey(), enchant.getValue(), Math::max);
            }
            if (parts.size() > 1) {
                explanation.add(part.amount() + "x " + part.material().name().toLowerCase(Locale.ROOT)
                        + " = " + round(partValue));
            }
        }
        // Amount-weighted average durability clamped to 0.05–1. It is only reported, because each
        // part's own factor is already inside inputValue.
        double inputDurability = totalAmount <= 0 ? 1.0D : Math.max(0.05D, Math.min(1.0D, durabilitySum / totalAmount));
        double inputMultiplierAvg = totalAmount <= 0 ? 1.0D : materialMultiplierSum / totalAmount;

        // Valor del objetivo = valor base * cantidad * multiplicador de rareza; mas un valor de variante:
        // - fijo (una variante o sin variantes): se añade tal cual;
        // - aleatorio: media ponderada por rareza, ya calculada, igual que el resto del objetivo.
        DifficultyResult targetDifficulty = difficultyEngine.analyze(target);
        double targetRarityMultiplier = targetRarityMultiplier(target);
        // A negative variant value is ignored.
        double variantValue = Math.max(0.0D, targetExtraValue);
        // Example: difficulty value 100, variant 50, amount 2 and rarity 1.5 give (100 + 50) * 2 *
        // 1.5 = 450.
        double outputValue = (targetDifficulty.value() + variantValue) * targetAmount * targetRarityMultiplier;
        // The 0.0001 floor avoids dividing by zero when a target is worth nothing.
        double ratio = inputValue / Math.max(0.0001D, outputValue);
        // Example: input 225 against output 450 gives a ratio of 0.5; with curve 2 and base
        // multiplier 1 the result is 0.25 before clamping.
        double uncapped = Math.pow(ratio, formula.curve()) * formula.baseMultiplier();
        double probability = clamp(uncapped, formula.minProbability(), formula.maxProbability());

        // Conditional explanation lines appear only when a value differs from its neutral default,
        // so simple single-stack bets stay short.
        explanation.add("cantidad entrada = " + totalAmount);
        if (Math.abs(effectiveAmount - totalAmount) > 0.001D) explanation.add("peso efectivo entrada = " + round(effectiveAmount));
        if (enchantValue > 0.0D) explanation.add("valor encantamientos entrada = " + round(enchantValue));
        if (Math.abs(inputMultiplierAvg - 1.0D) > 0.001D) explanation.add("multiplicador de entrada (input-value-multipliers) = x" + round(inputMultiplierAvg));
        if (inputDurability < 0.999D) explanation.add("durabilidad entrada = " + round(inputDurability * 100.0D) + "%");
        explanation.add("valor unitario objetivo = " + round(targetDifficulty.value()) + " (" + targetDifficulty.source().name().toLowerCase(Locale.ROOT) + ")");
        explanation.add("cantidad objetivo = " + targetAmount);
        if (variantValue > 0.0D) explanation.add((targetIsRandom ? "valor esperado variante salida = " : "valor variante salida = ")
                + round(variantValue) + " por unidad");
        if (targetRarityMultiplier != 1.0D) explanation.add("rareza objetivo = x" + round(targetRarityMultiplier));
        explanation.add("valor entrada / valor salida total = " + round(inputValue) + " / " + round(outputValue));
        explanation.add("ratio = " + round(ratio));
        explanation.add("curva = " + round(formula.curve()));
        explanation.add("limites = " + round(formula.minProbability() * 100.0D) + "% - " + round(formula.maxProbability() * 100.0D) + "%");

        // Only the first part's material and difficulty are reported as the input, even for a
        // multi-stack bet.
        InputPart first = parts.get(0);
        return new ProbabilityResult(
                first.material(), target, Math.max(1, totalAmount), targetAmount, effectiveAmount,
                inputDurability, targetRarityMultiplier, enchantValue, variantValue * targetAmount,
                Collections.unmodifiableMap(mergedEnchantments),
                targetEnchantments == null ? Map.of() : targetEnchantments,
                first.difficulty(), targetDifficulty,
                inputValue, outputValue, probability, List.copyOf(explanation)
        );
    }

    /** Convierte stacks reales en partes normalizadas (material + encantamientos + durabilidad + multiplicador). */
    private List<InputPart> partsFromStacks(List<ItemStack> inputs) {
        List<InputPart> parts = new ArrayList<>();
        if (inputs == null) return parts;
        for (ItemStack stack : inputs) {
            // Null and air stacks are skipped; if all are skipped, compute falls back to an AIR
            // part.
            if (stack == null || stack.getType().isAir()) continue;
            Material material = stack.getType();
            // Amount is clamped to between 1 and the stack's own limit, so oversized stacks count
            // only up to that limit.
            int amount = Math.max(1, Math.min(stackLimit(stack), stack.getAmount()));
            Map<String, Integer> enchantments = enchantmentsFromItem(stack);
            DifficultyResult difficulty = difficultyEngine.analyze(material);
            // Potion value joins the unit value, so it scales with amount, durability and the
            // input multiplier.
            double baseValue = difficulty.value() + potionValueOf(stack);
            parts.add(new InputPart(material, amount, baseValue, enchantmentValue(enchantments),
                    inputDurabilityFactor(stack), inputMaterialMultiplier(material), enchantments, difficulty));
        }
        return parts;
    }

    /**
     * Valor unitario que aporta la variante ya elegida del objetivo (una sola variante conocida):
     * encantamientos del objetivo + pocion base si es tipped.
     */
    private double variantValue(ItemStack outputStack, Map<String, Integer> targetEnchantments) {
        // Fixed variant value; potionValueOf returns 0 for a null stack or one without a base
        // potion.
        return enchantmentValue(targetEnchantments) + potionValueOf(outputStack);
    }

    /**
     * Valor esperado de un objetivo aleatorio: media ponderada por rareza de sus variantes
     * (niveles de libro o variantes de pocion). Se combina igual que el resto del objetivo: una sola vez,
     * junto al multiplicador de rareza. Otros items usan su variante actual.
     */
    private double expectedRandomVariantValue(ItemStack outputStack) {
        ItemMeta meta = outputStack.getItemMeta();
        // A book with stored enchantments is valued at the sum of each stored enchantment's
        // expected value across all levels; the stored levels themselves are ignored.
        if (meta instanceof EnchantmentStorageMeta book && !book.getStoredEnchants().isEmpty()) {
            double sum = 0.0D;
            for (Enchantment enchantment : book.getStoredEnchants().keySet()) {
                sum += expectedRandomBookValue(enchantment);
            }
            return sum;
        }
        // A potion item is valued at the weighted average of its family, with tipped arrows at one
        // eighth.
        if (meta instanceof PotionMeta potionMeta && potionMeta.hasBasePotionType()) {
            return expectedRandomPotionValue(potionMeta.getBasePotionType(), outputStack.getType());
        }
        // Any other random target is priced like a fixed one, from its current enchantments and
        // potion.
        return variantValue(outputStack, enchantmentsFromItem(outputStack));
    }

    /** Valor aportado por el tipo de pocion base de un item (si lo tiene). */
    private double potionValueOf(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return 0.0D;
        // Items without potion meta or without a base potion type add nothing.
        if (!(stack.getItemMeta() instanceof PotionMeta potionMeta) || !potionMeta.hasBasePotionType()) return 0.0D;
        return potionTypeValue(potionMeta.getBasePotionType(), stack.getType());
    }

    /** Valor de una pocion base. Los tipped-arrow valen la octava parte. */
    public double potionTypeValue(PotionType type, Material output) {
        if (type == null) return 0.0D;
        double value = difficultyEngine.potionValue(type.name());
        // Tipped arrows take an eighth, so a potion value of 800 becomes 100.
        if (output == Material.TIPPED_ARROW) value /= 8.0D;
        return value;
    }

    /** Nombre de familia de una pocion: sin los prefijos LONG_/STRONG_ (la base forma su propia familia). */
    private static String potionFamily(String typeName) {
        // Strips one prefix, so "LONG_X" and "STRONG_X" both map to "X".
        if (typeName.startsWith("LONG_")) return typeName.substring("LONG_".length());
        if (typeName.startsWith("STRONG_")) return typeName.substring("STRONG_".length());
        return typeName;
    }

    private int stackLimit(ItemStack stack) {
        int limit = stack.getType().getMaxStackSize();
        if (stack.hasItemMeta()) {
            try {
                ItemMeta meta = stack.getItemMeta();
                if (meta != null && meta.hasMaxStackSize()) {
                    // A max stack size set on the item meta overrides the material's.
                    limit = meta.getMaxStackSize();
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Compatibilidad con versiones del API sin hasMaxStackSize.
            }
        }
        // Whatever the source, the limit is kept between 1 and 99.
        return Math.max(1, Math.min(99, limit));
    }

    private double inputDurabilityFactor(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return 1.0D;
        if (!stack.hasItemMeta()) return 1.0D;
        if (!(stack.getItemMeta() instanceof Damageable damageable)) return 1.0D;
        // Starts from the material's max durability; an explicit max damage on the meta replaces
        // it when the API provides one.
        int max = stack.getType().getMaxDurability();
        try {
            if (damageable.hasMaxDamage()) max = damageable.getMaxDamage();
        } catch (RuntimeException | LinkageError ignored) {
            // Sin máximo de daño explícito: se usa el material.getMaxDurability().
        }
        // Items with no durability count as undamaged.
        if (max <= 0) return 1.0D;
        int remaining = Math.max(0, max - damageable.getDamage());
        // Fraction of durability left, floored at 0.10. Example: max 100 with damage 95 gives
        // 0.05, raised to 0.10.
        return Math.max(0.10D, Math.min(1.0D, remaining / (double) max));
    }

    private double inputMaterialMultiplier(Material material) {
        if (material == null || material.isAir()) return 1.0D;
        // Air and null count as a neutral 1.0 without asking the DifficultyEngine.
        return difficultyEngine.inputMultiplier(material);
    }

    private Map<String, Integer> enchantmentsFromItem(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return Map.of();
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return Map.of();
        Map<String, Integer> result = new LinkedHashMap<>();
        // Applied enchantments and the stored ones of books are merged, and the higher level wins
        // for a shared id.
        for (Map.Entry<Enchantment, Integer> enchant : meta.getEnchants().entrySet()) {
            result.merge(enchantmentId(enchant.getKey()), enchant.getValue(), Math::max);
        }
        if (meta instanceof EnchantmentStorageMeta storage) {
            for (Map.Entry<Enchantment, Integer> enchant : storage.getStoredEnchants().entrySet()) {
                result.merge(enchantmentId(enchant.getKey()), enchant.getValue(), Math::max);
            }
        }
        // The final pass drops unknown ids, clamps levels and returns an unmodifiable map.
        return normalizeEnchantments(result);
    }

    private Map<String, Integer> normalizeEnchantments(Map<String, Integer> enchantments) {
        if (enchantments == null || enchantments.isEmpty()) return Map.of();
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : enchantments.entrySet()) {
            // Ids resolve through enchantmentFromId, so "minecraft:sharpness" and "Sharpness" both
            // end up under the key "sharpness" and merge.
            Enchantment enchantment = enchantmentFromId(entry.getKey());
            if (enchantment == null || entry.getValue() == null) continue;
            int max = Math.max(1, enchantment.getMaxLevel());
            // Levels are clamped to between 1 and the enchantment's max level, which is floored at
            // 1.
            int level = Math.max(1, Math.min(max, entry.getValue()));
            result.merge(enchantmentId(enchantment), level, Math::max);
        }
        return Collections.unmodifiableMap(result);
    }

    public double enchantmentValue(Map<String, Integer> enchantments) {
        if (enchantments == null || enchantments.isEmpty()) return 0.0D;
        double raw = 0.0D;
        for (Map.Entry<String, Integer> entry : enchantments.entrySet()) {
            Enchantment enchantment = enchantmentFromId(entry.getKey());
            if (enchantment == null) continue;
            int max = Math.max(1, enchantment.getMaxLevel());
            // Clamped again because this public method accepts raw, unnormalized maps.
            int level = Math.max(1, Math.min(max, entry.getValue()));
            // Value grows as level^1.35. Example: base 650 at level 5 gives 650 * 8.78, about
            // 5708, before the formula's enchantment multiplier.
            raw += enchantmentBaseValue(enchantment) * Math.pow(level, 1.35D);
        }
        return raw * difficultyEngine.formula().enchantmentMultiplier();
    }

    private double enchantmentBaseValue(Enchantment enchantment) {
        // The fallback is 450, or 1800 for treasure enchantments. Curses are checked last, so a
        // cursed treasure enchantment gets 30. The named keys below override every fallback.
        double fallback = 450.0D;
        try {
            if (enchantment.isTreasure()) fallback = 1800.0D;
            if (enchantment.isCursed()) fallback = 30.0D;
        } catch (RuntimeException | LinkageError ignored) {
            // API antigua; continuar con fallback neutral.
        }
        // Vanilla enchantments match on the bare key and others on the full namespaced string, the
        // same format enchantmentId produces.
        String key = enchantment.getKey().getNamespace().equals("minecraft") ? enchantment.getKey().getKey() : enchantment.getKey().toString();
        return switch (key) {
            case "mending" -> 3500.0D;
            case "infinity", "silk_touch" -> 1800.0D;
            case "sharpness", "protection", "efficiency", "power" -> 650.0D;
            case "unbreaking" -> 550.0D;
            case "fortune", "looting" -> 1400.0D;
            case "feather_falling", "respiration", "depth_strider", "frost_walker", "swift_sneak", "soul_speed" -> 900.0D;
            default -> fallback;
        };
    }

    private Enchantment enchantmentFromId(String id) {
        if (id == null || id.isBlank()) return null;
        // Normalizes free-form ids, so " Silk Touch" becomes "silk_touch"; ids without a colon go
        // to the minecraft namespace.
        String clean = id.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        NamespacedKey key;
        try {
            key = clean.contains(":") ? NamespacedKey.fromString(clean) : NamespacedKey.minecraft(clean);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        // fromString can return null for malformed input.
        if (key == null) return null;
        try {
            // The registry is tried first, with the older getByKey lookup as a fallback when it
            // returns null or is unavailable.
            Enchantment fromRegistry = Registry.ENCHANTMENT.get(key);
            if (fromRegistry != null) return fromRegistry;
        } catch (RuntimeException | LinkageError ignored) {
            // Registry puede no estar disponible en API viejas.
        }
        try {
            return Enchantment.getByKey(key);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private String enchantmentId(Enchantment enchantment) {
        NamespacedKey key = enchantment.getKey();
        // Bare key for vanilla, full namespaced form otherwise; the maps and enchantmentFromId
        // depend on this format.
        return key.getNamespace().equals("minecraft") ? key.getKey() : key.toString();
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private String round(double value) {
        // Three decimals with Locale.US, so explanation numbers always use a dot.
        return String.format(Locale.US, "%.3f", value);
    }
}
