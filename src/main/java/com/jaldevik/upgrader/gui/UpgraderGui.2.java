/*
 * Builds every screen of the upgrader's chest menus: the main bet screen, the profile, the
 * history, the season ranking, the cosmetic pickers and the paged target selector. Each render
 * method takes the session's inventory, returns at once if it is null, clears it and then repaints
 * every slot from session state and the plugin's stores, so each call is a full redraw rather than
 * a patch. The main screen and the selector both ask the probability engine for chances built from
 * the session's inputs, a target and an output amount. The shared UxState supplies per-player
 * settings such as the click step.
 */
package com.jaldevik.upgrader.gui;
import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.compat.MaterialCompat;
import com.jaldevik.upgrader.data.ItemData;
import com.jaldevik.upgrader.engine.DifficultyResult;
import com.jaldevik.upgrader.engine.ProbabilityResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class UpgraderGui implements Listener {
    /**
     * Two rows of three slots that show the bet; renderMain puts session input i into
     * INPUT_SLOTS[i], so any input past the sixth is not drawn.
     */
    private static final int[] INPUT_SLOTS = {19, 20, 21, 28, 29, 30};

    private final UpgraderPlugin plugin;
    /**
     * One instance serves every session of this GUI, so its data is looked up by player id rather
     * than stored per session.
     */
    private final UxState ux = new UxState();

    private record ParticleStyle(String id, String risk, int requiredWins, Particle primary, Particle secondary, Material icon) {}

    private record FireworkStyle(String id, String risk, int requiredWins, Material icon) {
        /**
         * Always returns 0 to 2. royal and galaxy ignore level and give 2. star and burst give at
         * least 1: level 0 gives 1, level 5 gives 2, level -3 gives 1. Other ids clamp level
         * itself: -1 gives 0, 1 gives 1, 3 gives 2.
         */
        private int power(int level) {
            return switch (id) {
                case "royal", "galaxy" -> 2;
                case "star", "burst" -> Math.max(1, Math.min(2, level + 1));
                default -> Math.max(0, Math.min(2, level));
            };
        }
    }

    private record SpecialTarget(ItemStack item, String type, String key, List<String> lore) {
        /**
         * Replaces nulls with an AIR item, empty strings and an empty list, so callers never
         * null-check the parts. It clones the item and copies the lore, so later changes to the
         * caller's stack or list do not reach the target; List.copyOf throws NullPointerException
         * if the lore holds a null entry.
         */
        private SpecialTarget(ItemStack item, String type, String key, List<String> lore) {
            this.item = item == null ? new ItemStack(Material.AIR) : item.clone();
            this.type = type == null ? "" : type;
            this.key = key == null ? "" : key;
            this.lore = lore == null ? List.of() : List.copyOf(lore);
        }
    }

    private void renderMain(UpgraderSession session) {
        Inventory inventory = session.inventory();
        if (inventory == null) {
            return;
        }
		// Clearing first means any slot this method does not set ends up empty instead of keeping
		// an item from the screen shown before.
		inventory.clear();
		fillBorder(inventory);
		fillMainDividers(inventory);
		inventory.setItem(4, named(Material.NETHER_STAR, t("gui.header-name"), List.of(t("gui.header-1"), t("gui.header-2"))));
		inventory.setItem(10, named(Material.HOPPER, t("gui.input-name"), List.of(t("gui.input-1"), t("gui.input-2"), t("gui.multi-input"))));

		List<ItemStack> inputs = session.inputs();
		for (int i = 0; i < INPUT_SLOTS.length; i++) {
			// Writing null empties the slot when there are fewer than six inputs, so a removed
			// input does not linger.
			inventory.setItem(INPUT_SLOTS[i], i < inputs.size() ? inputs.get(i) : null);
		}

		inventory.setItem(14, named(Material.COMPASS, t("gui.select-target"), List.of(plugin.messages().text("selector-help"))));
        Material target = session.target();
        if (target == null) {
            inventory.setItem(23, named(Material.GRAY_DYE, t("gui.no-target"), List.of(t("gui.no-target-lore"))));
        } else {
            inventory.setItem(23, itemIcon(session.targetItem(), List.of(t("gui.target-selected"))));
        }

		// The amount is clamped before it is read, so the number shown on the amount button is the
		// same one passed to the probability engine below.
		clampOutputAmount(session);
		int outputAmount = session.outputAmount();
		// target may be null here when nothing is selected, so maxOutputAmount is reached with
		// null on that path.
		int maxAmount = maxOutputAmount(target);
		// The step line is built once and reused on the minus, amount and plus buttons, so all
		// three show the same per-player step.
		String stepLine = t("ux.click-step", Map.of("step", Integer.toString(ux.step(session.playerId()))));
		inventory.setItem(16, named(Material.RED_DYE, t("gui.amount-minus"), List.of(stepLine, t("ux.right-click-ten"))));
		inventory.setItem(25, named(Material.CHEST_MINECART, t("gui.amount-name", Map.of("amount", Integer.toString(outputAmount))), List.of(
				t("gui.amount-prize", Map.of("amount", Integer.toString(outputAmount))),
				t("gui.amount-max", Map.of("amount", Integer.toString(maxAmount))),
				stepLine,
				t("ux.right-click-ten")
		)));
		inventory.setItem(34, named(Material.LIME_DYE, t("gui.amount-plus"), List.of(stepLine, t("ux.right-click-ten"))));
		renderUxAmountButtons(inventory, session);
        // Placeholder preview; it is replaced at slot 32 only when both an input and a target
        // exist.
        inventory.setItem(32, named(Material.PAPER, t("gui.preview-title"), List.of(t("gui.try-missing"))));

		inventory.setItem(49, playerHead(Bukkit.getPlayer(session.playerId()), t("gui.profile"), List.of(
				t("gui.profile-lore-1"),
				t("gui.profile-lore-2"),
				t("gui.luck-boosts", Map.of("amount", Integer.toString(plugin.playerSettingsStore().luckBoosts(session.playerId()))))
		)));

        // Default try button for an incomplete bet; the block below replaces it with the full
        // chance lore once inputs and target are both present.
        ItemStack tryButton = named(Material.LIME_DYE, t("gui.try-name"), List.of(t("gui.try-missing")));
        ChanceView chance = null;
        String betHash = null;
		if (session.hasInput() && target != null) {
			ItemStack targetPrototype = session.targetItem();
			// The chance is based on the clamped outputAmount, so the prize and chance shown match
			// what the amount button displays.
			chance = chanceView(session.playerId(), plugin.probabilityEngine().calculate(session.inputs(), targetPrototype, outputAmount));
            // betHash stays null whenever there is no complete bet, and renderUxMainExtras
            // receives it that way together with a null chance.
            betHash = betFingerprint(session, session.inputs(), chance);
            // A too-low chance changes only the display: it adds the minimum-percent warning and
            // turns the try button into a BARRIER.
            boolean tooLow = chance.tooLow();
            ProbabilityResult result = chance.effective();
			List<String> lore = new ArrayList<>();
			if (tooLow) {
				lore.add(t("gui.chance-too-low", Map.of("min", plugin.probabilityEngine().minimumPercent())));
				lore.add(t("gui.chance-too-low-hint"));
			}
			lore.add(t("gui.chance", Map.of("value", result.percent())));
			lore.add(t("gui.preview-risk", Map.of("risk", riskLabel(result.probability()))));
			lore.addAll(chanceBreakdownLines(chance));
			lore.add(t("gui.bet-multi", Map.of("summary", inputSummary(session.inputs()))));
			lore.add(t("gui.prize", Map.of("amount", Integer.toString(result.outputAmount()), "item", itemName(targetPrototype))));
			lore.add(t("gui.value-summary", Map.of("input", shortNumber(result.inputValue()), "output", shortNumber(result.outputValue()))));
			lore.add(t("gui.value-delta", Map.of("delta", valueDelta(result))));
			if (result.inputEnchantmentValue() > 0) {
				lore.add(t("gui.enchant-bonus", Map.of("value", shortNumber(result.inputEnchantmentValue()))));
			}
			// The durability line appears only when the factor is below 0.999; for example a
			// factor of 0.85 is passed to round as 85.0 so it reads as a percentage.
			if (result.inputDurabilityFactor() < 0.999D) {
				lore.add(t("gui.durability-factor", Map.of("value", round(result.inputDurabilityFactor() * 100.0D))));
			}
			lore.add(t("gui.preview-note"));
			tryButton = named(tooLow ? Material.BARRIER : Material.LIME_DYE, t("gui.try-name"), lore);
			inventory.setItem(32, named(riskIcon(result.probability()), t("gui.preview-title"), List.of(
					t("gui.chance", Map.of("value", result.percent())),
					t("gui.preview-risk", Map.of("risk", riskLabel(result.probability()))),
					t("gui.value-summary", Map.of("input", shortNumber(result.inputValue()), "output", shortNumber(result.outputValue()))),
					t("gui.preview-note")
			)));
		}

		inventory.setItem(39, tryButton);
        // The clock copies the try button's lore, so it always shows the same breakdown; if the
        // button has no meta or no lore it falls back to the missing-bet line.
        inventory.setItem(41, named(Material.CLOCK, t("gui.try-slots-name"), tryButton.getItemMeta() != null && tryButton.getItemMeta().hasLore() ? tryButton.getItemMeta().getLore() : List.of(t("gui.try-missing"))));
        // These two calls run after every other slot is set, so any slot they write replaces what
        // was placed there earlier.
        renderUxMainExtras(inventory, session, chance, betHash);
        renderRepeatButton(inventory, session);
    }

    private void fillMainDividers(Inventory inventory) {
        ItemStack divider = named(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        // Glass panes separate the input, target and action areas inside the border.
        for (Integer slot : List.of(13, 22, 31, 37, 38, 40, 42, 43)) {
            inventory.setItem(slot, divider);
        }
    }

    private void renderProfile(Player player, UpgraderSession session) {
        Inventory inventory = session.inventory();
        if (inventory == null) {
            return;
        }
        inventory.clear();
        fillBorder(inventory);
        UUID uuid = player.getUniqueId();
        long attempts = plugin.statsStore().playerAttempts(uuid);
        long wins = plugin.statsStore().playerTotalWins(uuid);
        long losses = plugin.statsStore().playerLosses(uuid);
        // Zero attempts gives 0 instead of dividing by zero; for example 3 wins in 12 attempts
        // gives 25.0.
        double winRate = attempts <= 0L ? 0.0D : (wins * 100.0D / attempts);
        int luckBoosts = plugin.playerSettingsStore().luckBoosts(uuid);

        inventory.setItem(4, playerHead(player, t("gui.profile"), List.of(t("gui.profile-owner", Map.of("player", player.getName())), t("gui.profile-click-main"))));
        inventory.setItem(20, named(Material.PAPER, t("gui.profile-stats"), List.of(
                t("gui.profile-attempts", Map.of("amount", Long.toString(attempts))),
                t("gui.profile-wins", Map.of("amount", Long.toString(wins))),
                t("gui.profile-losses", Map.of("amount", Long.toString(losses))),
                t("gui.profile-winrate", Map.of("value", round(winRate)))
        )));
        // The icon and the name both come from the player's currently selected style, so this
        // button always reflects the active choice.
        inventory.setItem(22, named(selectedParticleStyle(uuid).icon(), t("gui.user-particles"), List.of(
                t("gui.cosmetic-current", Map.of("name", cosmeticName("particle", selectedParticleStyle(uuid).id()))),
                t("gui.profile-open-cosmetics")
        )));
        inventory.setItem(24, named(selectedFireworkStyle(uuid).icon(), t("gui.user-fireworks"), List.of(
                t("gui.cosmetic-current", Map.of("name", cosmeticName("firework", selectedFireworkStyle(uuid).id()))),
                t("gui.profile-open-cosmetics")
        )));
        inventory.setItem(31, named(Material.EMERALD, t("gui.luck-boost"), luckBoostProfileLore(luckBoosts)));
        inventory.setItem(38, named(Material.WRITABLE_BOOK, t("gui.history"), List.of(t("gui.history-lore-1"), t("gui.history-lore-2"))));
        inventory.setItem(42, named(Material.GOLDEN_HELMET, t("gui.season"), List.of(t("gui.season-current", Map.of("season", plugin.statsStore().currentSeasonKey())), t("gui.season-lore"))));
        renderSkipAnimationToggle(inventory, player);
        inventory.setItem(49, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
    }

    private void renderHistory(Player player, UpgraderSession session) {
        Inventory inventory = session.inventory();
        if (inventory == null) {
            return;
        }
        inventory.clear();
        fillBorder(inventory);
        inventory.setItem(4, named(Material.WRITABLE_BOOK, t("gui.history-title"), List.of(t("gui.history-lore-1"))));
        // The 28 requested entries match the 28 slots below exactly: four rows of seven in columns
        // 1 to 7, leaving the border columns free.
        List<Map<String, String>> history = plugin.statsStore().recentHistory(player.getUniqueId(), 28);
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        for (int i = 0; i < history.size() && i < slots.length; i++) {
            Map<String, String> row = history.get(i);
            // A missing or unexpected success value counts as a loss; the comparison ignores case,
            // so "TRUE" also counts as a win.
            boolean success = "true".equalsIgnoreCase(row.getOrDefault("success", "false"));
            Material icon = MaterialCompat.match(row.getOrDefault("output", ""));
            // When the stored output does not resolve to a real, non-air item material, an emerald
            // or redstone stands in, depending on the result.
            if (icon == null || icon.isAir() || !icon.isItem()) {
                icon = success ? Material.EMERALD : Material.REDSTONE;
            }
            inventory.setItem(slots[i], named(icon, success ? t("gui.history-win") : t("gui.history-loss"), List.of(
                    t("gui.history-input", Map.of("input", row.getOrDefault("input", "?"))),
                    t("gui.history-output", Map.of("output", row.getOrDefault("output-summary", "?"))),
                    t("gui.chance", Map.of("value", row.getOrDefault("probability", "0.000"))),
                    t("gui.history-when", Map.of("time", row.getOrDefault("time", "")))
            )));
        }
        // The empty notice takes centre slot 22, which a non-empty history would fill with its
        // eleventh entry.
        if (history.isEmpty()) {
            inventory.setItem(22, named(Material.PAPER, t("gui.history-empty"), List.of(t("gui.history-empty-lore"))));
        }
        inventory.setItem(49, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
    }

    private void renderSeason(UpgraderSession session) {
        Inventory inventory = session.inventory();
        if (inventory == null) {
            return;
        }
        inventory.clear();
        fillBorder(inventory);
        // Any ranking mode other than exactly "score" uses the non-score lore for both the header
        // and the rows.
        boolean scoreMode = "score".equals(plugin.statsStore().rankingMode());
        inventory.setItem(4, named(Material.GOLDEN_HELMET, t("gui.season-title"), seasonHeaderLore(session, scoreMode)));
        // Up to 21 rows fill three rows of seven slots; rank numbers come from list position, so
        // the store's order decides who is shown first.
        List<Map<String, String>> ranking = plugin.statsStore().seasonRanking(21);
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        for (int i = 0; i < ranking.size() && i < slots.length; i++) {
            Map<String, String> row = ranking.get(i);
            inventory.setItem(slots[i], playerHead(row.getOrDefault("uuid", ""), row.getOrDefault("name", "?"), t("gui.season-rank", Map.of("rank", Integer.toString(i + 1), "player", row.getOrDefault("name", "?"))), seasonRowLore(row, scoreMode)));
        }
        if (ranking.isEmpty()) {
            inventory.setItem(22, named(Material.PAPER, t("gui.season-empty"), List.of(t("gui.season-empty-lore"))));
        }
        inventory.setItem(49, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
    }

    private void renderCosmetics(Player player, UpgraderSession session, GuiHolder.Type type) {
        Inventory inventory = session.inventory();
        if (inventory == null) {
            return;
        }
        inventory.clear();
        fillBorder(inventory);
        UUID uuid = player.getUniqueId();
        // Any type other than COSMETIC_PARTICLES shows the firework picker.
        boolean particles = type == GuiHolder.Type.COSMETIC_PARTICLES;
        inventory.setItem(4, named(particles ? Material.BLAZE_POWDER : Material.FIREWORK_ROCKET, particles ? t("gui.particles-title") : t("gui.fireworks-title"), List.of(t("gui.cosmetic-menu-help"))));

        // Only six style slots exist, so any style past the sixth in either array is not offered.
        int[] slots = {10, 11, 12, 13, 14, 15};
        if (particles) {
            for (int i = 0; i < PARTICLE_STYLES.length && i < slots.length; i++) {
                ParticleStyle style = PARTICLE_STYLES[i];
                // The selected id is passed along so each item can be drawn relative to the
                // player's current choice.
                inventory.setItem(slots[i], cosmeticItem(uuid, "particle", style.id(), style.icon(), style.risk(), style.requiredWins(), selectedParticleStyle(uuid).id()));
            }
            boolean enabled = plugin.playerSettingsStore().particlesEnabled(uuid);
            inventory.setItem(48, named(enabled ? Material.LIME_DYE : Material.GRAY_DYE, t("gui.user-particles"), List.of(
                    t("gui.user-particles-status", Map.of("status", enabled ? t("gui.admin-enabled") : t("gui.admin-disabled"))),
                    enabled ? t("gui.user-particles-disable") : t("gui.user-particles-enable")
            )));
        } else {
            for (int i = 0; i < FIREWORK_STYLES.length && i < slots.length; i++) {
                FireworkStyle style = FIREWORK_STYLES[i];
                inventory.setItem(slots[i], cosmeticItem(uuid, "firework", style.id(), style.icon(), style.risk(), style.requiredWins(), selectedFireworkStyle(uuid).id()));
            }
            boolean enabled = plugin.playerSettingsStore().fireworksEnabled(uuid);
            inventory.setItem(48, named(enabled ? Material.LIME_DYE : Material.GRAY_DYE, t("gui.user-fireworks"), List.of(
                    t("gui.user-fireworks-status", Map.of("status", enabled ? t("gui.admin-enabled") : t("gui.admin-disabled"))),
                    enabled ? t("gui.user-fireworks-disable") : t("gui.user-fireworks-enable")
            )));
        }
        inventory.setItem(49, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
    }

    private void renderSelector(UpgraderSession session) {
        Inventory inventory = session.inventory();
        if (inventory == null) {
            return;
        }
        inventory.clear();
        // Special categories use their own row type and renderer; that renderer clears the
        // inventory again, which does no harm.
        if (isSpecialCategory(session.category())) {
            renderSpecialSelector(session);
            return;
        }
        // The configured page size is kept between 9 and 45, so items fill at most slots 0 to 44
        // and the bottom row stays free for controls; for example 60 becomes 45 and 5 becomes 9.
        int maxSlots = Math.min(45, Math.max(9, plugin.getConfig().getInt("selector-page-size", 45)));
        List<SelectorCatalog.Row<ItemData>> rows = selectorRows(session);
        int size = rows.size();
        int page = session.page();
        // Last page index, zero-based: 100 rows at 45 per page gives ceil(2.22) - 1 = 2. With 0
        // rows the formula gives -1, which is raised to 0.
        int maxPage = Math.max(0, (int) Math.ceil((double) size / maxSlots) - 1);
        // When the list has shrunk, for example after a category change, the page is pulled back
        // and written to the session so later clicks use the same page.
        if (page > maxPage) {
            page = maxPage;
            session.page(page);
        }
        // Page 2 of 100 rows gives start 90 and end 100; clamping to size keeps subList in range
        // even for an empty list.
        int start = Math.min(size, page * maxSlots);
        int end = Math.min(size, start + maxSlots);
        List<SelectorCatalog.Row<ItemData>> pageRows = rows.subList(start, end);
        for (int i = 0; i < pageRows.size() && i < 45; i++) {
            Material material = pageRows.get(i).value().material();
            DifficultyResult difficulty = plugin.difficultyEngine().analyze(material);
            List<String> lore = new ArrayList<>();
            lore.add(t("gui.difficulty", Map.of("value", round(difficulty.difficultyScore()))));
            lore.add(t("gui.value", Map.of("value", round(difficulty.value()))));
            if (session.hasInput()) {
                // The session amount is first capped at this material's maximum and then raised to
                // the minimum the inputs need, so the minimum wins when the two conflict. For
                // example, amount 10, max 4 and min 6 gives 6.
                int outputAmount = Math.max(minOutputAmount(session.inputs(), material), Math.min(session.outputAmount(), maxOutputAmount(material)));
                // A fresh single-item stack of the material acts as the target prototype, so
                // catalog rows carry no meta into the calculation.
                ProbabilityResult rowChance = plugin.probabilityEngine().calculate(session.inputs(), new ItemStack(material), outputAmount);
                lore.addAll(selectorChanceLines(session.playerId(), rowChance));
                lore.add(t("selector.multiplier", Map.of("value", SelectorCatalog.formatMultiplier(SelectorCatalog.multiplierOf(rowChance)))));
            }
            lore.add(t("gui.choose"));
            inventory.setItem(i, itemIcon(material, lore));
        }
        // The empty flag lets the controls show that the filtered list has no rows.
        renderSelectorControls(inventory, session, page, maxPage, size == 0);
    }

    private void renderSpecialSelector(UpgraderSession session) {
        Inventory inventory = session.inventory();
        if (inventory == null) {
            return;
        }
        inventory.clear();
        int maxSlots = Math.min(45, Math.max(9, plugin.getConfig().getInt("selector-page-size", 45)));
        List<SelectorCatalog.Row<SpecialTarget>> rows = specialRows(session);
        int size = rows.size();
        int page = session.page();
        int maxPage = Math.max(0, (int) Math.ceil((double) size / maxSlots) - 1);
        if (page > maxPage) {
            page = maxPage;
            session.page(page);
        }
        int start = Math.min(size, page * maxSlots);
        int end = Math.min(size, start + maxSlots);
        // Loops over absolute row indices and places each at slot row - start, so every page
        // begins at slot 0.
        for (int row = start; row < end && row - start < 45; row++) {
            SpecialTarget target = rows.get(row).value();
            List<String> lore = new ArrayList<>(target.lore());
            if (session.hasInput()) {
                // The minimum uses the full special item, while the maximum uses only its material
                // type.
                int amount = Math.max(minOutputAmount(session.inputs(), target.item()), Math.min(session.outputAmount(), maxOutputAmount(target.item().getType())));
                ProbabilityResult rowChance = plugin.probabilityEngine().calculate(session.inputs(), target.item(), amount);
                lore.addAll(selectorChanceLines(session.playerId(), rowChance));
                lore.add(t("selector.multiplier", Map.of("value", SelectorCatalog.formatMultiplier(SelectorCatalog.multiplierOf(rowChance)))));
            }
            lore.add(t("gui.choose"));
            inventory.setItem(row - start, itemIcon(target.item(), lore));
        }
        renderSelectorControls(inventory, session, page, maxPage, size == 0);
    }

}
