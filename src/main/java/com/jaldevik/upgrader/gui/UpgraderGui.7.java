/*
 * Settles the outcome of an upgrade attempt. It tracks loss streaks and refunds inputs under loss
 * protection, plays win sounds, and shows particles and fireworks in the player's chosen cosmetic
 * style. It also ties cosmetic unlocks to per-risk win counts and sells or awards luck boost
 * charges. State is read fresh on every call from the plugin's player settings store (loss streak,
 * selected styles, luck boosts) and stats store (risk wins). lossProtection changes the stored
 * streak, so it must run exactly once per finished attempt. Style lookups fall back to the first
 * style, so the effect methods always get a usable style.
 */
package com.jaldevik.upgrader.gui;
import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.compat.CosmeticFireworkListener;
import com.jaldevik.upgrader.engine.ProbabilityResult;
import com.jaldevik.upgrader.luck.LuckSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;

public final class UpgraderGui implements Listener {
    /**
     * Single source for config, stores, messages, the probability engine and the scheduler owner
     * used below.
     */
    private final UpgraderPlugin plugin;

    /**
     * Result of a triggered loss protection: the refund stacks, the streak length that triggered
     * it, the value actually refunded and the full value of the lost attempt.
     */
    private record ProtectedLoss(List<ItemStack> refund, long losses, double refundValue, double totalValue) {
        /**
         * The epsilon keeps floating-point drift from marking a full refund as partial: a refund
         * of 9.9999995 against a total of 10.0 counts as full.
         */
        boolean partial() {
            return refundValue + 0.000001 < totalValue;
        }
    }

    /**
     * A style unlocks once the player has requiredWins wins at the given risk. secondary may be
     * null, and spawnCosmeticParticles checks for that before using it.
     */
    private record ParticleStyle(String id, String risk, int requiredWins, Particle primary, Particle secondary, Material icon) {}
    private record FireworkStyle(String id, String risk, int requiredWins, Material icon) {
        /**
         * Clamps the configured power per style. For "star" or "burst", configured 0 gives 1, and
         * 1 or more gives 2. "royal" and "galaxy" always use 2. Other ids are clamped to 0..2, so
         * -1 gives 0 and 5 gives 2.
         */
        private int power(int configuredPower) {
            return switch (id) {
                case "star", "burst" -> Math.max(1, Math.min(2, configuredPower + 1));
                case "royal", "galaxy" -> 2;
                default -> Math.max(0, Math.min(2, configuredPower));
            };
        }
    }

    /**
     * Returns null when protection is off, there is no player id, the attempt succeeded or the
     * loss is too small to count. Otherwise the streak grows by one. Once it reaches
     * lossProtectionAfter, the refund budget is the value of the earlier losses times the ratio,
     * not counting this loss. Example: after 3 and ratio 0.5, with 2 stored losses worth 40 and a
     * current loss of 30, the streak reaches 3 and the budget is 20. Since 30 exceeds 20, the
     * refund is partial.
     */
    private ProtectedLoss lossProtection(AttemptResult attempt, LuckSettings luck) {
        if (!luck.lossProtectionEnabled() || attempt.playerId() == null) {
            return null;
        }
        UUID playerId = attempt.playerId();
        if (attempt.success()) {
            // A success clears both the streak count and its accumulated value.
            plugin.playerSettingsStore().lossStreak(playerId, 0L, 0.0D);
            return null;
        }

        // Negative input values are treated as zero so they cannot shrink the accumulated streak
        // value.
        double lossValue = Math.max(0.0D, attempt.result().inputValue());
        if (!luck.countsForLossProtection(lossValue)) {
            return null;
        }

        long storedLosses = plugin.playerSettingsStore().lossStreakCount(playerId);
        double ignoredValue = plugin.playerSettingsStore().lossStreakValue(playerId);
        long nextLosses = storedLosses + 1L;
        if (nextLosses >= luck.lossProtectionAfter()) {
            double maxRefund = ignoredValue * luck.lossProtectionMaxRefundRatio();
            // A one-element array serves as an out parameter, so refundUpTo can report how much
            // value it actually gave back.
            double[] refundValue = new double[1];
            List<ItemStack> refund = refundUpTo(attempt, lossValue, maxRefund, refundValue);
            // An empty refund (zero budget, or no single unit fits it) does not reset anything and
            // falls through, so this loss still extends the streak.
            if (!refund.isEmpty()) {
                plugin.playerSettingsStore().lossStreak(playerId, 0L, 0.0D);
                return new ProtectedLoss(refund, nextLosses, refundValue[0], lossValue);
            }
        }

        // This loss's value is added to the stored total, so the budget for the next qualifying
        // loss grows with it.
        plugin.playerSettingsStore().lossStreak(playerId, nextLosses, ignoredValue + lossValue);
        return null;
    }

    /**
     * Gives back either every input, when the whole loss fits the budget, or a greedy partial
     * refund of whole units. The value returned is added into refundedValue[0]. A null input list,
     * an empty input list or a budget of zero or less yields an empty list and leaves the out
     * value untouched.
     */
    private List<ItemStack> refundUpTo(AttemptResult attempt, double totalLossValue, double maxRefundValue, double[] refundedValue) {
        List<ItemStack> inputs = attempt.inputs() == null ? List.of() : attempt.inputs();
        List<ItemStack> refund = new ArrayList<>();
        if (maxRefundValue <= 0.0D || inputs.isEmpty()) {
            return refund;
        }
        // The full-refund case clones every non-air stack and reports exactly totalLossValue,
        // without valuing stacks one by one.
        if (totalLossValue <= maxRefundValue + 0.000001) {
            for (ItemStack input : inputs) {
                if (input != null && !input.getType().isAir()) {
                    refund.add(input.clone());
                }
            }
            refundedValue[0] = totalLossValue;
            return refund;
        }

        // Partial refund: give back the most valuable units first until the budget is spent.
        Material output = attempt.result().output();
        List<ItemStack> stacks = new ArrayList<>();
        List<Double> unitValues = new ArrayList<>();
        double sourceValue = 0.0D;
        for (ItemStack input : inputs) {
            if (input == null || input.getType().isAir() || input.getAmount() <= 0) {
                continue;
            }
            // Each stack is valued alone through the probability engine against the same output
            // with output amount 1. That value is then split evenly across the units in the stack.
            double value = Math.max(0.0D, plugin.probabilityEngine().calculate(List.of(input.clone()), output, 1).inputValue());
            stacks.add(input);
            unitValues.add(value / input.getAmount());
            sourceValue += value;
        }
        // Stacks valued one by one may not add up to the combined loss value, so unit values are
        // rescaled to match it. Example: stacks worth 30 and 10 alone against a loss of 20 give a
        // scale of 0.5. A zero sum makes every unit worth zero, so nothing is refunded.
        double valueScale = sourceValue > 0.0D ? totalLossValue / sourceValue : 0.0D;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < stacks.size(); i++) {
            order.add(i);
        }
        // Stack indices are sorted by descending unit value. List.sort is stable, so stacks with
        // equal unit values keep their input order.
        order.sort((left, right) -> Double.compare(unitValues.get(right), unitValues.get(left)));

        double remaining = maxRefundValue;
        for (int index : order) {
            double unitValue = unitValues.get(index) * valueScale;
            ItemStack input = stacks.get(index);
            // Takes as many whole units as the remaining budget covers, capped at the stack size.
            // Example: remaining 20, unit value 6, stack of 5 gives floor(20.000001/6) = 3 units
            // worth 18, leaving 2. A later stack with unit value 1.5 then yields 1 unit.
            int amount = unitValue <= 0.0D
                    ? 0
                    : (int) Math.min(input.getAmount(), Math.floor((remaining + 0.000001) / unitValue));
            if (amount <= 0) {
                continue;
            }
            // Cloning keeps the attempt's own input stacks unchanged while the refund gets its own
            // amount.
            ItemStack clone = input.clone();
            clone.setAmount(amount);
            refund.add(clone);
            remaining -= amount * unitValue;
            refundedValue[0] += amount * unitValue;
        }
        return refund;
    }

    /**
     * Plain win firework. It is skipped whenever fireworksEnabledFor returns false for this
     * player.
     */
    private void launchWinFirework(Player player) {
        if (!fireworksEnabledFor(player)) {
            return;
        }
        launchCosmeticFirework(player, false);
    }

    /**
     * riskKey of the final chance picks one of four sound sets. Any key other than "low", "medium"
     * or "high" gets the default three-sound set.
     */
    private void playWinSound(Player player, double finalChance) {
        switch (riskKey(finalChance)) {
            case "low" -> {
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.75f, 1.35f);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.35f, 1.65f);
            }
            case "medium" -> {
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.85f, 1.15f);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.55f, 1.25f);
            }
            case "high" -> {
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.85f, 1.05f);
                player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, 0.75f, 1.2f);
            }
            default -> {
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.9f);
                player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.45f, 1.7f);
                player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, 1.0f, 0.8f);
            }
        }
    }

    /**
     * Spawns the rocket 0.2 blocks above the player's feet and marks it through
     * CosmeticFireworkListener. A rare win ignores the style's power and uses
     * rare-win.firework-power clamped to 1..3 (default 2). A normal win uses the style's power
     * mapping of fireworks.power (default 1). Effects are cleared first so only the style's
     * effects remain. The edited meta only takes effect once it is written back with
     * setFireworkMeta.
     */
    private void launchCosmeticFirework(Player player, boolean rare) {
        Location location = player.getLocation().add(0, 0.2, 0);
        Firework firework = player.getWorld().spawn(location, Firework.class);
        CosmeticFireworkListener.mark(firework);
        FireworkMeta meta = firework.getFireworkMeta();
        meta.clearEffects();
        UUID playerId = player.getUniqueId();
        FireworkStyle style = selectedFireworkStyle(playerId);
        int configuredPower = rare
                ? Math.max(1, Math.min(3, plugin.getConfig().getInt("rare-win.firework-power", 2)))
                : style.power(plugin.getConfig().getInt("fireworks.power", 1));
        meta.setPower(configuredPower);
        applyFireworkStyle(meta, style.id(), rare);
        firework.setFireworkMeta(meta);
    }

    /**
     * Rare wins get rare particles and a rare firework. Each of the two checks the player's own
     * toggle for that effect.
     */
    private void launchRareWinEffects(Player player, double chance) {
        spawnCosmeticParticles(player, true, chance);
        launchRareWinFirework(player);
    }

    private void launchRareWinFirework(Player player) {
        if (!fireworksEnabledFor(player)) {
            return;
        }
        launchCosmeticFirework(player, true);
    }

    /**
     * Runs a repeating particle task around the player. The interval depends on whether the final
     * chance exceeds particles.high-chance-threshold (default 0.30). The pulse count is
     * ceil(seconds × 20 / period), counting 20 ticks per second. Example: 20 seconds at period 5
     * gives 80 pulses, and at period 2 gives 200.
     */
    private void spawnCosmeticParticles(Player player, boolean rare, double finalChance) {
        if (!particlesEnabledFor(player)) {
            return;
        }
        int seconds = Math.max(1, plugin.getConfig().getInt("particles.win-duration-seconds", 20));
        boolean highChance = finalChance > plugin.getConfig().getDouble("particles.high-chance-threshold", 0.30D);
        long period = highChance
                ? Math.max(1L, plugin.getConfig().getLong("particles.win-interval-ticks", 5L))
                : Math.max(1L, plugin.getConfig().getLong("particles.low-chance-interval-ticks", 2L));
        int maxPulses = Math.max(1, (int) Math.ceil((seconds * 20.0D) / period));
        UUID playerId = player.getUniqueId();
        ParticleStyle style = selectedParticleStyle(playerId);
        // The pulse counter is a one-element array because the task lambda can only capture
        // effectively final variables.
        int[] pulses = new int[1];

        // The first pulse fires immediately (delay 0), and later ones follow every period ticks.
        // The style is resolved once here, so changing style mid-effect does not affect a running
        // task.
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            Player online = Bukkit.getPlayer(playerId);
            // The player is looked up by UUID on every pulse, so the task cancels itself when the
            // player leaves as well as after maxPulses.
            if (online == null || !online.isOnline() || pulses[0] >= maxPulses) {
                task.cancel();
                return;
            }
            Location base = online.getLocation().add(0, 1.1, 0);
            // Primary burst size is 18 for rare wins, 10 for high-chance wins and 14 for
            // low-chance wins.
            int primary = rare ? 18 : highChance ? 10 : 14;
            online.getWorld().spawnParticle(style.primary(), base, primary, 0.65, 0.80, 0.65, rare ? 0.035D : 0.025D);
            if (style.secondary() != null) {
                online.getWorld().spawnParticle(style.secondary(), base, rare ? 10 : highChance ? 5 : 8, 0.45, 0.65, 0.45, 0.020D);
            }
            // Rare and low-chance wins also get an END_ROD layer.
            if (rare || !highChance) {
                online.getWorld().spawnParticle(Particle.END_ROD, base, 7, 0.55, 0.75, 0.55, 0.015D);
            }
            pulses[0]++;
        }, 0L, period);
    }

    /**
     * Adds the effects for a style id. An unknown id takes the default branch. The rare flag turns
     * on flicker for some effects and, in the default branch, adds a second star effect.
     */
    private void applyFireworkStyle(FireworkMeta meta, String styleId, boolean rare) {
        switch (styleId) {
            case "lime" -> meta.addEffect(FireworkEffect.builder()
                    .with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(Color.LIME, Color.GREEN, Color.YELLOW)
                    .withFade(Color.WHITE, Color.AQUA)
                    .trail(true).flicker(rare)
                    .build());
            case "star" -> {
                meta.addEffect(FireworkEffect.builder()
                        .with(FireworkEffect.Type.STAR)
                        .withColor(Color.AQUA, Color.FUCHSIA, Color.WHITE)
                        .withFade(Color.YELLOW)
                        .trail(true).flicker(true)
                        .build());
                meta.addEffect(FireworkEffect.builder()
                        .with(FireworkEffect.Type.BALL)
                        .withColor(Color.TEAL, Color.LIME)
                        .withFade(Color.SILVER)
                        .trail(true)
                        .build());
            }
            case "burst" -> {
                meta.addEffect(FireworkEffect.builder()
                        .with(FireworkEffect.Type.BURST)
                        .withColor(Color.ORANGE, Color.YELLOW, Color.RED)
                        .withFade(Color.WHITE)
                        .trail(true).flicker(true)
                        .build());
                meta.addEffect(FireworkEffect.builder()
                        .with(FireworkEffect.Type.BALL_LARGE)
                        .withColor(Color.AQUA, Color.LIME)
                        .withFade(Color.FUCHSIA)
                        .trail(true)
                        .build());
            }
            case "royal" -> {
                meta.addEffect(FireworkEffect.builder()
                        .with(FireworkEffect.Type.STAR)
                        .withColor(Color.PURPLE, Color.FUCHSIA, Color.AQUA)
                        .withFade(Color.WHITE, Color.YELLOW)
                        .trail(true).flicker(true)
                        .build());
                meta.addEffect(FireworkEffect.builder()
                        .with(FireworkEffect.Type.BURST)
                        .withColor(Color.TEAL, Color.SILVER)
                        .withFade(Color.LIME)
                        .trail(true).flicker(rare)
                        .build());
            }
            case "galaxy" -> {
                meta.addEffect(FireworkEffect.builder()
                        .with(FireworkEffect.Type.STAR)
                        .withColor(Color.PURPLE, Color.AQUA, Color.FUCHSIA)
                        .withFade(Color.WHITE)
                        .trail(true).flicker(true)
                        .build());
                meta.addEffect(FireworkEffect.builder()
                        .with(FireworkEffect.Type.BURST)
                        .withColor(Color.ORANGE, Color.YELLOW, Color.LIME)
                        .withFade(Color.SILVER)
                        .trail(true).flicker(true)
                        .build());
                meta.addEffect(FireworkEffect.builder()
                        .with(FireworkEffect.Type.BALL_LARGE)
                        .withColor(Color.TEAL, Color.WHITE)
                        .withFade(Color.FUCHSIA)
                        .trail(true)
                        .build());
            }
            default -> {
                meta.addEffect(FireworkEffect.builder()
                        .with(FireworkEffect.Type.BALL_LARGE)
                        .withColor(Color.AQUA, Color.LIME, Color.FUCHSIA)
                        .withFade(Color.WHITE, Color.YELLOW)
                        .trail(true).flicker(rare)
                        .build());
                if (rare) {
                    meta.addEffect(FireworkEffect.builder()
                            .with(FireworkEffect.Type.STAR)
                            .withColor(Color.TEAL, Color.PURPLE)
                            .withFade(Color.SILVER)
                            .trail(true)
                            .build());
                }
            }
        }
    }

    /**
     * Reports progress toward the first style, in array order, whose risk win count is still below
     * its requirement. Kind "particle" checks particle styles, and any other kind checks firework
     * styles. When every style is unlocked, it returns the all-unlocked text.
     */
    private String nextLockedCosmeticProgress(UUID playerId, String kind) {
        if (kind.equals("particle")) {
            for (ParticleStyle style : PARTICLE_STYLES) {
                long wins = plugin.statsStore().playerRiskWins(playerId, style.risk());
                if (wins < style.requiredWins()) {
                    return t(
                            "gui.cosmetic-next-unlock",
                            Map.of(
                                    "name", cosmeticName(kind, style.id()),
                                    "wins", Long.toString(wins),
                                    "required", Integer.toString(style.requiredWins()),
                                    "risk", riskName(style.risk())
                            )
                    );
                }
            }
        } else {
            for (FireworkStyle style : FIREWORK_STYLES) {
                long wins = plugin.statsStore().playerRiskWins(playerId, style.risk());
                if (wins < style.requiredWins()) {
                    return t(
                            "gui.cosmetic-next-unlock",
                            Map.of(
                                    "name", cosmeticName(kind, style.id()),
                                    "wins", Long.toString(wins),
                                    "required", Integer.toString(style.requiredWins()),
                                    "risk", riskName(style.risk())
                            )
                    );
                }
            }
        }
        return t("gui.cosmetic-all-unlocked");
    }

    /**
     * Sends one unlock message for each style of this risk whose requirement falls in (oldWins,
     * newWins]. Several styles crossed in one jump each get a message. Example: oldWins 4 and
     * newWins 5 unlock a style requiring 5. Styles requiring 0 are skipped because they were never
     * locked.
     */
    private void notifyCosmeticUnlocks(Player player, String risk, long oldWins, long newWins) {
        if (newWins <= oldWins) {
            return;
        }
        for (ParticleStyle style : PARTICLE_STYLES) {
            if (style.requiredWins() > 0 && style.risk().equals(risk) && oldWins < style.requiredWins() && newWins >= style.requiredWins()) {
                plugin.messages().send(player, "cosmetic-unlocked", Map.of("type", t("cosmetic-type-particle"), "name", cosmeticName("particle", style.id())));
            }
        }
        for (FireworkStyle style : FIREWORK_STYLES) {
            if (style.requiredWins() > 0 && style.risk().equals(risk) && oldWins < style.requiredWins() && newWins >= style.requiredWins()) {
                plugin.messages().send(player, "cosmetic-unlocked", Map.of("type", t("cosmetic-type-firework"), "name", cosmeticName("firework", style.id())));
            }
        }
    }

    /**
     * The stored choice is matched case-insensitively and must still be unlocked. Otherwise the
     * first style is used, without rewriting the stored value.
     */
    private ParticleStyle selectedParticleStyle(UUID playerId) {
        String selected = plugin.playerSettingsStore().particleStyle(playerId);
        for (ParticleStyle style : PARTICLE_STYLES) {
            if (style.id().equalsIgnoreCase(selected) && cosmeticUnlocked(playerId, style.risk(), style.requiredWins())) {
                return style;
            }
        }
        return PARTICLE_STYLES[0];
    }

    private FireworkStyle selectedFireworkStyle(UUID playerId) {
        String selected = plugin.playerSettingsStore().fireworkStyle(playerId);
        for (FireworkStyle style : FIREWORK_STYLES) {
            if (style.id().equalsIgnoreCase(selected) && cosmeticUnlocked(playerId, style.risk(), style.requiredWins())) {
                return style;
            }
        }
        return FIREWORK_STYLES[0];
    }

    /**
     * Cycles forward from the current style to the next unlocked one, wrapping around. Offsets run
     * up to the array length, so the current style is the last candidate. Example: with 4 styles
     * and current index 2, indices 3, 0, 1 and 2 are checked in that order.
     */
    private ParticleStyle nextUnlockedParticleStyle(UUID playerId) {
        ParticleStyle current = selectedParticleStyle(playerId);
        int currentIndex = 0;
        for (int i = 0; i < PARTICLE_STYLES.length; i++) {
            // An exact id match is enough here because current always comes from the same array.
            if (PARTICLE_STYLES[i].id().equals(current.id())) {
                currentIndex = i;
                break;
            }
        }
        for (int offset = 1; offset <= PARTICLE_STYLES.length; offset++) {
            ParticleStyle candidate = PARTICLE_STYLES[(currentIndex + offset) % PARTICLE_STYLES.length];
            if (cosmeticUnlocked(playerId, candidate.risk(), candidate.requiredWins())) {
                return candidate;
            }
        }
        return PARTICLE_STYLES[0];
    }

    /**
     * Firework counterpart of the particle cycling above, with the same wrap-around order and
     * fallback.
     */
    private FireworkStyle nextUnlockedFireworkStyle(UUID playerId) {
        FireworkStyle current = selectedFireworkStyle(playerId);
        int currentIndex = 0;
        for (int i = 0; i < FIREWORK_STYLES.length; i++) {
            if (FIREWORK_STYLES[i].id().equals(current.id())) {
                currentIndex = i;
                break;
            }
        }
        for (int offset = 1; offset <= FIREWORK_STYLES.length; offset++) {
            FireworkStyle candidate = FIREWORK_STYLES[(currentIndex + offset) % FIREWORK_STYLES.length];
            if (cosmeticUnlocked(playerId, candidate.risk(), candidate.requiredWins())) {
                return candidate;
            }
        }
        return FIREWORK_STYLES[0];
    }

    /**
     * A requirement of zero or less counts as unlocked without querying the stats store.
     */
    private boolean cosmeticUnlocked(UUID playerId, String risk, int requiredWins) {
        return requiredWins <= 0 || plugin.statsStore().playerRiskWins(playerId, risk) >= requiredWins;
    }

    /**
     * Locked entries show gray dye and the current win count toward the requirement. Unlocked
     * entries show their icon with either the selected or the click-to-select line. The selection
     * is compared to the id case-sensitively.
     */
    private ItemStack cosmeticItem(UUID playerId, String kind, String id, Material icon, String risk, int requiredWins, String selectedId) {
        boolean unlocked = cosmeticUnlocked(playerId, risk, requiredWins);
        List<String> lore = new ArrayList<>();
        if (unlocked) {
            lore.add(id.equals(selectedId) ? t("gui.cosmetic-selected") : t("gui.cosmetic-click-select"));
        } else {
            lore.add(t("gui.cosmetic-locked", Map.of(
                    "wins", Long.toString(plugin.statsStore().playerRiskWins(playerId, risk)),
                    "required", Integer.toString(requiredWins),
                    "risk", riskName(risk)
            )));
        }
        return named(unlocked ? icon : Material.GRAY_DYE, cosmeticName(kind, id), lore);
    }

    /**
     * Copies every field of the base result and replaces only the probability with luck.boost,
     * capped by maxProbability(). The explanation list is copied before a line is appended, so the
     * base result's list is not modified.
     */
    private ProbabilityResult boostedResult(ProbabilityResult base) {
        LuckSettings luck = luck();
        double boosted = luck.boost(base.probability(), maxProbability());
        List<String> explanation = new ArrayList<>(base.explanation());
        explanation.add("boost suerte aplicado = " + round(boosted * 100.0D) + "%");
        return new ProbabilityResult(
                base.input(),
                base.output(),
                base.inputAmount(),
                base.outputAmount(),
                base.effectiveInputAmount(),
                base.inputDurabilityFactor(),
                base.targetRarityMultiplier(),
                base.inputEnchantmentValue(),
                base.outputEnchantmentValue(),
                base.inputEnchantments(),
                base.outputEnchantments(),
                base.inputDifficulty(),
                base.outputDifficulty(),
                base.inputValue(),
                base.outputValue(),
                boosted,
                explanation
        );
    }

    /**
     * Checks run in order: luck enabled, buying enabled, room under the charge cap, then payment.
     * Because the cap is checked before removeItems, a player who is already full is never
     * charged. A disabled feature gets "luck.disabled", and a disabled purchase gets
     * "luck.buy-disabled".
     */
    private void buyLuckBoost(Player player) {
        LuckSettings luck = luck();
        if (!luck.enabled() || !luck.buyEnabled()) {
            plugin.messages().send(player, luck.enabled() ? "luck.buy-disabled" : "luck.disabled");
            return;
        }
        int available = plugin.playerSettingsStore().luckBoosts(player.getUniqueId());
        if (luck.roomFor(available) <= 0) {
            plugin.messages().send(player, "luck.cap-full", Map.of("max", Integer.toString(luck.maxCharges())));
            return;
        }
        if (!removeItems(player, luck.buyMaterial(), luck.buyAmount())) {
            plugin.messages().send(player, "luck-boost-no-money", Map.of(
                    "cost", Integer.toString(luck.buyAmount()),
                    "item", itemName(luck.buyMaterial())
            ));
            return;
        }
        // Adds one charge, then re-reads the stored total for the message instead of assuming
        // available + 1.
        plugin.playerSettingsStore().addLuckBoosts(player.getUniqueId(), 1);
        int totalAfter = plugin.playerSettingsStore().luckBoosts(player.getUniqueId());
        plugin.messages().send(player, "luck-boost-bought", Map.of("amount", Integer.toString(totalAfter)));
    }

    /**
     * Uses two passes. The first counts similar stacks and stops early once enough are found, so
     * nothing is removed unless the full amount is present. The second takes from slots in order.
     * Example: needing 10 from slots holding 6 and 8 empties the first slot and leaves 4 in the
     * second.
     */
    private boolean removeItems(Player player, Material material, int amount) {
        ItemStack wanted = new ItemStack(material);
        int available = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || !item.isSimilar(wanted)) {
                continue;
            }
            available += item.getAmount();
            if (available >= amount) {
                break;
            }
        }
        if (available < amount) {
            return false;
        }

        int remaining = amount;
        // Changes are made on the contents array and written back with setContents, including
        // slots set to null.
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack item = contents[i];
            if (item == null || !item.isSimilar(wanted)) {
                continue;
            }
            int removed = Math.min(item.getAmount(), remaining);
            item.setAmount(item.getAmount() - removed);
            remaining -= removed;
            if (item.getAmount() <= 0) {
                contents[i] = null;
            }
        }
        player.getInventory().setContents(contents);
        return true;
    }

    /**
     * Does nothing for a null player. It messages only when at least one charge was gained and
     * reads the total after granting.
     */
    private void awardEarnedLuckBoosts(Player player, long wins, long winsDelta, long losses, long lossesDelta, boolean countProgress) {
        if (player == null) {
            return;
        }
        int gained = grantEarnedLuckBoosts(player.getUniqueId(), wins, winsDelta, losses, lossesDelta, countProgress);
        if (gained <= 0) {
            return;
        }
        plugin.messages().send(player, "luck-boost-earned", Map.of(
                "amount", Integer.toString(gained),
                "total", Integer.toString(plugin.playerSettingsStore().luckBoosts(player.getUniqueId()))
        ));
    }

    /**
     * Passes the win and loss counts and their deltas, together with the per-charge rates and the
     * charge cap, to the settings store. It returns the number of charges that call reports as
     * gained.
     */
    private int grantEarnedLuckBoosts(UUID playerId, long wins, long winsDelta, long losses, long lossesDelta, boolean countProgress) {
        if (playerId == null) {
            return 0;
        }
        // When progress is not counted, only the baseline is stored so later attempts start from it.
        if (!countProgress) {
            plugin.playerSettingsStore().seedLuckProgress(playerId, wins, losses);
            return 0;
        }
        LuckSettings luck = luck();
        return plugin.playerSettingsStore().recordLuckProgress(
                playerId,
                wins,
                winsDelta,
                losses,
                lossesDelta,
                luck.winsPerCharge(),
                luck.lossesPerCharge(),
                luck.maxCharges()
        );
    }

    /**
     * Built on every call rather than cached, so each caller gets LuckSettings.of's current
     * result.
     */
    private LuckSettings luck() {
        return LuckSettings.of(plugin);
    }

}
