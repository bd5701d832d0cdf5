/*
 * Handles the value command: it resolves the requested material, asks the difficulty engine for
 * its valuation and prints unit value, source, depth and recipe or base detail. It then shows the
 * rarity multiplier with its origin and the total target cost for the requested catalyst count.
 * For a player holding an item, it simulates trading the stack in hand for the target and reports
 * the chance, or a too-low message. complete and parseMaterial share the same filter of
 * non-legacy, non-air, item materials.
 */
package com.jaldevik.upgrader.engine;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.compat.MaterialCompat;
import com.jaldevik.upgrader.data.ItemRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Consulta de valoración: muestra el desglose de valoración de un ítem (valor
 * base por unidad, procedencia, profundidad y el multiplicador de rareza con su
 * origen) y, si quien consulta es un jugador con un ítem en la mano, simula su
 * intercambio por el ítem consultado.
 */
public final class ValueInspector {

    private ValueInspector() {
    }

    public static void execute(UpgraderPlugin plugin, CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "value-usage");
            return;
        }
        Material target = parseMaterial(args[1]);
        if (target == null) {
            plugin.messages().send(sender, "value-unknown", Map.of("input", args[1]));
            return;
        }
        // Catalyst count defaults to 1 and is clamped to 1–64; text that is not a number keeps 1.
        int catalysts = 1;
        if (args.length >= 3) {
            try {
                catalysts = Math.max(1, Math.min(64, Integer.parseInt(args[2])));
            } catch (NumberFormatException ignored) {
                // se queda en 1
            }
        }

        DifficultyEngine engine = plugin.difficultyEngine();
        ProbabilityEngine probabilities = plugin.probabilityEngine();
        DifficultyResult result = engine.analyze(target);
        String language = plugin.getConfig().getString("language", "es");

        plugin.messages().send(sender, "value-header", Map.of(
                "item", ItemRegistry.displayName(target, language),
                "id", ItemRegistry.id(target)));
        // Total is the unit value times the catalyst count, for example 2.5 × 4 = 10.
        plugin.messages().send(sender, "value-unit", Map.of(
                "value", number(result.value()),
                "amount", Integer.toString(catalysts),
                "total", number(result.value() * catalysts)));
        plugin.messages().send(sender, "value-source", Map.of(
                "source", plugin.messages().text("value-source-" + result.source().name().toLowerCase(Locale.ROOT)),
                "depth", Integer.toString(result.depth())));
        // Detail is shown only for recipe and derived sources and only when it is not blank.
        if (result.source() == ValueCalculator.Source.RECIPE && !result.detail().isBlank()) {
            plugin.messages().send(sender, "value-detail-recipe",
                    Map.of("recipe", result.detail()));
        } else if (result.source() == ValueCalculator.Source.DERIVED && !result.detail().isBlank()) {
            plugin.messages().send(sender, "value-detail-derived",
                    Map.of("base", result.detail()));
        }

        double rarity = probabilities.targetRarityMultiplier(target);
        String origin;
        // Configured rarity takes precedence; otherwise a fallback-valued item whose multiplier
        // exceeds the name heuristic is reported as unknown.
        if (engine.configuredRarity(target) != null) {
            origin = "value-rarity-config";
        } else if (result.source() == ValueCalculator.Source.FALLBACK
                && rarity > DefaultValues.rarityHeuristic(target.name())) {
            origin = "value-rarity-unknown";
        } else {
            origin = "value-rarity-default";
        }
        plugin.messages().send(sender, "value-rarity", Map.of(
                "rarity", number(rarity),
                "origin", plugin.messages().text(origin)));
        // Target cost multiplies in rarity: unit 2.5, 4 catalysts and rarity 1.5 give 15.
        plugin.messages().send(sender, "value-target-cost", Map.of(
                "amount", Integer.toString(catalysts),
                "cost", number(result.value() * catalysts * rarity)));

        // The valuation is still shown for items that are not allowed, followed by a notice.
        if (!plugin.itemRegistry().isAllowed(target)) {
            plugin.messages().send(sender, "value-not-available");
        }

        if (sender instanceof Player player) {
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand != null && !hand.getType().isAir()) {
                // A clone of the hand stack is passed, so the calculation works on a copy instead
                // of the player's item.
                List<ItemStack> handOnly = List.of(hand.clone());
                ProbabilityResult probability = probabilities.calculate(handOnly, new ItemStack(target), catalysts);
                Map<String, String> placeholders = Map.of(
                        "amount", Integer.toString(hand.getAmount()),
                        "hand", ItemRegistry.displayName(hand.getType(), language),
                        "chance", probability.percent(),
                        "input", number(probability.inputValue()),
                        "output", number(probability.outputValue()),
                        "min", probabilities.minimumPercent());
                // A chance below the engine's minimum switches to a message that also shows that
                // minimum.
                String key = probabilities.belowMinimum(probability)
                        ? "value-hand-too-low" : "value-hand";
                plugin.messages().send(sender, key, placeholders);
            }
        }
    }

    public static List<String> complete(String input) {
        String needle = input == null ? "" : input.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (Material material : Material.values()) {
            // Suggestions are capped at 50 in enum order.
            if (matches.size() >= 50) {
                break;
            }
            if (isLegacy(material) || material.isAir() || !material.isItem()) {
                continue;
            }
            String id = material.name().toLowerCase(Locale.ROOT);
            if (id.startsWith(needle)) {
                matches.add(id);
            }
        }
        return matches;
    }

    private static Material parseMaterial(String argument) {
        if (argument == null || argument.isBlank()) {
            return null;
        }
        // Example: minecraft:oak-log becomes OAK_LOG before matching.
        String normalized = argument.trim().toUpperCase(Locale.ROOT)
                .replace("MINECRAFT:", "").replace('-', '_');
        Material material = MaterialCompat.match(normalized);
        // Legacy, air and non-item materials are treated as unknown, the same filter complete
        // uses.
        if (material == null || isLegacy(material) || material.isAir() || !material.isItem()) {
            return null;
        }
        return material;
    }

    private static boolean isLegacy(Material material) {
        return material.isLegacy();
    }

    private static String number(double value) {
        // Values of 100 or more are shown without decimals, smaller ones with two: 123.456 → 123,
        // 5.678 → 5.68.
        return value >= 100 ? String.format(Locale.US, "%.0f", value)
                : String.format(Locale.US, "%.2f", value);
    }
}
