/*
 * Builds and edits the contents of the upgrader inventories, and tracks per-player interface state
 * between clicks. Items in the six input slots are counted and summarised, and compared with the
 * chosen target to set the allowed output amount. Rewards are split into stacks and handed to the
 * plugin's item delivery. Admin helpers edit the allowed and blocked item lists and other config
 * values, then reload the rules that depend on them. Chance helpers wrap a base ProbabilityResult
 * with its luck-boosted version for lore, and hash the whole bet into a fingerprint that UxState
 * uses to keep a confirmation armed only while the bet is unchanged.
 */
package com.jaldevik.upgrader.gui;
import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.engine.ProbabilityResult;
import com.jaldevik.upgrader.luck.LuckSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/**
 * onQuitUx is the only event handler here; the other methods are private helpers that share the
 * plugin reference and the two per-player stores below.
 */
public final class UpgraderGui implements Listener {
    /**
     * A 3-wide, 2-tall block in a 9-column chest grid: slot 19 is row 2, column 1 (2*9+1), and 30
     * is row 3, column 3.
     */
    private static final int[] INPUT_SLOTS = {
            19, 20, 21,
            28, 29, 30
    };

    private final UpgraderPlugin plugin;
    /**
     * Per-player UX state keyed by UUID: the amount step, the last seen fingerprint and any armed
     * confirmation; onQuitUx clears it.
     */
    private final UxState ux = new UxState();
    /**
     * Also per-player and cleared on quit, so nothing is kept for players who have left.
     */
    private final SelectorCatalog selectorCatalog = new SelectorCatalog();

    /**
     * Skips null and air, so delivery is never asked to give an empty stack.
     */
    private void returnInput(Player player, ItemStack input) {
        if (input != null && !input.getType().isAir()) {
            plugin.itemDelivery().give(player, List.of(input));
        }
    }

    /**
     * Unlike returnInput, this filters nothing: only a null list is skipped, and its entries go to
     * delivery as they are.
     */
    private void returnInputs(Player player, List<ItemStack> inputs) {
        if (inputs == null) {
            return;
        }
        plugin.itemDelivery().give(player, inputs);
    }

    /**
     * Null and air entries are skipped and negative amounts count as 0. For example, 32 stone and
     * 16 dirt give 48, and a null list gives 0.
     */
    private int totalInputAmount(List<ItemStack> inputs) {
        int total = 0;
        if (inputs == null) {
            return total;
        }
        for (ItemStack input : inputs) {
            if (input == null || input.getType().isAir()) {
                continue;
            }
            total += Math.max(0, input.getAmount());
        }
        return total;
    }

    /**
     * Matches on material only, ignoring meta. For inputs of 10 diamond, 5 diamond and 3 gold with
     * target DIAMOND, the result is 15.
     */
    private int sameTargetAmount(List<ItemStack> inputs, Material target) {
        if (inputs == null || target == null) {
            return 0;
        }
        int total = 0;
        for (ItemStack input : inputs) {
            if (input == null || input.getType() != target) {
                continue;
            }
            total += Math.max(0, input.getAmount());
        }
        return total;
    }

    /**
     * The meta-aware count: an input counts only if isSameRewardTarget accepts it. The inputs list
     * must not be null; the caller minOutputAmount(List, ItemStack) checks this first.
     */
    private int sameTargetAmount(List<ItemStack> inputs, ItemStack target) {
        if (target == null || target.getType().isAir()) {
            return 0;
        }
        int total = 0;
        for (ItemStack input : inputs) {
            if (!isSameRewardTarget(input, target)) continue;
            total += Math.max(0, input.getAmount());
        }
        return total;
    }

    /**
     * Material must match first. A target book with stored enchantments needs an input book whose
     * whole enchantment map, levels included, is equal. A target potion with a base type needs the
     * same base type. Any other target is matched by material alone.
     */
    private boolean isSameRewardTarget(ItemStack input, ItemStack target) {
        if (input == null || input.getType().isAir() || target == null || target.getType().isAir()) return false;
        if (input.getType() != target.getType()) return false;
        var targetMeta = target.getItemMeta();
        var inputMeta = input.getItemMeta();
        if (targetMeta instanceof EnchantmentStorageMeta targetBook && !targetBook.getStoredEnchants().isEmpty()) {
            if (!(inputMeta instanceof EnchantmentStorageMeta inputBook)) return false;
            return inputBook.getStoredEnchants().equals(targetBook.getStoredEnchants());
        }
        if (targetMeta instanceof PotionMeta targetPotion && targetPotion.hasBasePotionType()) {
            if (!(inputMeta instanceof PotionMeta inputPotion) || !inputPotion.hasBasePotionType()) return false;
            return inputPotion.getBasePotionType() == targetPotion.getBasePotionType();
        }
        return input.getType() == target.getType();
    }

    /**
     * Groups amounts by material in first-seen order, so the summary is stable for the same slot
     * layout. With four materials A, B, C and D it returns "1x A + 2x B + 3x C + +1". A list
     * holding only air returns an empty string, not "-".
     */
    private String inputSummary(List<ItemStack> inputs) {
        if (inputs == null || inputs.isEmpty()) {
            return "-";
        }
        Map<Material, Integer> amounts = new LinkedHashMap<>();
        for (ItemStack input : inputs) {
            if (input == null || input.getType().isAir()) {
                continue;
            }
            amounts.merge(input.getType(), input.getAmount(), Integer::sum);
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Material, Integer> entry : amounts.entrySet()) {
            parts.add(entry.getValue() + "x " + itemName(entry.getKey()));
            // Stops after the third part only when more than three materials exist; with exactly
            // three, all are listed and no "+N" is added.
            if (parts.size() >= 3 && amounts.size() > 3) {
                parts.add("+" + (amounts.size() - 3));
                break;
            }
        }
        return String.join(" + ", parts);
    }

    /**
     * The whole amount is split into stacks first, so delivery gets every stack in one call.
     */
    private void giveReward(Player player, ItemStack output, int amount) {
        plugin.itemDelivery().give(player, rewardStacks(output, amount));
    }

    /**
     * Splits the amount into clones no larger than the material's max stack size. For example, 100
     * of a 64-stack item gives 64 + 36, and 40 ender pearls (max 16) give 16, 16 and 8.
     */
    private List<ItemStack> rewardStacks(ItemStack output, int amount) {
        List<ItemStack> rewards = new ArrayList<>();
        if (output == null || output.getType().isAir()) {
            return rewards;
        }
        Material type = output.getType();
        if (type == null || type.isAir()) {
            return rewards;
        }
        // Negative amounts become 0, so the loop does not run and the list stays empty.
        int remaining = Math.max(0, amount);
        // A floor of 1 keeps next positive, so remaining always shrinks and the loop ends.
        int stackSize = Math.max(1, type.getMaxStackSize());
        while (remaining > 0) {
            int next = Math.min(stackSize, remaining);
            ItemStack clone = output.clone();
            clone.setAmount(next);
            rewards.add(clone);
            remaining -= next;
        }
        return rewards;
    }

    /**
     * Always returns a single item, or AIR for no output. Special random targets build a new book
     * or potion, so the book level or potion type is rolled again on each call.
     */
    private ItemStack finalOutputItem(UpgraderSession session, ItemStack output) {
        if (output == null || output.getType().isAir()) {
            return new ItemStack(Material.AIR);
        }
        String specialType = session.specialTargetType();
        String specialKey = session.specialTargetKey();
        if ("book_random".equals(specialType)) {
            Enchantment enchantment = enchantmentByKey(specialKey);
            // An unknown enchantment key falls through to the plain clone at the end, as does a
            // malformed potion key.
            if (enchantment != null) {
                return bookTarget(enchantment, randomBookLevel(enchantment), false);
            }
        }
        if ("potion_random".equals(specialType)) {
            // A limit of 2 splits only at the first colon, so the potion part keeps any later
            // colons for randomPotionType.
            String[] parts = specialKey.split(":", 2);
            if (parts.length == 2) {
                Material material = Material.matchMaterial(parts[0]);
                PotionType potionType = randomPotionType(parts[1]);
                if (material != null && potionType != null) {
                    return potionTarget(material, potionType, false);
                }
            }
        }
        ItemStack result = output.clone();
        result.setAmount(1);
        return result;
    }

    /**
     * Overshoots are clamped, not rejected. With an amount of 60, a max of 64 and a delta of +10,
     * the sum 70 becomes 64.
     */
    private void changeOutputAmount(UpgraderSession session, int delta) {
        session.outputAmount(session.outputAmount() + delta);
        clampOutputAmount(session);
    }

    private Material handMaterial(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Returns null for an empty hand and for types that are not items, so callers can treat
        // both as "no material".
        return hand != null && !hand.getType().isAir() && hand.getType().isItem() ? hand.getType() : null;
    }

    /**
     * Case-insensitive, so the config entries "stone" and "STONE" count as the same material.
     */
    private boolean containsMaterial(List<String> values, String material) {
        for (String value : values) {
            if (value.equalsIgnoreCase(material)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the given list and returns that same list, as editStringList callbacks need. It
     * skips the add when any case-insensitive match exists, so repeated allows never create
     * duplicates.
     */
    private List<String> withMaterial(List<String> values, String material) {
        if (!containsMaterial(values, material)) {
            values.add(material);
        }
        return values;
    }

    private List<String> withoutMaterial(List<String> values, String material) {
        // Removes every case-insensitive match, not just the first.
        values.removeIf(value -> value.equalsIgnoreCase(material));
        return values;
    }

    /**
     * Max is applied first, then min. With 10 of the target in the inputs, min is 11, so an amount
     * of 5 becomes 11.
     */
    private void clampOutputAmount(UpgraderSession session) {
        int max = maxOutputAmount(session.target());
        int min = minOutputAmount(session);
        session.outputAmount(Math.max(min, Math.min(max, session.outputAmount())));
    }

    private int maxOutputAmount(Material target) {
        // Config values are clamped to 1..64: 100 becomes 64 and 0 becomes 1.
        return Math.max(1, Math.min(64, plugin.getConfig().getInt("max-output-amount", 64)));
    }

    private int minOutputAmount(UpgraderSession session) {
        return minOutputAmount(session.inputs(), session.targetItem());
    }

    /**
     * When the input is already the target material, the output must exceed the input. 5 diamonds
     * give a min of 6, 1 gives 2, and 64 with a max of 64 gives 64. Any other material gives 1.
     */
    private int minOutputAmount(ItemStack input, Material target) {
        if (input == null || input.getType().isAir() || target == null || input.getType() != target) {
            return 1;
        }
        int max = maxOutputAmount(target);
        int inputAmount = input.getAmount();
        if (inputAmount >= max) return max;
        return Math.max(2, Math.min(max, inputAmount + 1));
    }

    /**
     * Sums stacks by material across all inputs. Stacks of 20 and 30 iron give 50, so the min is
     * 51.
     */
    private int minOutputAmount(List<ItemStack> inputs, Material target) {
        if (inputs == null || inputs.isEmpty() || target == null) return 1;
        int inputAmount = sameTargetAmount(inputs, target);
        if (inputAmount <= 0) return 1;
        int max = maxOutputAmount(target);
        if (inputAmount >= max) return max;
        return Math.max(2, Math.min(max, inputAmount + 1));
    }

    /**
     * Meta-aware version: an enchanted book with different stored enchantments does not raise the
     * min, because sameTargetAmount skips it.
     */
    private int minOutputAmount(List<ItemStack> inputs, ItemStack target) {
        if (target == null || target.getType().isAir()) return 1;
        if (inputs == null || inputs.isEmpty()) return 1;
        int inputAmount = sameTargetAmount(inputs, target);
        if (inputAmount <= 0) return 1;
        int max = maxOutputAmount(target.getType());
        if (inputAmount >= max) return max;
        return Math.max(2, Math.min(max, inputAmount + 1));
    }

    private boolean isAmountButton(int slot) {
        // The three slots make up column 7 of rows 1 to 3.
        return slot == 16 || slot == 25 || slot == 34;
    }

    private boolean isInputSlot(int slot) {
        for (int inputSlot : INPUT_SLOTS) {
            if (inputSlot == slot) {
                return true;
            }
        }
        return false;
    }

    private int amountStep(ClickType click) {
        // Right and shift-right step 10, control-drop steps 16, and every other click, left
        // included, steps 1.
        return switch (click) {
            case RIGHT, SHIFT_RIGHT -> 10;
            case CONTROL_DROP -> 16;
            default -> 1;
        };
    }

    private boolean isRareWin(ProbabilityResult result) {
        double threshold = plugin.getConfig().getDouble("rare-win.threshold", 0.003D);
        // Zero probability never counts as a rare win. A negative threshold is raised to 0, so it
        // also disables rare wins. The default threshold is 0.003.
        return result != null && result.probability() > 0D && result.probability() <= Math.max(0D, threshold);
    }

    private void announceRareWin(Player player, AttemptResult result) {
        // Broadcasting is on unless rare-win.broadcast is set to false; the message goes to the
        // whole server, not just the winner.
        if (!plugin.getConfig().getBoolean("rare-win.broadcast", true)) return;
        Bukkit.broadcastMessage(t("rare-win-broadcast", Map.of(
                "player", player.getName(),
                "amount", Integer.toString(result.result().outputAmount()),
                "item", itemName(result.output()),
                "probability", result.result().percent()
        )));
    }

    private boolean particlesEnabledFor(Player player) {
        // Needs both the global flag and the player's own setting. A null player gives false
        // before the settings store is read.
        return plugin.getConfig().getBoolean("particles.enabled", true)
                && player != null
                && plugin.playerSettingsStore().particlesEnabled(player.getUniqueId());
    }

    private boolean fireworksEnabledFor(Player player) {
        return plugin.getConfig().getBoolean("fireworks.enabled", true)
                && player != null
                && plugin.playerSettingsStore().fireworksEnabled(player.getUniqueId());
    }

    private void refreshItemRules() {
        // The registry is reloaded before the difficulty cache is cleared, so values computed
        // again use the new allow/block lists and list mode.
        plugin.itemRegistry().reload();
        plugin.difficultyEngine().clearCache();
    }

    private void warnIfNotSaved(Player player, boolean saved) {
        if (!saved) {
            plugin.messages().send(player, "admin-config-not-saved");
        }
    }

    private boolean setGlobalLanguage(String language) {
        boolean saved = plugin.configEditor().set("language", language);
        // Messages are reloaded even when the save fails; the returned flag lets warnIfNotSaved
        // tell the admin.
        plugin.messages().reload();
        return saved;
    }

    private boolean setBooleanConfig(String path, boolean value) {
        return plugin.configEditor().set(path, value);
    }

    private boolean allowMaterial(Material material) {
        // The non-short-circuit & in the return keeps its meaning plain: both edits always run as
        // separate statements, and the result is true only if both were saved.
        boolean removed = plugin.configEditor().editStringList("blocked-items", list -> withoutMaterial(list, material.name()));
        boolean added = plugin.configEditor().editStringList("allowed-items", list -> withMaterial(list, material.name()));
        refreshItemRules();
        return removed & added;
    }

    private boolean blockMaterial(Material material) {
        // Mirror of allowMaterial: the material leaves allowed-items and joins blocked-items, then
        // the rules are refreshed.
        boolean removed = plugin.configEditor().editStringList("allowed-items", list -> withoutMaterial(list, material.name()));
        boolean added = plugin.configEditor().editStringList("blocked-items", list -> withMaterial(list, material.name()));
        refreshItemRules();
        return removed & added;
    }

    private boolean removeMaterialRules(Material material) {
        // Removes the material from both lists, leaving it to the current list mode.
        boolean allowed = plugin.configEditor().editStringList("allowed-items", list -> withoutMaterial(list, material.name()));
        boolean blocked = plugin.configEditor().editStringList("blocked-items", list -> withoutMaterial(list, material.name()));
        refreshItemRules();
        return allowed & blocked;
    }

    private boolean toggleWhitelistMode(Player player) {
        boolean saved;
        // The flip reads the registry's loaded mode, not the config file. The message is sent
        // whatever the save result, which the caller gets back.
        if (plugin.itemRegistry().whitelistMode()) {
            saved = plugin.configEditor().set("item-list-mode", "blacklist");
            plugin.messages().send(player, "admin-whitelist-disabled");
        } else {
            saved = plugin.configEditor().set("item-list-mode", "whitelist");
            plugin.messages().send(player, "admin-whitelist-enabled");
        }
        refreshItemRules();
        return saved;
    }

    private String adminSlotPermission(int slot) {
        // Maps admin inventory slots to permission nodes; slots without a node return null.
        return switch (slot) {
            case 20, 24 -> "upgrader.admin.language";
            case 22, 29, 31, 33, 40 -> "upgrader.admin.items";
            case 50, 51, 52 -> "upgrader.admin.settings";
            case 48 -> "upgrader.admin.reload";
            case 45 -> "upgrader.stats";
            default -> null;
        };
    }

    /**
     * Builds profile lore in order: count, effect, cost, earn rule, minimum value, cap. When luck
     * is disabled, only the count and a disabled line are returned.
     */
    private List<String> luckBoostProfileLore(int amount) {
        LuckSettings luck = luck();
        List<String> lore = new ArrayList<>();
        lore.add(t("gui.luck-boosts", Map.of("amount", Integer.toString(amount))));
        if (!luck.enabled()) {
            lore.add(t("luck.disabled"));
            return lore;
        }
        lore.add(t("luck.effect", luckBonusPlaceholders(luck)));
        if (luck.buyEnabled()) {
            lore.add(t("luck.cost", Map.of(
                    "cost", Integer.toString(luck.buyAmount()),
                    "item", itemName(luck.buyMaterial())
            )));
        } else {
            lore.add(t("luck.buy-disabled"));
        }
        Map<String, String> earn = Map.of(
                "wins", Integer.toString(luck.winsPerCharge()),
                "losses", Integer.toString(luck.lossesPerCharge())
        );
        // With wins and losses both positive, the earn-both line is used; with only one positive,
        // its own line; with neither, no earn line.
        if (luck.winsPerCharge() > 0 && luck.lossesPerCharge() > 0) {
            lore.add(t("luck.earn-both", earn));
        } else if (luck.winsPerCharge() > 0) {
            lore.add(t("luck.earn-wins", earn));
        } else if (luck.lossesPerCharge() > 0) {
            lore.add(t("luck.earn-losses", earn));
        }
        // The minimum-value line is shown only when some way to earn charges exists and the
        // minimum is above 0.
        if ((luck.winsPerCharge() > 0 || luck.lossesPerCharge() > 0) && luck.minInputValue() > 0D) {
            lore.add(t("luck.earn-min", Map.of("value", shortNumber(luck.minInputValue()))));
        }
        if (luck.maxCharges() > 0) {
            lore.add(t("luck.cap", Map.of("max", Integer.toString(luck.maxCharges()))));
        }
        return lore;
    }

    /**
     * Both bonuses are shown as percentage points through percentPoints.
     */
    private Map<String, String> luckBonusPlaceholders(LuckSettings luck) {
        return Map.of(
                "relative", percentPoints(luck.relativeBonus()),
                "flat", percentPoints(luck.flatBonus())
        );
    }

    private static String percentPoints(double bonus) {
        // Percentage points, not multipliers: 0.015 -> "1.5", 0.05 -> "5".
        String value = String.format(java.util.Locale.US, "%.2f", bonus * 100D);
        // Trimming stops at the decimal point, so integer zeros stay: 0.1 gives "10.00", then
        // "10.", then "10". Values below 0.00005 round to "0.00" and end as "0".
        if (value.indexOf('.') >= 0) {
            while (value.endsWith("0")) value = value.substring(0, value.length() - 1);
            if (value.endsWith(".")) value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    @EventHandler
    public void onQuitUx(PlayerQuitEvent event) {
        // Both per-player stores are cleared so a rejoining player starts fresh.
        ux.forget(event.getPlayer().getUniqueId());
        selectorCatalog.forget(event.getPlayer().getUniqueId());
    }

    /**
     * A charge count of 0 is passed when luck is disabled, so the view never shows charges to
     * spend.
     */
    private ChanceView chanceView(UUID uuid, ProbabilityResult base) {
        return new ChanceView(
                base,
                boostedResult(base),
                plugin.probabilityEngine().belowMinimum(base),
                luck().enabled() ? plugin.playerSettingsStore().luckBoosts(uuid) : 0,
                plugin.playerSettingsStore().luckBoostEnabled(uuid)
        );
    }

    /**
     * Joins every part that defines the bet: target, special key, effective amount, input mix and
     * total, input value to 6 decimals, effective probability to 9 decimals, and whether the boost
     * applies. Any change gives a new string, so activeConfirm no longer matches a confirmation
     * armed for the old bet. Locale.US keeps the decimal separator fixed, whatever the server's
     * default locale.
     */
    private String betFingerprint(UpgraderSession session, List<ItemStack> inputs, ChanceView view) {
        ProbabilityResult e = view.effective();
        return session.target() + "|" + session.specialTargetType() + ":" + session.specialTargetKey()
                + "|" + e.outputAmount() + "|" + inputSummary(inputs) + "#" + totalInputAmount(inputs)
                + "|" + String.format(java.util.Locale.US, "%.6f", view.base().inputValue())
                + "|" + String.format(java.util.Locale.US, "%.9f", e.probability())
                + "|" + view.boostApplies();
    }

    private List<String> selectorChanceLines(UUID uuid, ProbabilityResult base) {
        ChanceView view = chanceView(uuid, base);
        List<String> lines = new ArrayList<>();
        // When the chance is below the minimum, only the minimum line is shown and no chance
        // value.
        if (view.tooLow()) {
            lines.add(t("ux.selector-too-low", Map.of("min", plugin.probabilityEngine().minimumPercent())));
            return lines;
        }
        String main = t("gui.chance", Map.of("value", view.effective().percent()));
        if (view.boostApplies()) main += " " + t("ux.selector-boosted");
        lines.add(main);
        return lines;
    }

    /**
     * The limits are stored as fractions and multiplied by 100 for display.
     */
    private List<String> chanceBreakdownLines(ChanceView view) {
        ProbabilityResult base = view.base();
        List<String> lines = new ArrayList<>();
        lines.add(t("ux.breakdown-title"));
        lines.add(t("ux.breakdown-input", Map.of("value", shortNumber(base.inputValue()))));
        lines.add(t("ux.breakdown-target", Map.of(
                "value", shortNumber(base.outputValue()),
                "amount", Integer.toString(base.outputAmount())
        )));
        lines.add(t("ux.breakdown-limits", Map.of(
                "min", round(minProbability() * 100D),
                "max", round(maxProbability() * 100D)
        )));
        lines.add(t("ux.chance-without", Map.of("value", base.percent())));
        lines.add(t("ux.chance-with", Map.of("value", view.boosted().percent(), "state", boostStateText(view))));
        // The 1e-9 tolerance still marks the chance as capped when floating-point results fall
        // just short of the max.
        if (!view.tooLow() && base.probability() >= maxProbability() - 1.0E-9D) {
            lines.add(t("ux.breakdown-capped"));
        }
        LuckSettings luck = luck();
        // The charges warning needs luck enabled and some way to earn. The ranking warning below
        // checks only the input value.
        if (luck.enabled() && (luck.winsPerCharge() > 0 || luck.lossesPerCharge() > 0)
                && !luck.countsForCharges(base.inputValue())) {
            lines.add(t("luck.not-counted-charges", Map.of("value", shortNumber(luck.minInputValue()))));
        }
        if (!luck.countsForRanking(base.inputValue())) {
            lines.add(t("luck.not-counted-ranking", Map.of("value", shortNumber(luck.rankingMinInputValue()))));
        }
        return lines;
    }

    private String boostStateText(ChanceView view) {
        // Checks run in priority order: no charges, then toggle off, then useless, then active.
        // With 0 charges and the toggle off, the text is "empty".
        if (view.boostCharges() <= 0) return t("ux.boost-state-empty");
        if (!view.boostEnabled()) return t("ux.boost-state-off");
        if (!view.boostUseful()) return t("ux.boost-state-useless");
        return t("ux.boost-state-active");
    }

    private double minProbability() {
        // Read from the formula on every call, so a reloaded formula takes effect at once.
        return plugin.difficultyEngine().formula().minProbability();
    }

    private double maxProbability() {
        return plugin.difficultyEngine().formula().maxProbability();
    }

    private void renderUxAmountButtons(Inventory inventory, UpgraderSession session) {
        // Min, max and step buttons go in slots 15, 24 and 33. The min lore shows the current
        // minOutputAmount for this session.
        inventory.setItem(15, named(Material.IRON_NUGGET, t("ux.min-name"), List.of(
                t("ux.min-lore-1", Map.of("amount", Integer.toString(minOutputAmount(session)))),
                t("ux.min-lore-2")
        )));
        inventory.setItem(24, named(Material.GOLD_NUGGET, t("ux.max-name"), List.of(
                t("ux.max-lore-1"),
                t("ux.max-lore-2", Map.of("min", plugin.probabilityEngine().minimumPercent()))
        )));
        List<String> steps = new ArrayList<>();
        // The step lore lists every value in UxState.AMOUNT_STEPS, joined with slashes.
        for (int step : UxState.AMOUNT_STEPS) steps.add(Integer.toString(step));
        inventory.setItem(33, named(Material.COMPARATOR, t("ux.step-name", Map.of(
                "step", Integer.toString(ux.step(session.playerId()))
        )), List.of(t("ux.step-lore-1"), t("ux.step-lore-2", Map.of("steps", String.join("/", steps))))));
    }

    private void renderUxMainExtras(Inventory inventory, UpgraderSession session, ChanceView view, String fingerprint) {
        UUID uuid = session.playerId();
        // The fingerprint is marked as seen before any early return, even when it is null.
        ux.markSeen(uuid, fingerprint);
        if (luck().enabled()) {
            inventory.setItem(38, boostToggleItem(uuid, view));
        }
        // Without a fingerprint or a view, no bet can be confirmed, so any armed confirmation is
        // dropped.
        if (fingerprint == null || view == null) {
            ux.disarm(uuid);
            return;
        }
        // The current time is passed so UxState can decide whether the armed confirmation is still
        // valid. Its item overwrites whatever was rendered in its slot.
        UxState.Confirm armed = ux.activeConfirm(uuid, fingerprint, System.currentTimeMillis());
        if (armed != null) {
            inventory.setItem(armed.slot(), confirmItem(session, view, armed));
        }
    }

    private ItemStack boostToggleItem(UUID uuid, ChanceView view) {
        boolean enabled = plugin.playerSettingsStore().luckBoostEnabled(uuid);
        int boosts = plugin.playerSettingsStore().luckBoosts(uuid);
        List<String> lore = new ArrayList<>();
        lore.add(t("gui.luck-boosts", Map.of("amount", Integer.toString(boosts))));
        lore.add(t("luck.toggle-effect", luckBonusPlaceholders(luck())));
        lore.add(t("ux.boost-lore-only-useful"));
        // "Useless" is shown only when the player has charges and the chance is not below the
        // minimum; with no charges, the empty line is shown instead.
        if (boosts <= 0) {
            lore.add(t("ux.boost-lore-empty"));
        } else if (view != null && !view.tooLow() && !view.boostUseful()) {
            lore.add(t("ux.boost-lore-useless"));
        }
        if (view != null) {
            lore.add(t("ux.chance-without", Map.of("value", view.base().percent())));
            lore.add(t("ux.chance-with", Map.of("value", view.boosted().percent(), "state", boostStateText(view))));
        }
        lore.add(t("ux.boost-lore-toggle"));
        // Gray dye means off, emerald means on with charges, and lime dye means on with none left.
        Material material = !enabled ? Material.GRAY_DYE : boosts > 0 ? Material.EMERALD : Material.LIME_DYE;
        return named(material, t("ux.boost-name", Map.of("status", t(enabled ? "ux.on" : "ux.off"))), lore);
    }
}
