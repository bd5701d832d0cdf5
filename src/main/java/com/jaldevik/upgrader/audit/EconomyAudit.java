/*
 * Audits the upgrade economy by estimating, for many input and prize pairs, the highest expected
 * return a player can reach, and flagging any pair above a configured warning level. execute
 * builds the formula and collects Job entries on the calling thread, runs evaluate in an async
 * task, then sends the resulting message lines from a main-thread task. collect builds three
 * groups: configured farm inputs against configured targets, villager-trade enchanted books
 * against the same targets, and the most-attempted pairs from the server statistics. evaluate
 * turns each Job's Pair into ExpectedValueMath results and suggestion lines. The static RUNNING
 * flag allows one audit at a time.
 */
package com.jaldevik.upgrader.audit;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.compat.EnchantmentCompat;
import com.jaldevik.upgrader.compat.MaterialCompat;
import com.jaldevik.upgrader.data.ItemRegistry;
import com.jaldevik.upgrader.engine.FormulaSettings;
import com.jaldevik.upgrader.engine.ProbabilityEngine;
import com.jaldevik.upgrader.engine.ProbabilityResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;

public final class EconomyAudit {
    /**
     * Number of input slots, so a farm pair may bet up to six full stacks and a book pair up to
     * six books.
     */
    private static final int INPUT_SLOTS = 6;
    /**
     * Set by the compareAndSet in execute and held until the result lines are sent or a step
     * fails; every exit path must clear it, or every later audit would get the busy reply.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private EconomyAudit() {}

    /**
     * Enum order fixes the section order in evaluate: farm, then books, then statistics.
     */
    private enum Group { FARM, BOOK, STATS }
    /**
     * Decides what a failing pair's suggestion scales: the input's item value, the configured
     * enchantment multiplier, or only the target's rarity.
     */
    private enum SuggestKind { VALUE, ENCHANT_MULTIPLIER, RARITY_ONLY }

    /**
     * One audited pair: display labels, materials, the Pair fed to ExpectedValueMath, the
     * suggestion kind with the current value it scales, the target's current rarity multiplier,
     * and for statistics rows the recorded attempts and successes (zero for the other groups).
     */
    private record Job(Group group, String input, String target,
                       Material inputMaterial, Material targetMaterial, ExpectedValueMath.Pair pair,
                       SuggestKind suggest, double currentValue, double currentRarity,
                       long attempts, long successes) {}

    /**
     * A message key with its placeholders, built off the main thread and sent later in list order.
     */
    private record Line(String key, Map<String, String> placeholders) {}

    public static void execute(UpgraderPlugin plugin, CommandSender sender) {
        // A second caller while an audit runs gets the busy message, and nothing else happens.
        if (!RUNNING.compareAndSet(false, true)) {
            plugin.messages().send(sender, "audit.busy");
            return;
        }
        List<String> skipped = new ArrayList<>();
        final ExpectedValueMath.Formula formula;
        final double target;
        final double warn;
        final List<Job> jobs;
        // Collection reads config and engines on the calling thread; any failure here clears
        // RUNNING before rethrowing.
        try {
            FormulaSettings settings = plugin.difficultyEngine().formula();
            formula = new ExpectedValueMath.Formula(
                    settings.curve(), settings.baseMultiplier(),
                    settings.minProbability(), settings.maxProbability(),
                    settings.blockBelowMin(), settings.inputAmountExponent());
            target = settings.maxExpectedValue();
            ConfigurationSection config = plugin.getConfig();
            // The warning level is floored at 0.01, so a zero or negative setting cannot make
            // every pair with a positive EV count as bad.
            warn = Math.max(0.01, config.getDouble("audit.warn-expected-value", 1.0));
            jobs = collect(plugin, config, settings, skipped);
        } catch (RuntimeException ex) {
            RUNNING.set(false);
            throw ex;
        }
        plugin.messages().send(sender, "audit.running", Map.of("pairs", Integer.toString(jobs.size())));
        try {
        // Evaluation only does arithmetic over the already collected jobs, so it runs
        // asynchronously; an error becomes a single audit.failed line instead of leaving RUNNING
        // set.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<Line> lines;
            try {
                lines = evaluate(jobs, formula, warn, target, skipped);
            } catch (RuntimeException ex) {
                lines = List.of(new Line("audit.failed", Map.of("error", String.valueOf(ex.getMessage()))));
            }
            List<Line> done = lines;
            // If the plugin was disabled in the meantime, the lines are dropped and only the flag
            // is cleared, with no task scheduled for a disabled plugin.
            if (!plugin.isEnabled()) {
                RUNNING.set(false);
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The flag is cleared before the online check, so a sender who has left still
                // frees the audit; an offline player simply gets no messages.
                RUNNING.set(false);
                if (sender instanceof Player player && !player.isOnline()) return;
                for (Line line : done) plugin.messages().send(sender, line.key(), line.placeholders());
            });
        });
        } catch (RuntimeException ex) {
            // Scheduling the async task can itself throw, and the flag must not stay set in that
            // case.
            RUNNING.set(false);
            throw ex;
        }
    }

    /**
     * Builds all jobs in three passes that share the target list and the farm-cost table; names
     * that fail to resolve are appended to skipped, which evaluate reports at the end.
     */
    private static List<Job> collect(UpgraderPlugin plugin, ConfigurationSection config,
                                     FormulaSettings settings, List<String> skipped) {
        List<Job> jobs = new ArrayList<>();
        String lang = config.getString("language", "es");
        ProbabilityEngine probabilities = plugin.probabilityEngine();
        // Largest output amount tried for farm and book pairs, at least 1.
        int maxOutput = Math.max(1, settings.maxOutputAmount());

        // Prizes considered for every pair, resolved from the configured target list.
        List<Material> targets = new ArrayList<>();
        for (String name : config.getStringList("audit.targets")) {
            Material material = MaterialCompat.match(name);
            // Unknown, air, non-item or unavailable names are reported as skipped; names that
            // resolve but are disallowed by the item registry, or repeat a material already
            // listed, are dropped silently.
            if (material == null || material.isAir() || !material.isItem()
                    || !MaterialCompat.isAvailable(material)) {
                skipped.add(name);
            } else if (plugin.itemRegistry().isAllowed(material) && !targets.contains(material)) {
                targets.add(material);
            }
        }

        // Farmable inputs with their configured cost per unit.
        Map<Material, Double> farmCosts = new LinkedHashMap<>();
        ConfigurationSection farmSection = config.getConfigurationSection("audit.farm-costs");
        if (farmSection != null) {
            for (String name : farmSection.getKeys(false)) {
                Material material = MaterialCompat.match(name);
                // The -1 default makes a missing or non-numeric cost fail the check below. A zero
                // cost is kept, but ExpectedValueMath skips every bet that costs nothing, so such
                // pairs come out unplayable.
                double cost = farmSection.getDouble(name, -1.0);
                if (material != null && !material.isAir() && material.isItem()
                        && Double.isFinite(cost) && !(cost < 0)) {
                    farmCosts.put(material, cost);
                } else {
                    skipped.add(name);
                }
            }
        }
        for (Map.Entry<Material, Double> entry : farmCosts.entrySet()) {
            Material farmed = entry.getKey();
            // Disallowed farm inputs stay in farmCosts, so the emerald price and statistics rows
            // still use their costs, but they get no farm jobs.
            if (!plugin.itemRegistry().isAllowed(farmed)) continue;
            // Current item value of the input, the number a VALUE suggestion scales.
            double value = plugin.difficultyEngine().analyze(farmed).value();
            int stack = Math.max(1, farmed.getMaxStackSize());
            for (Material target : targets) {
                if (target == farmed) continue;
                // Values come from a one-unit calculation; ExpectedValueMath scales the input
                // value with the bet, charges the farm cost once per item, and tries bets from 1
                // up to six full stacks.
                ProbabilityResult result = probabilities.calculate(
                        farmed, 1, Map.of(), target, 1, Map.of());
                jobs.add(new Job(Group.FARM, name(farmed, lang), name(target, lang), farmed, target,
                        new ExpectedValueMath.Pair(0, result.inputValue(), result.outputValue(),
                                prizeValue(probabilities, target), entry.getValue(),
                                1, INPUT_SLOTS * stack, stack, 1, maxOutput),
                        SuggestKind.VALUE, value, probabilities.targetRarityMultiplier(target), 0, 0));
            }
        }

        // Villager-trade books used as inputs for this audit's targets.
        if (plugin.itemRegistry().isAllowed(Material.ENCHANTED_BOOK)) {
            // A configured emerald farm cost takes precedence over the engine's emerald value.
            double emeraldValue = farmCosts.containsKey(Material.EMERALD)
                    ? farmCosts.get(Material.EMERALD)
                    : plugin.difficultyEngine().analyze(Material.EMERALD).value();
            double bookValue = plugin.difficultyEngine().analyze(Material.BOOK).value();
            double base = config.getDouble("audit.villager-books.emeralds-base", 4.0);
            double perLevel = config.getDouble("audit.villager-books.emeralds-per-level", 8.0);
            double treasure = config.getDouble("audit.villager-books.treasure-multiplier", 2.0);
            double maxEmeralds = Math.max(1.0, config.getDouble("audit.villager-books.max-emeralds", 64.0));
            // Result for a bare enchanted book, read only for its input value: the part of an
            // upgraded book's input value that the enchantment does not add.
            ProbabilityResult emptyBook = probabilities.calculate(
                    Material.ENCHANTED_BOOK, 1, Map.of(), Material.STONE, 1, Map.of());
            for (String raw : config.getStringList("audit.villager-books.books")) {
                // Entries are enchantment keys with an optional :level suffix. For sharpness:3 the
                // level becomes 3 and the key sharpness; in minecraft:sharpness the text after the
                // last colon is not all digits, so the whole string stays the key with level 1. A
                // digit run too long for an int also falls back to level 1.
                String key = raw == null ? "" : raw.trim();
                int level = 1;
                int colon = key.lastIndexOf(':');
                if (colon > 0 && colon < key.length() - 1
                        && key.substring(colon + 1).chars().allMatch(Character::isDigit)) {
                    try {
                        level = Math.max(1, Integer.parseInt(key.substring(colon + 1)));
                    } catch (NumberFormatException ignored) {
                        level = 1;
                    }
                    key = key.substring(0, colon);
                }
                Enchantment enchantment = EnchantmentCompat.byKey(key);
                if (enchantment == null) {
                    skipped.add(raw);
                    continue;
                }
                // The level is capped at the enchantment's maximum, never below 1.
                level = Math.min(level, Math.max(1, enchantment.getMaxLevel()));
                // With the defaults, level 3 gives 4 + 8 * 3 = 28 emeralds, or 56 for a treasure
                // enchantment; the count before the treasure factor is at least 1, and the final
                // count never exceeds maxEmeralds (64 by default).
                double emeralds = Math.min(maxEmeralds,
                        Math.max(1.0, base + perLevel * level)
                                * (isTreasure(enchantment) ? treasure : 1.0));
                // The trade costs the emeralds plus the player's own empty book.
                double cost = emeralds * emeraldValue + bookValue;
                String enchantId = EnchantmentCompat.id(enchantment);
                String bookLabel = name(Material.ENCHANTED_BOOK, lang)
                        + " (" + enchantId + " " + level + ")";
                for (Material target : targets) {
                    ProbabilityResult upgraded = probabilities.calculate(
                            Material.ENCHANTED_BOOK, 1, Map.of(enchantId, level),
                            target, 1, Map.of());
                    // The empty-book part of the input value is fixed; only the rest is scaled.
                    double bareBookValue = Math.min(upgraded.inputValue(), Math.max(0.0, emptyBook.inputValue()));
                    // Book pairs bet one to six books, and their suggestion scales the configured
                    // enchantment multiplier rather than an item value.
                    jobs.add(new Job(Group.BOOK, bookLabel, name(target, lang),
                            Material.ENCHANTED_BOOK, target,
                            new ExpectedValueMath.Pair(bareBookValue, upgraded.inputValue() - bareBookValue,
                                    upgraded.outputValue(), prizeValue(probabilities, target), cost,
                                    1, INPUT_SLOTS, 1, 1, maxOutput),
                            SuggestKind.ENCHANT_MULTIPLIER, settings.enchantmentMultiplier(),
                            probabilities.targetRarityMultiplier(target), 0, 0));
                }
            }
        }

        // Real mode: upgrades that already ran, read from the statistics of this server.
        int topPairs = Math.max(0, Math.min(100, config.getInt("audit.top-pairs", 10)));
        // top-pairs is clamped to 0..100, and zero skips reading the statistics entirely.
        if (topPairs > 0) {
            // The snapshot's pairs entry is read defensively: anything that is not a map of maps
            // yields no rows.
            Object rawPairs = plugin.statsStore().snapshot().get("pairs");
            List<Map<?, ?>> pairs = new ArrayList<>();
            if (rawPairs instanceof Map<?, ?> map) {
                for (Object value : map.values()) if (value instanceof Map<?, ?> row) pairs.add(row);
            }
            // Most-attempted pairs come first; missing or unparsable attempt counts read as zero
            // and sort last.
            pairs.sort((a, b) -> Long.compare(longOf(b.get("attempts")), longOf(a.get("attempts"))));
            int picked = 0;
            for (Map<?, ?> row : pairs) {
                // Only rows that resolve to real materials count toward the limit; unresolvable
                // rows are passed over without using a slot.
                if (picked >= topPairs) break;
                Material inputMaterial = MaterialCompat.match(String.valueOf(row.get("input")));
                Material outputMaterial = MaterialCompat.match(String.valueOf(row.get("output")));
                if (inputMaterial == null || outputMaterial == null
                        || inputMaterial.isAir() || outputMaterial.isAir()) continue;
                // Recorded amounts are floored at 1 and become fixed: the Pair's bet range and
                // output range each hold that single value.
                int amount = (int) Math.max(1, longOf(row.get("input_amount")));
                int outAmount = (int) Math.max(1, longOf(row.get("output_amount")));
                Map<String, Integer> inputEnchants = enchantments(row.get("input_enchantments"));
                Map<String, Integer> resultEnchants = enchantments(row.get("output_enchantments"));
                // One-unit values; ExpectedValueMath applies the amount weights for the recorded
                // bet and output counts.
                ProbabilityResult result = probabilities.calculate(
                        inputMaterial, 1, inputEnchants, outputMaterial, 1, resultEnchants);
                // A farm-table cost only applies to plain (unenchanted) inputs.
                ProbabilityResult plain = probabilities.calculate(
                        outputMaterial, 1, resultEnchants, Material.STONE, 1, Map.of());
                // plain gives the prize value of the output with its recorded enchantments.
                // Without a farm cost the Pair gets -1, which makes ExpectedValueMath charge the
                // bet's own input value, and the row can only receive a rarity suggestion.
                Double farmCost = inputEnchants.isEmpty()
                        ? farmCosts.get(inputMaterial) : null;
                String input = amount + "x " + name(inputMaterial, lang) + enchantSuffix(inputEnchants);
                String target = outAmount + "x " + name(outputMaterial, lang) + enchantSuffix(resultEnchants);
                jobs.add(new Job(Group.STATS, input, target, inputMaterial, outputMaterial,
                        new ExpectedValueMath.Pair(0, result.inputValue(), result.outputValue(),
                                plain.inputValue(), farmCost == null ? -1 : farmCost, amount,
                                amount, Math.max(1, inputMaterial.getMaxStackSize()),
                                outAmount, outAmount),
                        farmCost == null ? SuggestKind.RARITY_ONLY : SuggestKind.VALUE,
                        plugin.difficultyEngine().analyze(inputMaterial).value(),
                        probabilities.targetRarityMultiplier(outputMaterial),
                        longOf(row.get("attempts")), longOf(row.get("successes"))));
                // Counts only rows that produced a job.
                picked++;
            }
        }
        return jobs;
    }

    /**
     * The STONE output is never read; only the input side is used, as the worth of one won prize.
     */
    private static double prizeValue(ProbabilityEngine probabilities, Material material) {
        // Input value of a single unit of the material.
        return probabilities.calculate(material, 1, Map.of(), Material.STONE, 1, Map.of()).inputValue();
    }

    /**
     * Any error or linkage failure from isTreasure counts as non-treasure, so the book is priced
     * without the treasure multiplier.
     */
    private static boolean isTreasure(Enchantment enchantment) {
        try { return enchantment.isTreasure(); } catch (RuntimeException | LinkageError ex) { return false; }
    }

    /**
     * Builds the message lines in send order: header, explanation, formula notice, one section per
     * group, skipped names, then a summary of failing pairs out of all pairs evaluated.
     */
    private static List<Line> evaluate(List<Job> jobs, ExpectedValueMath.Formula formula,
                                       double warn, double target, List<String> skipped) {
        List<Line> lines = new ArrayList<>();
        lines.add(new Line("audit.header", Map.of()));
        lines.add(new Line("audit.explain", Map.of("warn", ev(warn))));
        // Which formula notice appears depends only on blockBelowMin; the configured maximum
        // expected value is shown only when it is on.
        if (!formula.blockBelowMin()) {
            lines.add(new Line("audit.formula-unbounded", Map.of()));
        } else {
            lines.add(new Line("audit.formula", Map.of("ev", ev(target))));
        }

        // bad counts every playable pair above warn, including each failing target of a grouped
        // input; totalPairs also counts unplayable pairs.
        int bad = 0;
        int totalPairs = 0;
        for (Group group : Group.values()) {
            List<Job> section = new ArrayList<>();
            for (Job job : jobs) if (job.group() == group) section.add(job);

            // Statistics rows are listed one by one, and their section header is shown even when
            // empty; unplayable rows are counted but not shown.
            if (group == Group.STATS) {
                lines.add(new Line("audit.section-stats", Map.of()));
                if (section.isEmpty()) lines.add(new Line("audit.stats-empty", Map.of()));
                for (Job job : section) {
                    // worst returns the highest EV over the allowed bets and output amounts, the
                    // case most favourable to the player. EV is probability times prize value
                    // divided by cost, so above 1 the player expects to win more value than they
                    // spend.
                    ExpectedValueMath.Result worst = ExpectedValueMath.worst(job.pair(), formula, 1, 1);
                    totalPairs++;
                    if (!worst.playable()) continue;
                    boolean over = worst.ev() > warn;
                    if (over) bad++;
                    lines.add(new Line("audit.row-stats", Map.of(
                            "mark", over ? "&c!" : "&a-",
                            "input", job.input(), "target", job.target(),
                            "ev", ev(worst.ev()), "chance", percent(worst.probability()),
                            "attempts", Long.toString(job.attempts()), "wins", Long.toString(job.successes()))));
                    if (over) suggest(lines, job, formula, warn);
                }
                continue;
            }
            if (section.isEmpty()) continue;
            lines.add(new Line(group == Group.FARM ? "audit.section-farm" : "audit.section-books", Map.of()));
            // Group by input so multiple targets of one input collapse into a single line:
            // the input is the resource being farmed, spread across every target.
            Map<String, List<Job>> byInput = new LinkedHashMap<>();
            for (Job job : section) {
                byInput.computeIfAbsent(job.input(), key -> new ArrayList<>()).add(job);
            }
            // For each input, the row shown is the target with the highest EV, while failing
            // counts every target above warn.
            for (Map.Entry<String, List<Job>> entry : byInput.entrySet()) {
                Job worstJob = null;
                ExpectedValueMath.Result worstResult = null;
                int failing = 0;
                for (Job job : entry.getValue()) {
                    ExpectedValueMath.Result result = ExpectedValueMath.worst(job.pair(), formula, 1, 1);
                    totalPairs++;
                    if (!result.playable()) continue;
                    if (result.ev() > warn) { failing++; bad++; }
                    if (worstResult == null || result.ev() > worstResult.ev()) { worstResult = result; worstJob = job; }
                }
                // None of the input's targets was playable, for example because of a zero cost or
                // zero input value, so a row-none line replaces the row.
                if (worstJob == null) {
                    lines.add(new Line("audit.row-none", Map.of("input", entry.getKey())));
                    continue;
                }
                boolean over = worstResult.ev() > warn;
                lines.add(new Line("audit.row", Map.of(
                        "mark", over ? "&c!" : "&a-",
                        "input", worstJob.input(), "target", worstJob.target(),
                        "ev", ev(worstResult.ev()), "bet", Integer.toString(worstResult.bet()),
                        "amount", Integer.toString(worstResult.amount()),
                        "chance", percent(worstResult.probability()), "cost", number(worstResult.cost()))));
                if (over) {
                    // The row names one failing target, and the others are summarised as a count.
                    if (failing > 1) {
                        lines.add(new Line("audit.more-targets", Map.of("count", Integer.toString(failing - 1))));
                    }
                    suggestForInput(lines, entry.getValue(), formula, warn);
                }
            }
        }

        if (!skipped.isEmpty()) {
            lines.add(new Line("audit.skipped", Map.of("items", String.join(", ", skipped))));
        }
        lines.add(new Line(bad == 0 ? "audit.summary-ok" : "audit.summary-bad", Map.of(
                "bad", Integer.toString(bad), "pairs", Integer.toString(totalPairs), "warn", ev(warn))));
        return lines;
    }

    private static void suggestForInput(List<Line> lines, List<Job> inputJobs,
                                        ExpectedValueMath.Formula formula, double warn) {
        // Every target of one input shares the same input value, so the smallest scale
        // that fits all of the input's targets is the recommendation.
        Job first = inputJobs.get(0);
        // A target that stays above warn even with no scalable input makes minScale -1 and ends
        // the loop, giving the no-suggestion line. Example: scales 0.8 and 0.5 give 0.5, so a
        // current value of 40 becomes a suggested 20. A scale of exactly 0 also yields no
        // suggestion.
        double minScale = 1;
        for (Job job : inputJobs) {
            double scale = ExpectedValueMath.inputScaleFor(job.pair(), formula, warn);
            if (scale < 0) { minScale = -1; break; }
            minScale = Math.min(minScale, scale);
        }
        if (minScale > 0 && first.suggest() == SuggestKind.VALUE) {
            lines.add(new Line("audit.suggest-value", Map.of(
                    "material", first.inputMaterial().name(),
                    "value", number(first.currentValue() * minScale),
                    "current", number(first.currentValue()))));
        } else if (minScale > 0 && first.suggest() == SuggestKind.ENCHANT_MULTIPLIER) {
            lines.add(new Line("audit.suggest-enchant", Map.of(
                    "value", String.format(Locale.US, "%.2f", first.currentValue() * minScale),
                    "current", String.format(Locale.US, "%.2f", first.currentValue()))));
        } else {
            lines.add(new Line("audit.suggest-none", Map.of("material", first.input())));
        }
    }

    /**
     * A VALUE job first gets an input-value suggestion when a positive scale exists; every job
     * then gets a rarity suggestion if a multiplier of at most 1e6 brings EV down to warn. The
     * no-suggestion line is added only for non-VALUE jobs, so a VALUE job with neither suggestion
     * adds no line.
     */
    private static void suggest(List<Line> lines, Job job, ExpectedValueMath.Formula formula, double warn) {
        if (job.suggest() == SuggestKind.VALUE) {
            double scale = ExpectedValueMath.inputScaleFor(job.pair(), formula, warn);
            if (scale > 0) lines.add(new Line("audit.suggest-value", Map.of(
                    "material", job.inputMaterial().name(),
                    "value", number(job.currentValue() * scale),
                    "current", number(job.currentValue()))));
        }
        // The rarity suggestion is rounded up to two decimals so it still meets the target.
        double rarity = ExpectedValueMath.rarityScaleFor(job.pair(), formula, warn);
        // Example: current rarity 1.5 and scale 1.234 give 1.851, which is shown as 1.86.
        if (rarity > 0) {
            lines.add(new Line("audit.suggest-rarity", Map.of(
                    "material", job.targetMaterial().name(),
                    "value", String.format(Locale.US, "%.2f",
                            Math.ceil(job.currentRarity() * rarity * 100.0) / 100.0),
                    "current", String.format(Locale.US, "%.2f", job.currentRarity()))));
        } else if (job.suggest() != SuggestKind.VALUE) {
            lines.add(new Line("audit.suggest-none", Map.of("material", job.input())));
        }
    }

    private static String name(Material material, String language) {
        return ItemRegistry.displayName(material, language);
    }

    /**
     * Gives " (key level, ...)" in map order, or an empty string when there are no enchantments.
     */
    private static String enchantSuffix(Map<String, Integer> enchantments) {
        if (enchantments.isEmpty()) return "";
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : enchantments.entrySet()) {
            parts.add(entry.getKey() + " " + entry.getValue());
        }
        return " (" + String.join(", ", parts) + ")";
    }

    /**
     * Keeps entries with a non-null key and a positive level, capping levels at 255; anything that
     * is not a map gives an empty result.
     */
    private static Map<String, Integer> enchantments(Object raw) {
        Map<String, Integer> result = new LinkedHashMap<>();
        if (raw instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                long level = longOf(entry.getValue());
                if (entry.getKey() != null && level > 0) {
                    result.put(String.valueOf(entry.getKey()), (int) Math.min(255, level));
                }
            }
        }
        return result;
    }

    /**
     * Numbers are truncated to long; other values are parsed as trimmed whole-number text, and
     * null, decimal text or other junk give 0.
     */
    private static long longOf(Object raw) {
        if (raw instanceof Number number) return number.longValue();
        try { return raw == null ? 0 : Long.parseLong(String.valueOf(raw).trim()); }
        catch (NumberFormatException ex) { return 0; }
    }

    /**
     * Infinite values print as inf; all others get two decimals in US format.
     */
    private static String ev(double value) {
        return Double.isInfinite(value) ? "inf"
                : String.format(Locale.US, "%.2f", value);
    }

    /**
     * A probability of 0.0125 prints as 1.250.
     */
    private static String percent(double probability) {
        return String.format(Locale.US, "%.3f", probability * 100.0);
    }

    /**
     * Values of 100 and above lose their decimals: 1234.6 prints as 1235 and 12.3456 as 12.35.
     */
    private static String number(double value) {
        return value >= 100 ? String.format(Locale.US, "%.0f", value)
                : String.format(Locale.US, "%.2f", value);
    }
}
