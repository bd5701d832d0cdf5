/*
 * Animates an upgrade attempt whose outcome is already fixed in an AttemptResult, then settles
 * that outcome. scheduleRouletteFrame reschedules itself on the server scheduler with growing
 * delays. Each frame goes through renderAttempt to either a three-reel slot layout or a seven-pane
 * roulette strip, both driven by the result's pane track. After a final hold, finishAttempt
 * records stats, applies loss protection and fires the result event. It then hands items straight
 * to an online player still in the attempt's world group, or queues them as pending delivery. The
 * sessions map ties each player UUID to the running session, and lastAttemptAt keeps cooldown
 * timestamps that are pruned after a player quits.
 */
package com.jaldevik.upgrader.gui;
import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.event.UpgraderEvents;
import com.jaldevik.upgrader.luck.LuckSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class UpgraderGui implements Listener {
    /**
     * Seven roulette slots across the middle row. Strip index 3 is slot 22, the center under the
     * ▼/▲ markers, and roulettePane aligns that index with the track's marker position.
     */
    private static final int[] ROULETTE_STRIP = {19, 20, 21, 22, 23, 24, 25};
    /**
     * Up to five input icons. Slot 13 is skipped because the roulette's down marker sits there.
     */
    private static final int[] ROULETTE_INPUT_DISPLAY_SLOTS = {10, 11, 12, 14, 15};
    /**
     * Top, middle and bottom slots for each of the three reels. Row index 1 (slots 20, 22, 24) is
     * the line flanked by the > and < markers at 19 and 25, and only that row shows the outcome
     * icons.
     */
    private static final int[][] SLOT_REEL_SLOTS = {{11, 20, 29}, {13, 22, 31}, {15, 24, 33}};
    private final UpgraderPlugin plugin;
    /**
     * At most one session per player. finishAttempt checks identity against this map so a delayed
     * callback for a replaced session does nothing.
     */
    private final Map<UUID, UpgraderSession> sessions = new HashMap<>();
    /**
     * Epoch milliseconds of each player's last attempt, read against cooldown-seconds when they
     * quit.
     */
    private final Map<UUID, Long> lastAttemptAt = new HashMap<>();
    
    /**
     * Draws frame `step` and schedules frame `step + 1` after rouletteDelayTicks. When step
     * reaches totalSteps it draws the landed frame, plays the result sounds and, after a hold,
     * calls finishAttempt. If the player is offline, rendering and sounds are skipped but the
     * chain still runs, so finishAttempt is always reached.
     */
    private void scheduleRouletteFrame(UpgraderSession session, AttemptResult result, int step, int totalSteps, int startIndex) {
        if (step >= totalSteps) {
            Player player = Bukkit.getPlayer(result.playerId());
            if (player != null && player.isOnline()) {
                renderAttempt(session, result, 0, true);
                if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
                    player.playSound(player.getLocation(), result.success() ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, result.success() ? 1.1f : 0.65f);
                    playNearMissSound(player, result);
                }
            }
            // The hold is clamped to at least 40 ticks even if the config asks for less. The
            // default is 60.
            long holdTicks = Math.max(40L, plugin.getConfig().getLong("animation.result-hold-ticks", 60L));
            Bukkit.getScheduler().runTaskLater(plugin, () -> finishAttempt(session, result), holdTicks);
            return;
        }
        // Slots count down from totalSteps - 1 to 0, so the last spinning frame already uses shift
        // 0. Roulette walks backward from startIndex and wraps. For example, startIndex 5 on a
        // 35-pane track at step 7 gives floorMod(-2, 35) = 34.
        int markerIndex = result.mode() == ChallengeMode.SLOTS
                ? Math.max(0, totalSteps - 1 - step)
                : Math.floorMod(startIndex - step, result.rouletteTrack().length);
        Player player = Bukkit.getPlayer(result.playerId());
        if (player != null && player.isOnline()) {
            renderAttempt(session, result, markerIndex, false);
            if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
                // Tick pitch falls from 1.65 at the first frame to 0.90 at the last. For example,
                // halfway (progress 0.5) gives 1.275.
                float progress = totalSteps <= 1 ? 1.0f : (float) step / (float) (totalSteps - 1);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.42f, 1.65f - (progress * 0.75f));
            }
            if (particlesEnabledFor(player)) {
                player.getWorld().spawnParticle(Particle.ENCHANT, player.getLocation().add(0.0, 1.0, 0.0), 8, 0.4, 0.5, 0.4, 0.01);
            }
        }
        // The next delay grows quadratically with progress, so the spin slows toward the end.
        long delay = rouletteDelayTicks(step, totalSteps);
        Bukkit.getScheduler().runTaskLater(plugin, () -> scheduleRouletteFrame(session, result, step + 1, totalSteps, startIndex), delay);
    }

    private void renderAttempt(UpgraderSession session, AttemptResult result, int markerIndex, boolean finished) {
        if (result.mode() == ChallengeMode.SLOTS) {
            renderSlots(session, result, markerIndex, finished);
        } else {
            renderRoulette(session, result, markerIndex, finished);
        }
    }

    /**
     * Rebuilds the whole inventory on every frame: clear, border, header, pay-line markers, the
     * 3x3 reels, then the info row. Slot 40 shows the outcome once finished and a clock while
     * spinning.
     */
    private void renderSlots(UpgraderSession session, AttemptResult result, int markerIndex, boolean finished) {
        Inventory inventory = session.inventory();
        if (inventory == null) {
            return;
        }
        inventory.clear();
        fillBorder(inventory);
        inventory.setItem(4, named(Material.NETHER_STAR, t("gui.slots-header"), List.of(t("gui.slots-header-1"), t("gui.chance", Map.of("value", result.result().percent())))));
        inventory.setItem(19, named(Material.YELLOW_STAINED_GLASS_PANE, "&e>", List.of(t("gui.slots-line"))));
        inventory.setItem(25, named(Material.YELLOW_STAINED_GLASS_PANE, "&e<", List.of(t("gui.slots-line"))));

        Material[] track = result.rouletteTrack();
        // A finished frame always uses shift 0. A negative marker is clamped to 0 so it cannot
        // shift the reels backward.
        int reelShift = finished ? 0 : Math.max(0, markerIndex);
        // A spinning frame at shift 0 already shows the landing icons, so the final spin frame and
        // the result frame look the same.
        boolean showWinResult = finished || reelShift == 0;
        for (int reel = 0; reel < SLOT_REEL_SLOTS.length; reel++) {
            for (int row = 0; row < SLOT_REEL_SLOTS[reel].length; row++) {
                // row - 1 maps the top, middle and bottom rows to shift - 1, shift and shift + 1.
                // For example, at shift 0 on a 40-pane track the rows read indices 39, 0 and 1.
                // All reels share these indices and differ only through slotReelIcon's per-reel
                // offset.
                int trackIndex = Math.floorMod(reelShift + (row - 1), track.length);
                // The name reflects the track pane's color even when the icon itself is a
                // decorative item.
                String colorName = track[trackIndex] == Material.LIME_STAINED_GLASS_PANE ? t("gui.success-pane") : t("gui.fail-pane");
                List<String> lore = showWinResult ? List.of(t("gui.final-strip")) : List.of(t("gui.spinning"));
                inventory.setItem(SLOT_REEL_SLOTS[reel][row], slotReelIcon(result, reel, row, trackIndex, colorName, lore, showWinResult));
            }
        }

        inventory.setItem(37, named(Material.PAPER, t("gui.roulette-summary"), rouletteSummaryLore(result)));
        inventory.setItem(39, named(riskIcon(result.result().probability()), t("gui.risk"), List.of(
                t("gui.chance", Map.of("value", result.result().percent())),
                t("gui.preview-risk", Map.of("risk", riskLabel(result.result().probability()))),
                t("gui.risk-lore")
        )));
        inventory.setItem(41, named(Material.EMERALD, t("gui.reward"), List.of(
                t("gui.prize", Map.of("amount", Integer.toString(result.result().outputAmount()), "item", itemName(result.output()))),
                t("gui.reward-lore", Map.of("amount", Integer.toString(result.result().outputAmount())))
        )));
        inventory.setItem(43, itemIcon(result.output(), List.of(t("gui.target-amount", Map.of("amount", Integer.toString(result.result().outputAmount()))))));

        if (finished) {
            String colorText = result.success() ? t("gui.won") : t("gui.lost");
            List<String> lore = result.success()
                    ? List.of(t("gui.prize", Map.of("amount", Integer.toString(result.result().outputAmount()), "item", itemName(result.output()))), t("gui.chance", Map.of("value", result.result().percent())))
                    : List.of(t("gui.chance", Map.of("value", result.result().percent())), t("gui.next-time"));
            inventory.setItem(40, named(result.success() ? Material.LIME_CONCRETE : Material.RED_CONCRETE, colorText, lore));
        } else {
            inventory.setItem(40, named(Material.CLOCK, t("gui.spinning"), List.of(t("gui.wait"))));
        }
    }

    /**
     * The landed middle row shows the output stack on a win and a per-reel junk item on a loss.
     * Every other cell picks a decorative item by mixing track index, reel and row. For example,
     * trackIndex 3, reel 2, row 0 with 12 visuals gives (3 + 10 + 0) mod 12 = 1.
     */
    private ItemStack slotReelIcon(AttemptResult result, int reel, int row, int trackIndex, String colorName, List<String> lore, boolean finished) {
        if (finished && row == 1) {
            if (result.success()) {
                ItemStack output = outputDisplayItem(result);
                return markGuiItem(namedItem(output, "&a" + itemName(output), lore));
            }
            // On a loss, reel 0 shows coal, reel 1 flint and reel 2 rotten flesh.
            Material[] loseItems = {Material.COAL, Material.FLINT, Material.ROTTEN_FLESH};
            return named(loseItems[Math.floorMod(reel, loseItems.length)], colorName, lore);
        }
        List<ItemStack> visuals = slotVisualItems(result);
        ItemStack visual = visuals.get(Math.floorMod(trackIndex + (reel * 5) + row, visuals.size()));
        return markGuiItem(namedItem(visual, "&f" + itemName(visual), lore));
    }

    /**
     * Builds the decorative pool in this order: the output first, then non-air inputs, then eight
     * fixed materials. The pool always has at least nine entries, so the modulo in slotReelIcon
     * never divides by zero.
     */
    private List<ItemStack> slotVisualItems(AttemptResult result) {
        List<ItemStack> items = new ArrayList<>();
        items.add(outputDisplayItem(result));
        for (ItemStack input : result.inputs()) {
            if (input != null && !input.getType().isAir()) {
                ItemStack copy = input.clone();
                // Amount is kept between 1 and the stack limit so the copy is a displayable stack.
                copy.setAmount(Math.max(1, Math.min(copy.getMaxStackSize(), copy.getAmount())));
                items.add(copy);
            }
        }
        for (Material material : List.of(Material.DIAMOND, Material.EMERALD, Material.GOLD_INGOT, Material.IRON_INGOT,
                Material.LAPIS_LAZULI, Material.EXPERIENCE_BOTTLE, Material.ENDER_PEARL, Material.NETHERITE_SCRAP)) {
            items.add(new ItemStack(material));
        }
        return items;
    }

    private ItemStack outputDisplayItem(AttemptResult result) {
        // A null output falls back to an emerald. The amount is clamped to 1..max stack size, so a
        // large reward still renders as one stack.
        ItemStack output = result.output() == null ? new ItemStack(Material.EMERALD) : result.output().clone();
        output.setAmount(Math.max(1, Math.min(output.getMaxStackSize(), result.result().outputAmount())));
        return output;
    }

    /**
     * Delay runs from the min to the max configured ticks along progress squared. The max is never
     * below the min, and the min is never below 1. For example, min 1 and max 7 at progress 0.5
     * give 1 + 6 × 0.25 = 2.5, which rounds to 3. The last frame waits 7.
     */
    private long rouletteDelayTicks(int step, int totalSteps) {
        double progress = totalSteps <= 1 ? 1.0 : (double) step / (double) (totalSteps - 1);
        int minimum = Math.max(1, plugin.getConfig().getInt("animation.min-delay-ticks", 1));
        int maximum = Math.max(minimum, plugin.getConfig().getInt("animation.max-delay-ticks", 7));
        double eased = progress * progress;
        return Math.max(1L, Math.round(minimum + ((maximum - minimum) * eased)));
    }

    /**
     * Roulette counterpart of renderSlots. It redraws the strip around the marker, the inputs, the
     * target, risk, reward and summary icons, and the outcome once finished.
     */
    private void renderRoulette(UpgraderSession session, AttemptResult result, int markerIndex, boolean finished) {
        Inventory inventory = session.inventory();
        if (inventory == null) {
            return;
        }
        inventory.clear();
        fillBorder(inventory);
        inventory.setItem(4, named(Material.NETHER_STAR, t("gui.header-name"), List.of(
                t("gui.roulette-header-1"),
                t("gui.chance", Map.of("value", result.result().percent()))
        )));
        inventory.setItem(13, named(Material.YELLOW_STAINED_GLASS_PANE, "&e▼", List.of(t("gui.center-decides"))));
        inventory.setItem(31, named(Material.YELLOW_STAINED_GLASS_PANE, "&e▲", List.of(t("gui.center-decides"))));
        for (int i = 0; i < ROULETTE_STRIP.length; i++) {
            int slot = ROULETTE_STRIP[i];
            // The strip index is passed instead of the slot so offsets -3..3 can be centered on
            // slot 22.
            Material pane = roulettePane(result, i, markerIndex, finished);
            inventory.setItem(slot, named(pane,
                    pane == Material.LIME_STAINED_GLASS_PANE ? t("gui.success-pane") : t("gui.fail-pane"),
                    finished ? List.of(t("gui.final-strip")) : List.of(t("gui.spinning"))));
        }
        renderRouletteInputs(inventory, result);
        inventory.setItem(16, itemIcon(result.output(), List.of(t("gui.target-amount", Map.of("amount", Integer.toString(result.result().outputAmount()))))));
        inventory.setItem(28, named(riskIcon(result.result().probability()), t("gui.risk"), List.of(
                t("gui.chance", Map.of("value", result.result().percent())),
                t("gui.preview-risk", Map.of("risk", riskLabel(result.result().probability()))),
                t("gui.risk-lore")
        )));
        inventory.setItem(34, named(Material.EMERALD, t("gui.reward"), List.of(
                t("gui.prize", Map.of("amount", Integer.toString(result.result().outputAmount()), "item", itemName(result.output()))),
                t("gui.reward-lore", Map.of("amount", Integer.toString(result.result().outputAmount())))
        )));
        inventory.setItem(37, named(Material.PAPER, t("gui.roulette-summary"), rouletteSummaryLore(result)));

        if (finished) {
            Material pane = result.success() ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE;
            String colorText = result.success() ? t("gui.won") : t("gui.lost");
            List<String> lore = result.success()
                    ? List.of(t("gui.prize", Map.of("amount", Integer.toString(result.result().outputAmount()), "item", itemName(result.output()))), t("gui.chance", Map.of("value", result.result().percent())))
                    : List.of(t("gui.chance", Map.of("value", result.result().percent())), t("gui.next-time"));
            // The center pane is overwritten with the outcome color, so the landed strip always
            // shows the real result under the markers.
            inventory.setItem(22, named(pane, colorText, lore));
            inventory.setItem(40, named(result.success() ? Material.DIAMOND : Material.COAL, colorText, lore));
        } else {
            inventory.setItem(40, named(Material.CLOCK, t("gui.spinning"), List.of(t("gui.wait"))));
        }
    }

    /**
     * With no inputs, shows the single recorded input and its amount. Otherwise shows up to five,
     * and the last visible icon notes how many are hidden. For example, 8 inputs fill slots 10 to
     * 15 and slot 15 adds "3" more.
     */
    private void renderRouletteInputs(Inventory inventory, AttemptResult result) {
        List<ItemStack> inputs = result.inputs();
        if (inputs.isEmpty()) {
            inventory.setItem(10, itemIcon(result.result().input(), List.of(t("gui.input-consumed", Map.of("amount", Integer.toString(result.result().inputAmount()))))));
            return;
        }
        int visible = Math.min(inputs.size(), ROULETTE_INPUT_DISPLAY_SLOTS.length);
        for (int i = 0; i < visible; i++) {
            ItemStack input = inputs.get(i);
            List<String> lore = new ArrayList<>();
            lore.add(t("gui.input-consumed", Map.of("amount", Integer.toString(input.getAmount()))));
            if (i == visible - 1 && inputs.size() > visible) {
                lore.add(t("gui.input-more", Map.of("amount", Integer.toString(inputs.size() - visible))));
            }
            inventory.setItem(ROULETTE_INPUT_DISPLAY_SLOTS[i], itemIcon(input, lore));
        }
    }

    private List<String> rouletteSummaryLore(AttemptResult result) {
        List<String> lore = new ArrayList<>();
        lore.add(t("gui.roulette-bet", Map.of("summary", result.inputSummary())));
        lore.add(t("gui.prize", Map.of("amount", Integer.toString(result.result().outputAmount()), "item", itemName(result.output()))));
        lore.add(t("gui.chance", Map.of("value", result.result().percent())));
        lore.add(t("gui.preview-risk", Map.of("risk", riskLabel(result.result().probability()))));
        return lore;
    }

    private Material roulettePane(int stripIndex, int markerIndex, boolean success, boolean finished) {
        Material[] track = success ? SUCCESS_TRACK : FAIL_TRACK;
        int offset = stripIndex - 3;
        int trackIndex = finished
                ? Math.floorMod(offset, track.length)
                : Math.floorMod(markerIndex + offset, track.length);
        return track[trackIndex];
    }

    /**
     * Picks the pane for one strip position: offset -3..3 from the marker, wrapped over the track.
     * For example, marker 10 at strip index 0 reads index 7. A finished strip centers on index 0,
     * which randomRouletteTrack always sets to the outcome pane.
     */
    private Material roulettePane(AttemptResult result, int stripIndex, int markerIndex, boolean finished) {
        Material[] track = result.rouletteTrack();
        int offset = stripIndex - 3;
        int trackIndex = finished
                ? Math.floorMod(offset, track.length)
                : Math.floorMod(markerIndex + offset, track.length);
        return track[trackIndex];
    }

    /**
     * Builds a track of 31 to 45 panes with index 0 as the landing pane. The rest start about 48%
     * outcome-colored. Then 7 random positions are forced to the other color and 7 to the outcome
     * color; positions may repeat and later writes win. Index 0 is never picked because nextInt
     * starts at 1.
     */
    private Material[] randomRouletteTrack(boolean success) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Material[] track = new Material[random.nextInt(31, 46)];
        Material targetPane = success ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE;
        Material otherPane = success ? Material.RED_STAINED_GLASS_PANE : Material.LIME_STAINED_GLASS_PANE;
        track[0] = targetPane;
        for (int i = 1; i < track.length; i++) {
            track[i] = random.nextDouble() < 0.48 ? targetPane : otherPane;
        }
        for (int i = 0; i < 7; i++) {
            track[random.nextInt(1, track.length)] = otherPane;
        }
        for (int i = 0; i < 7; i++) {
            track[random.nextInt(1, track.length)] = targetPane;
        }
        // Runs last so the random passes above cannot disturb the panes around the landing.
        smoothLanding(track, targetPane, otherPane, random);
        return track;
    }

    /**
     * Fixes the panes around index 0 to shape the landing. Index 1 matches the outcome, indices 2
     * and 3 and the second pane behind are the other color, and the first and third behind are
     * random. With tracks of at least 31 panes these six indices never overlap.
     */
    private void smoothLanding(Material[] track, Material targetPane, Material wrongPane, ThreadLocalRandom random) {
        int size = track.length;
        track[0] = targetPane;
        // floorMod wraps the negative offsets to the end of the track. For example, size 35 gives
        // 34, 33 and 32.
        int behindOne = Math.floorMod(-1, size);
        int behindTwo = Math.floorMod(-2, size);
        int behindThree = Math.floorMod(-3, size);
        int aheadOne = 1 % size;
        int aheadTwo = 2 % size;
        int aheadThree = 3 % size;
        track[behindOne] = random.nextBoolean() ? targetPane : wrongPane;
        track[behindTwo] = wrongPane;
        track[behindThree] = random.nextBoolean() ? targetPane : wrongPane;
        track[aheadOne] = targetPane;
        track[aheadTwo] = wrongPane;
        track[aheadThree] = wrongPane;
    }

    /**
     * Settles an attempt exactly once. Stats are recorded and the event fires before delivery.
     * Items then go either straight to the player or to pending delivery, and the session is
     * always removed at the end.
     */
    private void finishAttempt(UpgraderSession session, AttemptResult result) {
        // Returns if the session was replaced or already finished, so a second scheduled call
        // cannot record or pay twice.
        if (sessions.get(result.playerId()) != session || !session.rolling()) {
            return;
        }
        session.attemptInputs(null);
        endInflight(session, result.playerId());
        Player player = Bukkit.getPlayer(result.playerId());
        String attemptGroup = plugin.worldPolicy().group(result.location());
        // True when the online player now stands in a different world group from where the attempt
        // began. Delivery is then queued under the attempt's group instead of being handed over.
        boolean crossedWorld = player != null && player.isOnline() && !attemptGroup.equals(plugin.worldPolicy().group(player.getLocation()));

        String riskKey = riskKey(result.result().probability());
        // Counts are read before and after record so the thresholds this attempt crosses can be
        // detected for cosmetics and luck boosts.
        long riskWinsBefore = plugin.statsStore().playerRiskWins(result.playerId(), riskKey);
        long winsBefore = plugin.statsStore().playerTotalWins(result.playerId());
        long lossesBefore = plugin.statsStore().playerLosses(result.playerId());
        LuckSettings luck = luck();
        double betValue = result.result().inputValue();
        boolean countsForCharges = luck.countsForCharges(betValue);
        plugin.statsStore().record(result.playerName(), result.playerId(), result.result(), result.success(), "plugin", result.inputSummary(), luck.countsForRanking(betValue));
        long riskWinsAfter = plugin.statsStore().playerRiskWins(result.playerId(), riskKey);
        long winsAfter = plugin.statsStore().playerTotalWins(result.playerId());
        long lossesAfter = plugin.statsStore().playerLosses(result.playerId());

        // A null return means no protection applies to this attempt.
        ProtectedLoss protectedLoss = lossProtection(result, luck);
        boolean protection = protectedLoss != null;
        if (protection) {
            // Protection resets the consecutive-loss streak it was based on.
            plugin.statsStore().resetConsecutiveLosses(result.playerId());
        }
        UpgraderEvents.fireResult(plugin, result.playerId(), result.playerName(), result.result(), result.success(), result.output(), result.inputs(), protection);

        // Direct path: the player is online and still in the same world group.
        if (player != null && player.isOnline() && !crossedWorld) {
            // The remainder is skipped when protection applies; the protected refund is returned
            // instead.
            if (result.remainder() != null && !protection) {
                returnInput(player, result.remainder());
            }
            if (result.success()) {
                giveReward(player, result.output(), result.result().outputAmount());
                plugin.messages().send(player, "success", Map.of(
                        "amount", Integer.toString(result.result().outputAmount()),
                        "item", itemName(result.output()),
                        "probability", result.result().percent()));
                if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
                    playWinSound(player, result.result().probability());
                }
                notifyCosmeticUnlocks(player, riskKey, riskWinsBefore, riskWinsAfter);
                awardEarnedLuckBoosts(player, winsBefore, winsAfter, lossesBefore, lossesAfter, countsForCharges);
                if (isRareWin(result.result())) {
                    if (luck.countsForRareWin(betValue)) {
                        announceRareWin(player, result);
                    }
                    launchRareWinEffects(player, result.result().probability());
                } else {
                    spawnCosmeticParticles(player, false, result.result().probability());
                    launchWinFirework(player);
                }
            } else if (protection) {
                returnInputs(player, protectedLoss.refund());
                if (protectedLoss.partial()) {
                    plugin.messages().send(player, "loss.protected-partial", Map.of(
                            "losses", Long.toString(protectedLoss.losses()),
                            "refund", shortNumber(protectedLoss.refundValue()),
                            "total", shortNumber(protectedLoss.totalValue())));
                } else {
                    plugin.messages().send(player, "loss-protected", Map.of("losses", Long.toString(protectedLoss.losses())));
                }
                awardEarnedLuckBoosts(player, winsBefore, winsAfter, lossesBefore, lossesAfter, countsForCharges);
                if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
                    player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.65f, 1.25f);
                }
            } else {
                plugin.messages().send(player, "fail", Map.of("probability", result.result().percent()));
                awardEarnedLuckBoosts(player, winsBefore, winsAfter, lossesBefore, lossesAfter, countsForCharges);
                if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
                    player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.45f, 1.8f);
                }
            }
            // Saves after items are handed over, then ends the session before returnToTable may
            // reopen the table.
            plugin.itemDelivery().savePlayerData(player);
            session.rolling(false);
            sessions.remove(result.playerId());
            if (returnToTable(player, session, result)) {
                return;
            }
            if (viewingUpgraderGui(player)) {
                player.closeInventory();
            }
            return;
        }

        // Queued path for offline or cross-world players. It gathers the remainder (unless
        // protected), the refund and the reward stacks under the attempt's world group.
        List<ItemStack> delivery = new ArrayList<>();
        if (result.remainder() != null && !protection) {
            delivery.add(result.remainder());
        }
        if (protection) delivery.addAll(protectedLoss.refund());
        if (result.success()) delivery.addAll(rewardStacks(result.output(), result.result().outputAmount()));
        plugin.itemDelivery().toPending(result.playerId(), delivery, attemptGroup);

        // player cannot be null here, since crossedWorld requires an online player.
        if (crossedWorld) {
            if (result.success()) {
                plugin.messages().send(player, "success", Map.of(
                        "amount", Integer.toString(result.result().outputAmount()),
                        "item", itemName(result.output()),
                        "probability", result.result().percent()));
            } else if (!protection) {
                plugin.messages().send(player, "fail", Map.of("probability", result.result().percent()));
            }
            // Counts the queued items so the player learns how much waits in the other world.
            int inputAmount = totalInputAmount(delivery);
            if (inputAmount > 0) {
                plugin.messages().send(player, "rules.attempt-elsewhere", Map.of("amount", Integer.toString(inputAmount)));
            }
            if (viewingUpgraderGui(player)) {
                session.rolling(false);
                sessions.remove(result.playerId());
                player.closeInventory();
            }
        }
        // Luck boosts are granted by UUID so they still apply while the player is offline.
        grantEarnedLuckBoosts(result.playerId(), winsBefore, winsAfter, lossesBefore, lossesAfter, countsForCharges);
        // Runs on every queued path, including when the cross-world branch already removed the
        // session; repeating the removal changes nothing.
        session.rolling(false);
        sessions.remove(result.playerId());
    }
    /**
     * Releases the in-flight marker and its stored boost once. Clearing the id first makes a
     * repeat call return early.
     */
    private void endInflight(UpgraderSession session, UUID playerId) {
        String inflightId = session.inflightId();
        if (inflightId == null) return;
        session.inflightId(null);
        plugin.inflight().end(inflightId);
        plugin.playerSettingsStore().clearInflightBoost(playerId, inflightId);
    }

    @EventHandler
    public void onQuitCooldown(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        Long last = lastAttemptAt.get(id);
        if (last == null) {
            return;
        }
        // A negative config value counts as no cooldown. For example, a 3-second cooldown with the
        // last attempt 1200 ms ago leaves 1800 ms, which schedules the prune after 1800 / 50 + 1 =
        // 37 ticks.
        long cooldownMillis = Math.max(0, plugin.getConfig().getInt("cooldown-seconds", 3)) * 1000L;
        long remaining = (last + cooldownMillis) - System.currentTimeMillis();
        if (remaining <= 0) {
            lastAttemptAt.remove(id);
            return;
        }
        // Prune the entry once the cooldown has fully elapsed so disconnect
        // timestamps cannot accumulate in memory. The `last` comparison keeps a
        // rejoined player's fresh timestamp from being dropped by this stale
        // delayed task.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (Bukkit.getPlayer(id) == null && last.equals(lastAttemptAt.get(id))) {
                lastAttemptAt.remove(id);
            }
        }, remaining / 50L + 1L);
    }

    /**
     * Outcome of loss protection: the items to refund, the loss count reported to the player, and
     * the refund value against the full bet value.
     */
    private record ProtectedLoss(List<ItemStack> refund, long losses, double refundValue, double totalValue) {
        boolean partial() {
            // The tiny margin keeps floating-point noise from marking a full refund as partial.
            // For example, a refund of 50 against a total of 100 is partial.
            return refundValue + 0.000001 < totalValue;
        }
    }

    /**
     * SLOTS selects the reel layout and a countdown marker. Any other mode uses the roulette
     * strip.
     */
    private enum ChallengeMode {
        ROULETTE,
        SLOTS
    }
}
