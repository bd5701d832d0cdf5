/*
 * Runs the upgrader chest GUI, where a player stakes up to six stacks in fixed input slots, picks
 * a target item and reward amount, and rolls by roulette or slots. Open tables are tracked per
 * player UUID in sessions, and a GuiHolder is looked up per exact inventory object. Roll and
 * repeat clicks pass through confirmRollIfNeeded, which arms a timed window in ux and fires only
 * on a second click on the same slot. After an attempt, returnToTable opens a fresh session that
 * remembers the bet. handleRepeatClick then replays that bet from the table or pulls matching
 * items from the player's inventory, and starts only if the chance is unchanged. The rest builds
 * season lore, duration text and enchanted-book or potion targets with weighted random levels.
 */
package com.jaldevik.upgrader.gui;
import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.engine.ProbabilityEngine;
import com.jaldevik.upgrader.engine.ProbabilityResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

public final class UpgraderGui implements Listener {

    /**
     * Chest slots that hold the bet stacks; repeated bets are placed in this order, and the array
     * length of six caps how many stacks a repeated bet may have.
     */
    private static final int[] INPUT_SLOTS = {19, 20, 21, 28, 29, 30};
    private final UpgraderPlugin plugin;
    /**
     * One session per player; returnToTable will not open a new table while the player still has
     * an entry here.
     */
    private final Map<UUID, UpgraderSession> sessions = new HashMap<>();
    /**
     * Identity map, so a lookup matches the very Inventory object rather than an equal one;
     * holder() uses it only when the inventory's own holder is not a GuiHolder.
     */
    private final Map<Inventory, GuiHolder> holders = new IdentityHashMap<>();

    // UI state: the chosen bet step and the active confirm windows.
    private final UxState ux = new UxState();

    /**
     * Selects how an attempt is animated; a repeat stores it as a boolean, where true means SLOTS.
     */
    private enum ChallengeMode {
        ROULETTE,
        SLOTS
    }

    /**
     * Builds the armed-confirm button. Seconds left round up by adding 999 before dividing, so
     * 4001 ms gives (4001+999)/1000 = 5, and the floor of 1 keeps an expiring window from showing
     * 0. The reason lines repeat the two tests in confirmRequired.
     */
    private ItemStack confirmItem(UpgraderSession session, ChanceView view, UxState.Confirm confirm) {
        long left = Math.max(1, (confirm.expiresAt() - System.currentTimeMillis() + 999) / 1000);
        ProbabilityResult r = view.effective();
        List<String> lore = new ArrayList<>();
        lore.add(t("ux.confirm-lore-1", Map.of("seconds", Long.toString(left))));
        // Powody potwierdzenia: niska szansa albo wysoka wartosc stawki.
        if (r.probability() < confirmBelowProbability()) {
            lore.add(t("ux.confirm-reason-low", Map.of("value", r.percent())));
        }
        double minValue = confirmMinInputValue();
        if (minValue > 0 && view.base().inputValue() >= minValue) {
            lore.add(t("ux.confirm-reason-value", Map.of("value", shortNumber(view.base().inputValue()))));
        }
        lore.add(t("gui.bet-multi", Map.of("summary", inputSummary(session.inputs()))));
        lore.add(t("gui.prize", Map.of("amount", Integer.toString(r.outputAmount()), "item", itemName(session.targetItem()))));
        lore.add(t("gui.chance", Map.of("value", r.percent())));
        lore.add(t("ux.confirm-lore-cancel"));
        return named(Material.ORANGE_CONCRETE, t("ux.confirm-name"), lore);
    }

    /** Ponizej tej szansy pytamy o potwierdzenie. */
    private double confirmBelowProbability() {
        // Compared directly against ProbabilityResult.probability(); the default is 0.05.
        return plugin.getConfig().getDouble("confirm.below-probability", 0.05D);
    }

    /** Od tej wartosci stawki pytamy o potwierdzenie. 0 = wylaczone. */
    private double confirmMinInputValue() {
        // Both callers also require the value to be above 0, so 0 or a negative setting turns the
        // value check off; the default is 200000.
        return plugin.getConfig().getDouble("confirm.min-input-value", 200_000D);
    }

    /** Czy rzut wymaga potwierdzenia drugim kliknieciem. */
    private boolean confirmRequired(ChanceView view) {
        if (!plugin.getConfig().getBoolean("confirm.enabled", true)) {
            return false;
        }
        if (view.effective().probability() < confirmBelowProbability()) {
            return true;
        }
        double minValue = confirmMinInputValue();
        return minValue > 0 && view.base().inputValue() >= minValue;
    }

    /**
     * {@code true} gdy rzut ma startowac juz teraz: potwierdzenie jest niepotrzebne albo to drugie
     * klikniecie w oknie. Pierwsze klikniecie uzbraja potwierdzenie, przerysowuje stol i zwraca
     * {@code false}.
     */
    private boolean confirmRollIfNeeded(Player player, UpgraderSession session, ChanceView view, String pick, int slot) {
        UUID id = player.getUniqueId();
        // Clears any leftover arm so a stale window cannot fire a later roll that needs no
        // confirmation.
        if (!confirmRequired(view)) {
            ux.disarm(id);
            return true;
        }
        long now = System.currentTimeMillis();
        // An active confirm counts only if it was armed on this same slot, so clicking a different
        // roll button re-arms instead of firing.
        UxState.Confirm active = ux.activeConfirm(id, pick, now);
        if (active != null && active.slot() == slot) {
            // Stops one fast double-click from both arming and firing. The default is 350 ms and a
            // negative setting counts as 0; returning false leaves the window armed.
            long minDelay = Math.max(0L, plugin.getConfig().getLong("confirm.min-delay-millis", 350L));
            if (now - active.armedAt() < minDelay) {
                return false; // za szybko po uzbrojeniu - ignorowany
            }
            ux.disarm(id);
            return true; // drugie klikniecie w oknie
        }
        // At least one second, so the default of 5 gives 5000 ms.
        long ttlMillis = Math.max(1, plugin.getConfig().getLong("confirm.timeout-seconds", 5L)) * 1000L;
        UxState.Confirm armed = ux.arm(id, pick, slot, now, ttlMillis);
        // Redraw so the button turns into the confirm item with its countdown.
        renderMain(session);
        player.updateInventory();
        plugin.messages().send(player, "ux.confirm-armed", Map.of("seconds", Long.toString(ttlMillis / 1000L)));
        if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BIT, 0.6F, 0.8F);
        }
        // Captured so the timeout task redraws only if the player still has this same inventory
        // open.
        Inventory secured = session.inventory();
        // Delay in ticks at 50 ms each: 5000 / 50 + 1 = 101 ticks, one tick past the timeout, so
        // the window has expired when the task runs.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Rozbrojone albo zastapione nowszym uzbrojeniem - nie ruszaj.
            if (ux.confirm(id) != armed) {
                return;
            }
            ux.disarm(id);
            Player online = Bukkit.getPlayer(id);
            if (online != null) {
                syncInputAndRenderIfCurrent(online, session, secured);
            }
        }, ttlMillis / 50L + 1L);
        return false;
    }

    /** Obsluga przyciskow stolu (krok / min / max / boost).
     *  Zwraca true gdy klik trafil w jeden z nich. */
    private boolean handleUxMainClick(int slot, Player player, UpgraderSession session) {
        // Each button first syncs the table's current items into the session, so the recalculation
        // and redraw use what is actually in the input slots.
        if (slot == 33) {
            syncInputFromMain(player, session);
            ux.cycleStep(player.getUniqueId());
            renderMain(session);
            player.updateInventory();
            return true;
        }
        if (slot == 15) {
            syncInputFromMain(player, session);
            // The minimum amount is clamped before the message, so the amount reported is the one
            // stored in the session.
            session.outputAmount(minOutputAmount(session));
            clampOutputAmount(session);
            renderMain(session);
            player.updateInventory();
            plugin.messages().send(player, "ux.min-set", Map.of("amount", Integer.toString(session.outputAmount())));
            return true;
        }
        if (slot == 24) {
            syncInputFromMain(player, session);
            setMaxAllowedAmount(player, session);
            renderMain(session);
            player.updateInventory();
            return true;
        }
        // Returns true even when luck is disabled, so the click counts as handled and nothing else
        // reacts to slot 38.
        if (slot == 38) {
            if (!luck().enabled()) {
                return true;
            }
            syncInputFromMain(player, session);
            boolean on = plugin.playerSettingsStore().toggleLuckBoost(player.getUniqueId());
            plugin.messages().send(player, "ux.boost-toggled", Map.of("status", t(on ? "ux.on" : "ux.off")));
            renderMain(session);
            player.updateInventory();
            return true;
        }
        return false;
    }

    /** Ustawia najwieksza ilosc nagrody, dla ktorej szansa jest dozwolona; gdy zadna nie jest -
     *  ilosc minimalna. */
    private void setMaxAllowedAmount(Player player, UpgraderSession session) {
        List<ItemStack> inputs = session.inputs();
        ItemStack target = session.targetItem();
        if (inputs.isEmpty()) {
            plugin.messages().send(player, "input-needed");
            return;
        }
        if (target == null || target.getType().isAir()) {
            plugin.messages().send(player, "target-needed");
            return;
        }
        int min = minOutputAmount(inputs, target);
        int max = maxOutputAmount(target.getType());
        for (int amount = max; amount >= min; amount--) {
            ProbabilityResult result = plugin.probabilityEngine().calculate(inputs, target, amount);
            if (amountAllowed(result)) {
                session.outputAmount(amount);
                plugin.messages().send(player, "ux.max-set", Map.of("amount", Integer.toString(amount),
                        "chance", chanceView(player.getUniqueId(), result).effective().percent()));
                return;
            }
        }
        session.outputAmount(min);
        plugin.messages().send(player, "ux.max-none", Map.of("amount", Integer.toString(min),
                "min", plugin.probabilityEngine().minimumPercent()));
    }

    /** Czy szansa dla tej ilosci nie spada ponizej minimum. */
    private boolean amountAllowed(ProbabilityResult result) {
        // The engine's belowMinimum always rejects. When the formula does not block below the
        // minimum, the chance must also be strictly above minProbability(); the 1e-12 margin means
        // a value equal to it, even with rounding noise, is still rejected.
        if (plugin.probabilityEngine().belowMinimum(result)) {
            return false;
        }
        if (!plugin.difficultyEngine().formula().blockBelowMin()) {
            return result.probability() > minProbability() + 1.0E-12;
        }
        return true;
    }

    /** Przelacznik "pomin animacje" - tylko gdy gracz ma upgrader.skipanimation. */
    private void renderSkipAnimationToggle(Inventory inventory, Player player) {
        if (!player.hasPermission("upgrader.skipanimation")) {
            return;
        }
        boolean on = plugin.playerSettingsStore().skipAnimation(player.getUniqueId());
        inventory.setItem(40, named(on ? Material.LIME_DYE : Material.GRAY_DYE, t("ux.skip-name"),
                List.of(t("ux.skip-status", Map.of("status", t(on ? "ux.on" : "ux.off"))),
                        t("ux.skip-lore"), t("ux.skip-toggle"))));
    }

    /** Czy gracz ma uprawnienie i wlaczone pomijanie animacji. */
    private boolean skipAnimationFor(Player player) {
        // Permission is checked again at use, so a stored setting has no effect once the
        // permission is gone.
        return player != null
                && player.hasPermission("upgrader.skipanimation")
                && plugin.playerSettingsStore().skipAnimation(player.getUniqueId());
    }

    /** Dzwiek po przegranej ruletce, gdy zielone pole bylo na drugiej albo ostatniej pozycji toru; opcjonalny. */
    private void playNearMissSound(Player player, AttemptResult data) {
        // Only for a lost roulette round. A lime pane at index 1 or at the last index counts as a
        // near miss; the length of at least 3 keeps those two positions apart from the first. The
        // sound plays 6 ticks later, and only if the player is still online then.
        if (data.success() || data.mode() != ChallengeMode.ROULETTE
                || !plugin.getConfig().getBoolean("ux.near-miss-sound", true)) {
            return;
        }
        Material[] track = data.rouletteTrack();
        if (track.length < 3) {
            return;
        }
        boolean nearMiss = track[1] == Material.LIME_STAINED_GLASS_PANE
                || track[track.length - 1] == Material.LIME_STAINED_GLASS_PANE;
        if (!nearMiss) {
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.55F, 1.0F);
            }
        }, 6L);
    }

    /** Po zakonczeniu proby otwiera stol z poprzednim celem i betem do powtorki.
     *  false gdy opcja wylaczona albo gracz nie moze wrocic do stolu. */
    private boolean returnToTable(Player player, UpgraderSession session, AttemptResult data) {
        // Needs the player alive, online and still viewing an upgrader GUI, and it needs no
        // session for them, so the finished attempt's session must already be gone from the map.
        if (!plugin.getConfig().getBoolean("ux.return-to-menu", true)
                || !player.isOnline() || player.isDead()
                || sessions.containsKey(player.getUniqueId())
                || !viewingUpgraderGui(player)) {
            return false;
        }
        UpgraderSession fresh = new UpgraderSession(player.getUniqueId());
        ItemStack target = session.targetItem();
        // The target and amount carry over only if the registry still allows the material. Special
        // targets are rebuilt with their type and key, not just the plain target.
        if (target != null && !target.getType().isAir() && plugin.itemRegistry().isAllowed(target.getType())) {
            if (session.specialTargetType().isEmpty()) {
                fresh.target(session.target());
            } else {
                fresh.targetItem(target, session.specialTargetType(), session.specialTargetKey());
            }
            fresh.outputAmount(session.outputAmount());
        }
        fresh.category(session.category());
        fresh.filter(session.filter());
        fresh.page(session.page());
        // Records the staked items, the mode as a boolean and the probability, which
        // handleRepeatClick compares against before starting.
        fresh.repeat(data.inputs(), data.mode() == ChallengeMode.SLOTS, data.result().probability());
        sessions.put(player.getUniqueId(), fresh);
        openMain(player, fresh);
        return true;
    }

    /** Przycisk powtorzenia ostatniego betu na stole glownym. */
    private void renderRepeatButton(Inventory inventory, UpgraderSession session) {
        // Drawn only when there is a remembered bet and a target. It shows as armed when the live
        // confirm belongs to the repeated mode's slot (41 for slots, 39 for roulette) and has not
        // expired.
        List<ItemStack> repeat = session.repeatInputs();
        if (repeat.isEmpty() || session.target() == null) {
            return;
        }
        List<String> lore = new ArrayList<>();
        lore.add(t("flow.repeat-lore-1"));
        lore.add(t("flow.repeat-lore-2"));
        lore.add(t("gui.bet-multi", Map.of("summary", inputSummary(repeat))));
        lore.add(t(session.repeatSlots() ? "flow.repeat-mode-slots" : "flow.repeat-mode-roulette"));
        UxState.Confirm confirm = ux.confirm(session.playerId());
        int repeatSlot = session.repeatSlots() ? 41 : 39;
        boolean armed = confirm != null && confirm.slot() == repeatSlot
                && !confirm.expired(System.currentTimeMillis());
        lore.add(t(armed ? "flow.repeat-confirm" : "flow.repeat-lore-confirm"));
        inventory.setItem(40, named(armed ? Material.ORANGE_CONCRETE : Material.REPEATER,
                t("flow.repeat-name"), lore));
    }

    /** Odpala probe ze zapamietanym betem: z przedmiotow juz na stole albo pobranych z inwentarza.
     *  Gdy szansa rozni sie od zapamietanej, wysyla komunikat i nic nie startuje. */
    private boolean handleRepeatClick(Player player, UpgraderSession session) {
        // Returns false only when there is nothing to repeat or the bet has more stacks than there
        // are input slots; every other path returns true, meaning the click was handled.
        List<ItemStack> repeat = session.repeatInputs();
        if (repeat.isEmpty() || session.target() == null || repeat.size() > INPUT_SLOTS.length) {
            return false;
        }
        syncInputFromMain(player, session);
        ChallengeMode mode = session.repeatSlots() ? ChallengeMode.SLOTS : ChallengeMode.ROULETTE;
        // Items already on the table take priority and start at once, without the chance
        // comparison below.
        if (session.hasInput()) {
            startAttempt(player, session, mode);
            return true;
        }
        Inventory inventory = session.inventory();
        // Off the main view nothing is taken from the player.
        if (inventory == null || !isMainInventory(session)) {
            return true;
        }
        if (!takeSimilarFromInventory(player, repeat)) {
            plugin.messages().send(player, "flow.repeat-missing", Map.of("summary", inputSummary(repeat)));
            return true;
        }
        // Copies fill the first slots and the rest are cleared, so no leftover item is staked with
        // the repeat.
        for (int i = 0; i < INPUT_SLOTS.length; i++) {
            inventory.setItem(INPUT_SLOTS[i], i < repeat.size() ? repeat.get(i).clone() : null);
        }
        syncInputFromMain(player, session);
        renderMain(session);
        player.updateInventory();
        List<ItemStack> now = session.inputs();
        // Stops if the synced inputs differ in stack count or total amount from the remembered
        // bet; the items stay on the table.
        if (now.size() != repeat.size() || totalInputAmount(now) != totalInputAmount(repeat)) {
            return true;
        }
        ProbabilityResult calculated = plugin.probabilityEngine().calculate(now, session.targetItem(), session.outputAmount());
        ChanceView view = chanceView(player.getUniqueId(), calculated);
        double saved = session.repeatProbability();
        // Starts only when a saved probability exists (not negative) and the effective chance
        // matches it within 1e-9. Otherwise ux.bet-changed is sent and the items stay on the
        // table.
        if (!(saved < 0.0) && !(Math.abs(view.effective().probability() - saved) > 1.0E-9)) {
            startAttempt(player, session, mode);
            return true;
        }
        plugin.messages().send(player, "ux.bet-changed");
        return true;
    }

    /** Zabiera z inwentarza przedmioty podobne do podanych, sumujac ilosci z wielu slotow.
     *  Atomowo: brak czegos -> false, inwentarz bez zmian. */
    private boolean takeSimilarFromInventory(Player player, List<ItemStack> targets) {
        // Equal requirements are merged first so they are checked as one total. With two stacks of
        // 32 and 40 in the inventory, checking each 32 alone would pass, but the merged need of 64
        // correctly fails. All checks finish before anything is removed, so on false the inventory
        // is unchanged.
        List<ItemStack> merged = new ArrayList<>();
        List<Integer> needed = new ArrayList<>();
        for (ItemStack required : targets) {
            int found = -1;
            for (int i = 0; i < merged.size(); i++) {
                if (merged.get(i).isSimilar(required)) {
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                merged.add(required.clone());
                needed.add(required.getAmount());
            } else {
                needed.set(found, needed.get(found) + required.getAmount());
            }
        }
        PlayerInventory inventory = player.getInventory();
        // The scan is bounded by the storage contents, the main inventory and hotbar, so armour
        // and off-hand slots are never read.
        int size = inventory.getStorageContents().length;
        for (int i = 0; i < merged.size(); i++) {
            int available = 0;
            for (int slot = 0; slot < size; slot++) {
                ItemStack item = inventory.getItem(slot);
                // Items that belong to the GUI are never counted or taken.
                if (item != null && !isGuiItem(item) && merged.get(i).isSimilar(item)) {
                    available += item.getAmount();
                }
            }
            if (available < needed.get(i)) {
                return false;
            }
        }
        for (int i = 0; i < merged.size(); i++) {
            int remaining = needed.get(i);
            for (int slot = 0; slot < size && remaining > 0; slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item == null || isGuiItem(item) || !merged.get(i).isSimilar(item)) {
                    continue;
                }
                // A partly used slot gets a clone with the remainder; needing 10 from a stack of
                // 64 leaves 54.
                int taken = Math.min(remaining, item.getAmount());
                remaining -= taken;
                if (taken >= item.getAmount()) {
                    inventory.setItem(slot, null);
                } else {
                    ItemStack left = item.clone();
                    left.setAmount(item.getAmount() - taken);
                    inventory.setItem(slot, left);
                }
            }
        }
        return true;
    }

    /** Linie naglowka okna sezonu; w trybie punktowym dochodzi wynik gracza. */
    private List<String> seasonHeaderLore(UpgraderSession session, boolean score) {
        List<String> lore = new ArrayList<>();
        lore.add(t("gui.season-current", Map.of("season", plugin.statsStore().currentSeasonKey())));
        lore.add(t("gui.season-lore"));
        if (score) {
            lore.add(t("gui.season-mode-score"));
            // Locale.US keeps the decimal point as a dot whatever the server locale; the score
            // shows two decimals.
            lore.add(t("gui.season-your-score", Map.of(
                    "score", String.format(Locale.US, "%.2f",
                            plugin.statsStore().seasonScore(session.playerId())))));
        }
        lore.add(t("gui.season-ends", Map.of("time", durationText(plugin.statsStore().seasonEndsInMillis()))));
        // Liczba nagradzanych miejsc, gdy nagrody sezonowe sa dostepne.
        int rewarded = plugin.seasonRewards() == null ? 0 : plugin.seasonRewards().rewardedPositions();
        if (rewarded > 0) {
            lore.add(t("gui.season-rewards", Map.of("amount", Integer.toString(rewarded))));
        }
        return lore;
    }

    /** Linie wiersza rankingu sezonowego. */
    private List<String> seasonRowLore(Map<String, String> row, boolean score) {
        List<String> lore = new ArrayList<>();
        if (score) {
            lore.add(t("gui.season-score", Map.of("score", row.getOrDefault("score", "0.00"))));
        }
        lore.add(t("gui.profile-attempts", Map.of("amount", row.getOrDefault("attempts", "0"))));
        lore.add(t("gui.profile-wins", Map.of("amount", row.getOrDefault("wins", "0"))));
        lore.add(t("gui.profile-losses", Map.of("amount", row.getOrDefault("losses", "0"))));
        lore.add(t("gui.season-best", Map.of("best", row.getOrDefault("best", "-"))));
        return lore;
    }

    /** "2d 3h" / "5h 12m" / "14m" - czas w czytelnej formie. */
    public static String durationText(long millis) {
        long totalMinutes = Math.max(0, millis) / 60_000L;
        long days = totalMinutes / (60 * 24);
        long hours = (totalMinutes / 60) % 24;
        long minutes = totalMinutes % 60;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return Math.max(1, minutes) + "m";
    }

    /**
     * Returns null for a null inventory, prefers the inventory's own holder, then falls back to
     * the identity map.
     */
    private GuiHolder holder(Inventory inventory) {
        if (inventory == null) {
            return null;
        }
        if (inventory.getHolder() instanceof GuiHolder guiHolder) {
            return guiHolder;
        }
        return holders.get(inventory);
    }

    /**
     * Fills rows 0 and 5 and columns 0 and 8 with an unnamed pane; for six rows that leaves an
     * inner four-by-seven area.
     */
    private void fillBorder(Inventory inventory) {
        ItemStack filler = named(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            int row = slot / 9;
            int column = slot % 9;
            if (row == 0 || row == 5 || column == 0 || column == 8) {
                inventory.setItem(slot, filler);
            }
        }
    }

    /**
     * The stored level is clamped to between 1 and the enchantment's max level, at least 1, so
     * level 7 on a max-5 enchantment stores 5. The true flag lets the book hold the level without
     * the usual level check. Random targets get the engine's mark on their meta.
     */
    private ItemStack bookTarget(Enchantment enchantment, int level, boolean randomTarget) {
        ItemStack item = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) item.getItemMeta();
        if (meta != null) {
            int safeLevel = Math.max(1, enchantment.getMaxLevel());
            meta.addStoredEnchant(enchantment, Math.max(1, Math.min(safeLevel, level)), true);
            if (randomTarget) {
                plugin.probabilityEngine().markRandomTarget(meta);
            }
            item.setItemMeta(meta);
        }
        String title = randomTarget
                ? "&d" + t("gui.special-random-title", Map.of("item", enchantmentName(enchantment)))
                : "&d" + enchantmentName(enchantment) + " " + roman(level);
        return namedItem(item, title, List.of());
    }

    /**
     * Same pattern as bookTarget: set the base type, mark it if random, then name it.
     */
    private ItemStack potionTarget(Material material, PotionType potionType, boolean randomTarget) {
        ItemStack item = new ItemStack(material);
        PotionMeta meta = (PotionMeta) item.getItemMeta();
        if (meta != null) {
            meta.setBasePotionType(potionType);
            if (randomTarget) {
                plugin.probabilityEngine().markRandomTarget(meta);
            }
            item.setItemMeta(meta);
        }
        String title = randomTarget
                ? "&d" + t("gui.special-random-title", Map.of("item", potionName(potionType)))
                : "&d" + potionName(potionType);
        return namedItem(item, title, List.of());
    }

    /**
     * About 45% of the max level, rounded up and kept within 1..max; max 5 gives ceil(2.25) = 3,
     * and max 1 gives 1.
     */
    private int expectedRandomBookLevel(int maxLevel) {
        return Math.max(1, Math.min(maxLevel, (int) Math.ceil(maxLevel * 0.45D)));
    }

    /**
     * Each level's share is weight*100/total, with the total floored at 1 so the division cannot
     * be by zero.
     */
    private List<String> randomBookLore(Enchantment enchantment) {
        int maxLevel = Math.max(1, enchantment.getMaxLevel());
        List<String> lore = new ArrayList<>();
        lore.add(t("gui.special-random-book"));
        lore.add(t("gui.special-level-range", Map.of("min", roman(1), "max", roman(maxLevel))));
        lore.add(t("gui.special-variants-title"));
        int totalWeight = bookLevelWeightTotal(maxLevel);
        for (int level = 1; level <= maxLevel; level++) {
            int weight = bookLevelWeight(maxLevel, level);
            lore.add(t("gui.special-variant-chance", Map.of("variant", roman(level), "chance", round(weight * 100.0D / Math.max(1, totalWeight)))));
        }
        lore.add(t("gui.special-better-chance"));
        return lore;
    }

    /**
     * Weighted draw: walker starts in 0..total-1 and each level's weight is subtracted until it
     * goes negative. With weights 5, 3, 2 and walker 6, it goes 6-5 = 1, then 1-3 = -2, so level
     * 2. If no level is reached, it returns 1.
     */
    private int randomBookLevel(Enchantment enchantment) {
        int maxLevel = Math.max(1, enchantment.getMaxLevel());
        int total = bookLevelWeightTotal(maxLevel);
        int walker = ThreadLocalRandom.current().nextInt(Math.max(1, total));
        for (int level = 1; level <= maxLevel; level++) {
            walker -= bookLevelWeight(maxLevel, level);
            if (walker < 0) {
                return level;
            }
        }
        return 1;
    }

    private int bookLevelWeightTotal(int maxLevel) {
        int total = 0;
        for (int level = 1; level <= maxLevel; level++) {
            total += bookLevelWeight(maxLevel, level);
        }
        return total;
    }

    private int bookLevelWeight(int maxLevel, int level) {
        return ProbabilityEngine.randomBookLevelWeight(maxLevel, level);
    }

    /**
     * Returns the first variant of the family in enum order whose name has no LONG_ or STRONG_
     * prefix, falls back to the family's first member, and returns null if the family has no
     * members.
     */
    private PotionType representativePotionType(String family) {
        PotionType base = null;
        PotionType fallback = null;
        for (PotionType candidate : PotionType.values()) {
            if (!potionFamily(candidate).equals(family)) {
                continue;
            }
            if (fallback == null) {
                fallback = candidate;
            }
            if (!candidate.name().startsWith("LONG_") && !candidate.name().startsWith("STRONG_")) {
                base = candidate;
                break;
            }
        }
        return base == null ? fallback : base;
    }

    /**
     * Excludes WATER and returns null when the family has no other variants. It uses the same
     * subtract-until-negative draw as randomBookLevel, and falls back to the first variant when
     * the weights never drive walker below 0.
     */
    private PotionType randomPotionType(String family) {
        List<PotionType> variants = new ArrayList<>();
        for (PotionType candidate : PotionType.values()) {
            if (candidate != PotionType.WATER && potionFamily(candidate).equals(family)) {
                variants.add(candidate);
            }
        }
        if (variants.isEmpty()) {
            return null;
        }
        int total = 0;
        for (PotionType variant : variants) {
            total += potionVariantWeight(variant);
        }
        int walker = ThreadLocalRandom.current().nextInt(Math.max(1, total));
        for (PotionType variant : variants) {
            walker -= potionVariantWeight(variant);
            if (walker < 0) {
                return variant;
            }
        }
        return variants.get(0);
    }

    /**
     * Shares are each variant's weight*100 over the summed weights, with the sum floored at 1.
     */
    private List<String> randomPotionLore(String family, PotionType representative) {
        List<PotionType> variants = potionVariants(family);
        List<String> lore = new ArrayList<>();
        lore.add(t("gui.special-random-potion"));
        lore.add(t("gui.special-potion-family", Map.of("family", potionName(representative))));
        lore.add(t("gui.special-variants-title"));
        int totalWeight = 0;
        for (PotionType variant : variants) {
            totalWeight += potionVariantWeight(variant);
        }
        for (PotionType variant : variants) {
            lore.add(t("gui.special-variant-chance", Map.of("variant", potionName(variant), "chance", round(potionVariantWeight(variant) * 100.0D / Math.max(1, totalWeight)))));
        }
        lore.add(t("gui.special-better-chance"));
        return lore;
    }
}
