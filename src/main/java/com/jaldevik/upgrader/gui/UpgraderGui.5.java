/*
 * Runs the upgrader chest GUIs as a Bukkit listener. Players put items in six input slots of a
 * 54-slot main view, pick a target and start an attempt; admins use a panel and an item list to
 * edit material rules and config toggles. Per-player state lives in sessions, keyed by UUID, and
 * holders maps each open GUI inventory by identity to its GuiHolder. The close, quit, death and
 * cancelled-open handlers return a player's inputs unless a roll is in flight. The LOW-priority
 * death handler stores a DeathBet that the MONITOR handler settles later in the same event.
 */
package com.jaldevik.upgrader.gui;

import com.jaldevik.upgrader.Permissions;
import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.engine.ProbabilityResult;
import com.jaldevik.upgrader.event.UpgraderEvents;
import com.jaldevik.upgrader.rules.WorldPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class UpgraderGui implements Listener {
    /**
     * Raw slot numbers in the main view that hold the player's bet; every other top slot is a
     * control.
     */
    private static final int[] INPUT_SLOTS = {19, 20, 21, 28, 29, 30};
    /**
     * Cycle order for the admin item-list click mode; "normal" means the click type chooses the
     * action.
     */
    private static final List<String> ADMIN_CLICK_MODES = List.of("normal", "allow", "block", "reset");

    private enum ChallengeMode {
        ROULETTE,
        SLOTS
    }
    private final UpgraderPlugin plugin;
    /**
     * One session per player across all of their GUIs, removed once the inputs are handed back or
     * the player died.
     */
    private final Map<UUID, UpgraderSession> sessions = new HashMap<>();
    /**
     * Keyed by identity, not equals, so two inventories with equal contents never share a holder.
     */
    private final Map<Inventory, GuiHolder> holders = new IdentityHashMap<>();
    /**
     * Start time in milliseconds of each player's last attempt that actually began; read by the
     * cooldown check.
     */
    private final Map<UUID, Long> lastAttemptAt = new HashMap<>();
    private final UxState ux = new UxState();
    /**
     * Filled by onDeath and drained by onDeathSettle within one death event.
     */
    private final Map<UUID, DeathBet> deathBets = new HashMap<>();
    private final InputFilter inputFilter;
    private final TargetPolicy targetPolicy;

    /**
     * The click is always cancelled, so nothing moves in or out of the panel. Raw slots from 54 up
     * are the player's own inventory and are ignored. Each handled slot changes one setting,
     * reports through warnIfNotSaved and then re-renders.
     */
    private void handleAdminClick(InventoryClickEvent event, Player player, UpgraderSession session) {
        event.setCancelled(true);
        int raw = event.getRawSlot();
        if (raw >= 54) return;
        // Holding no admin permission at all closes the panel. Missing only the slot's own
        // permission just refuses that click.
        if (!Permissions.anyAdmin(player)) {
            plugin.messages().send(player, "no-permission");
            player.closeInventory();
            return;
        }
        String required = adminSlotPermission(raw);
        if (required != null && !player.hasPermission(required)) {
            plugin.messages().send(player, "no-permission");
            return;
        }
        if (raw == 20) { warnIfNotSaved(player, setGlobalLanguage("es")); plugin.messages().send(player, "admin-language-updated"); renderAdmin(player, session); return; }
        if (raw == 24) { warnIfNotSaved(player, setGlobalLanguage("en")); plugin.messages().send(player, "admin-language-updated"); renderAdmin(player, session); return; }
        if (raw == 22) { openAdminItems(player, session); return; }
        // Slots 29, 31 and 33 act on the material in the player's hand; an empty hand only sends a
        // message.
        if (raw == 29) {
            Material material = handMaterial(player);
            if (material == null) { plugin.messages().send(player, "admin-empty-hand"); return; }
            warnIfNotSaved(player, allowMaterial(material));
            plugin.messages().send(player, "admin-item-allowed", Map.of("item", itemName(material)));
            renderAdmin(player, session);
            return;
        }
        if (raw == 31) {
            Material material = handMaterial(player);
            if (material == null) { plugin.messages().send(player, "admin-empty-hand"); return; }
            warnIfNotSaved(player, blockMaterial(material));
            plugin.messages().send(player, "admin-item-blocked", Map.of("item", itemName(material)));
            renderAdmin(player, session);
            return;
        }
        if (raw == 33) {
            Material material = handMaterial(player);
            if (material == null) { plugin.messages().send(player, "admin-empty-hand"); return; }
            warnIfNotSaved(player, removeMaterialRules(material));
            plugin.messages().send(player, "admin-item-reset", Map.of("item", itemName(material)));
            renderAdmin(player, session);
            return;
        }
        if (raw == 40) { warnIfNotSaved(player, toggleWhitelistMode(player)); renderAdmin(player, session); return; }
        if (raw == 48) { plugin.reloadUpgrader(); plugin.messages().send(player, "reloaded"); renderAdmin(player, session); return; }
        if (raw == 50) {
            // Toggles from the current value with a default of true, so an unset key becomes false
            // on the first click.
            warnIfNotSaved(player, setBooleanConfig("fireworks.enabled", !plugin.getConfig().getBoolean("fireworks.enabled", true)));
            plugin.messages().send(player, "admin-fireworks-updated");
            renderAdmin(player, session);
            return;
        }
        if (raw == 51) {
            warnIfNotSaved(player, setBooleanConfig("sounds.enabled", !plugin.getConfig().getBoolean("sounds.enabled", true)));
            plugin.messages().send(player, "admin-sounds-updated");
            renderAdmin(player, session);
            return;
        }
        if (raw == 52) {
            warnIfNotSaved(player, setBooleanConfig("particles.enabled", !plugin.getConfig().getBoolean("particles.enabled", true)));
            plugin.messages().send(player, "admin-particles-updated");
            renderAdmin(player, session);
            return;
        }
        if (raw == 45) {
            player.sendMessage(color(rawStatsMessage()));
            renderAdmin(player, session);
            return;
        }
        if (raw == 49) { openMain(player, session); }
    }

    /**
     * Pages show 45 materials in raw slots 0 to 44, and the bottom row holds navigation and the
     * mode toggle.
     */
    private void handleAdminItemsClick(InventoryClickEvent event, Player player, UpgraderSession session) {
        event.setCancelled(true);
        int raw = event.getRawSlot();
        if (raw >= 54) return;
        if (!player.hasPermission("upgrader.admin.items")) {
            plugin.messages().send(player, "no-permission");
            player.closeInventory();
            return;
        }
        // Example: 100 materials gives ceil(100/45) = 3 pages, so maxPage is 2. An empty list
        // gives -1, which Math.max raises to 0.
        int maxPage = Math.max(0, (int) Math.ceil(allAdminMaterials(session.filter()).size() / 45.0) - 1);
        if (raw == 45) {
            session.page(Math.max(0, session.page() - 1));
            renderAdminItems(player, session);
            return;
        }
        if (raw == 53) {
            session.page(Math.min(maxPage, session.page() + 1));
            renderAdminItems(player, session);
            return;
        }
        if (raw == 48) {
            plugin.messages().send(player, "admin-search-help");
            return;
        }
        if (raw == 49) { openAdmin(player); return; }
        if (raw == 50) {
            // From "reset" (index 3), (3+1) % 4 wraps to "normal". An unknown mode has index -1
            // and also goes to "normal".
            int nextMode = (ADMIN_CLICK_MODES.indexOf(session.adminClickMode()) + 1) % ADMIN_CLICK_MODES.size();
            session.adminClickMode(ADMIN_CLICK_MODES.get(nextMode));
            renderAdminItems(player, session);
            return;
        }
        // Past this point only clicks on listed materials count; the remaining bottom-row slots do
        // nothing.
        if (raw < 0 || raw >= 45) return;
        ItemStack item = event.getCurrentItem();
        if (item == null || item.getType().isAir() || !item.getType().isItem()) return;
        Material material = item.getType();
        String action = session.adminClickMode();
        // In normal mode, or with an unknown stored mode, right-clicks block, middle-click and
        // drop keys reset, and any other click allows.
        if ("normal".equals(action) || !ADMIN_CLICK_MODES.contains(action)) {
            if (event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT) action = "block";
            else if (event.getClick() == ClickType.MIDDLE || event.getClick() == ClickType.DROP || event.getClick() == ClickType.CONTROL_DROP) action = "reset";
            else action = "allow";
        }
        if ("block".equals(action)) {
            warnIfNotSaved(player, blockMaterial(material));
            plugin.messages().send(player, "admin-item-blocked", Map.of("item", itemName(material)));
        } else if ("reset".equals(action)) {
            warnIfNotSaved(player, removeMaterialRules(material));
            plugin.messages().send(player, "admin-item-reset", Map.of("item", itemName(material)));
        } else {
            warnIfNotSaved(player, allowMaterial(material));
            plugin.messages().send(player, "admin-item-allowed", Map.of("item", itemName(material)));
        }
        renderAdminItems(player, session);
    }

    /**
     * Runs at HIGHEST priority so this cancel decision comes after lower-priority listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        GuiHolder holder = holder(event.getInventory());
        if (holder == null) return;
        UpgraderSession session = sessions.get(event.getWhoClicked().getUniqueId());
        // A drag with no session or during a roll is always refused.
        if (session == null || session.rolling()) {
            event.setCancelled(true);
            return;
        }
        if (holder.type() == GuiHolder.Type.ROULETTE) {
            event.setCancelled(true);
            return;
        }
        // A drag into the main view is allowed only when every top slot it touches is an input
        // slot. Slots from 54 up are the player's own inventory.
        if (holder.type() == GuiHolder.Type.MAIN) {
            for (int raw : event.getRawSlots()) {
                if (raw < 54 && !isInputSlot(raw)) {
                    event.setCancelled(true);
                    return;
                }
            }
            Inventory source = event.getInventory();
            // The dragged items are not placed yet while the event runs, so syncing waits one
            // tick. It is skipped if the session or inventory has changed by then.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (event.getWhoClicked() instanceof Player p) syncInputAndRenderIfCurrent(p, session, source);
            });
            return;
        }
        // Any other GUI type refuses drags.
        event.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        GuiHolder holder = holder(event.getInventory());
        if (holder == null) return;
        // The holder mapping is dropped on every close, even one caused by switching views.
        holders.remove(event.getInventory());
        UpgraderSession session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null) return;
        ux.disarm(event.getPlayer().getUniqueId());
        // A switch to another of these GUIs keeps the session and inputs; clearing the flag makes
        // the next real close count.
        if (session.switching()) {
            session.switching(false);
            return;
        }
        // During a roll the inputs are already held by the in-flight record, so nothing is
        // returned here.
        if (session.rolling()) return;
        // The slots are read before the session is removed, so items placed since the last sync
        // are included in what is returned.
        if (holder.type() == GuiHolder.Type.MAIN && event.getPlayer() instanceof Player player) {
            syncInputFromMain(player, session);
        }
        sessions.remove(event.getPlayer().getUniqueId());
        if (event.getPlayer() instanceof Player player) {
            returnInputs(player, session.inputs());
        }
    }

    /**
     * Same return path as onClose. A rolling session stays in the map so the roll can finish.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UpgraderSession session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null || session.rolling()) return;
        if (isMainInventory(session)) {
            syncInputFromMain(event.getPlayer(), session);
        }
        sessions.remove(event.getPlayer().getUniqueId());
        returnInputs(event.getPlayer(), session.inputs());
    }

    /**
     * LOW priority runs before onDeathSettle at MONITOR on the same event, which settles the
     * DeathBet stored here.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID playerId = player.getUniqueId();
        UpgraderSession session = sessions.get(playerId);
        if (session == null) return;
        if (session.rolling()) return;
        if (isMainInventory(session)) {
            syncInputFromMain(player, session);
            // The slots are emptied after syncing, so the bet now exists only in the session
            // inputs and then the DeathBet.
            for (int slot : INPUT_SLOTS) session.inventory().setItem(slot, null);
        }
        List<ItemStack> bet = session.inputs();
        session.clearInput();
        sessions.remove(playerId);
        DeathBet deathBet = null;
        // A DeathBet is stored only for a non-empty bet. The world group is read from the death
        // location.
        if (!bet.isEmpty()) {
            deathBet = new DeathBet(bet, plugin.worldPolicy().group(player.getLocation()));
            // Clones are added to the drops early so lower-priority listeners see them.
            // onDeathSettle rechecks the final event state.
            if (dropBetOnDeath(event)) deathBet.addToDrops(event.getDrops());
            deathBets.put(playerId, deathBet);
        }
        final DeathBet finalDeathBet = deathBet;
        // Runs next tick, after onDeathSettle has set pending, so the auto-claim check sees the
        // settled result.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player currentPlayer = Bukkit.getPlayer(playerId);
            if (currentPlayer == null || !currentPlayer.isOnline()) return;
            // Closes a GUI still open with no session behind it, such as a view left open after
            // death.
            if (viewingUpgraderGui(currentPlayer) && sessions.get(playerId) == null) currentPlayer.closeInventory();
            // Claims the pending delivery right away only if the player is alive again and
            // auto-claim is on (default true).
            if (finalDeathBet != null && finalDeathBet.pending && !currentPlayer.isDead() && plugin.getConfig().getBoolean("item-delivery.auto-claim", true)) {
                plugin.itemDelivery().claim(currentPlayer, false);
            }
        });
    }

    /**
     * Runs last, so cancellation and keep-inventory changes from other listeners are final here.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeathSettle(PlayerDeathEvent event) {
        Player player = event.getEntity();
        DeathBet deathBet = deathBets.remove(player.getUniqueId());
        if (deathBet == null) return;
        // The pattern match covers servers where the death event is Cancellable; otherwise it
        // counts as not cancelled.
        boolean cancelled = event instanceof Cancellable cancellable && cancellable.isCancelled();
        int amount = totalInputAmount(deathBet.bet);
        // Dropping needs an uncancelled death in a DROP-policy world without keep-inventory.
        // addToDrops adds nothing if the clones are already there.
        if (!cancelled && dropBetOnDeath(event)) {
            deathBet.addToDrops(event.getDrops());
            plugin.messages().send(player, "rules.death-dropped", Map.of("amount", Integer.toString(amount)));
            return;
        }
        // Any other outcome takes back the clones added earlier and queues the bet for delivery
        // under the death's world group.
        deathBet.removeFromDrops(event.getDrops());
        plugin.itemDelivery().toPending(player.getUniqueId(), deathBet.bet, deathBet.group);
        deathBet.pending = true;
        plugin.messages().send(player, "delivery-pending-dead", Map.of("amount", Integer.toString(amount)));
    }

    private boolean dropBetOnDeath(PlayerDeathEvent event) {
        return plugin.worldPolicy().deathOffer() == WorldPolicy.DeathOffer.DROP && !event.getKeepInventory();
    }

    /**
     * Holds one death's bet and tracks the clones it put in the drop list, so they can be removed
     * again.
     */
    private static final class DeathBet {
        private final List<ItemStack> bet;
        private final String group;
        /**
         * The exact clone objects added to drops, compared by identity on removal.
         */
        private final List<ItemStack> dropped = new ArrayList<>();
        /**
         * Set once the bet is queued for delivery; the next-tick task reads it to decide on
         * auto-claim.
         */
        private boolean pending;
        private DeathBet(List<ItemStack> bet, String group) { this.bet = bet; this.group = group; }
        private void addToDrops(List<ItemStack> drops) {
            // Adds clones only once, so a second call from onDeathSettle doesn't duplicate the
            // bet.
            if (!dropped.isEmpty()) return;
            for (ItemStack item : bet) {
                ItemStack clone = item.clone();
                drops.add(clone);
                dropped.add(clone);
            }
        }
        private void removeFromDrops(List<ItemStack> drops) {
            if (dropped.isEmpty()) return;
            drops.removeIf(item -> {
                // Uses identity (==), so equal-looking items from the player's own inventory are
                // never removed.
                for (ItemStack drop : dropped) if (drop == item) return true;
                return false;
            });
            dropped.clear();
        }
    }

    /**
     * Handles a GUI open that another listener cancelled, which would otherwise leave a session
     * tied to an inventory never shown.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onOpenMonitor(InventoryOpenEvent event) {
        if (!event.isCancelled()) return;
        if (holder(event.getInventory()) == null) return;
        holders.remove(event.getInventory());
        if (!(event.getPlayer() instanceof Player player)) return;
        UpgraderSession session = sessions.get(player.getUniqueId());
        // Only matters if the cancelled inventory is the one the session was switching to.
        if (session == null || session.inventory() != event.getInventory()) return;
        session.switching(false);
        Inventory currentTop = player.getOpenInventory().getTopInventory();
        GuiHolder currentHolder = holder(currentTop);
        // If the player still sees one of their own GUIs, the session and holder are re-pointed to
        // it and nothing is returned.
        if (currentHolder != null && player.getUniqueId().equals(currentHolder.playerId())) {
            session.inventory(currentTop);
            holders.put(currentTop, currentHolder);
            return;
        }
        // Otherwise, unless rolling, the unseen inventory is emptied, the session ends and the
        // inputs go back.
        if (session.rolling()) return;
        event.getInventory().clear();
        sessions.remove(player.getUniqueId());
        returnInputs(player, session.inputs());
    }

    private void syncInputAndRenderIfCurrent(Player player, UpgraderSession session, Inventory source) {
        // Stops the deferred drag sync if, during the tick, the session ended, a roll started or a
        // different inventory was opened.
        if (sessions.get(player.getUniqueId()) != session || session.rolling() || session.inventory() != source) return;
        if (!isMainInventory(session)) return;
        syncInputFromMain(player, session);
        renderMain(session);
    }

    /**
     * Rebuilds the session inputs from the six slots, replacing the old list. GUI items are
     * deleted. Disallowed or upgrader items, and items the InputFilter rejects, are taken out of
     * the slot and returned. Only accepted items are cloned into the bet.
     */
    private void syncInputFromMain(Player player, UpgraderSession session) {
        Inventory inv = session.inventory();
        if (inv == null || !isMainInventory(session)) return;
        List<ItemStack> accepted = new ArrayList<>();
        boolean deniedItem = false;
        String filterKey = null;
        for (int slot : INPUT_SLOTS) {
            ItemStack item = inv.getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            if (isGuiItem(item)) {
                inv.setItem(slot, null);
                continue;
            }
            if (!plugin.itemRegistry().isAllowed(item.getType()) || plugin.upgraderItem().isUpgrader(item)) {
                inv.setItem(slot, null);
                returnInput(player, item);
                deniedItem = true;
                continue;
            }
            // When several items fail the filter, only the message key of the last one is sent.
            InputFilter.Verdict verdict = inputFilter.check(item);
            if (verdict != InputFilter.Verdict.OK) {
                inv.setItem(slot, null);
                returnInput(player, item);
                filterKey = inputFilter.messageKey(verdict);
                continue;
            }
            accepted.add(item.clone());
        }
        session.inputs(accepted);
        if (deniedItem) plugin.messages().send(player, "blocked-input");
        if (filterKey != null) plugin.messages().send(player, filterKey);
    }

    /**
     * Checks run in a fixed order, each able to stop the attempt: world use, inputs, target,
     * target policy, same-item rules, cooldown, minimum chance, bet fingerprint, confirmation and
     * the attempt event. Only then is the outcome rolled and the in-flight record begun. The roll
     * happens here, before any animation.
     */
    private void startAttempt(Player player, UpgraderSession session, ChallengeMode challengeMode) {
        if (!plugin.worldPolicy().checkUse(player)) return;
        List<ItemStack> inputs = session.inputs();
        Material target = session.target();
        ItemStack targetItem = session.targetItem();
        if (inputs.isEmpty()) { plugin.messages().send(player, "input-needed"); renderMain(session); return; }
        if (target == null || targetItem == null || targetItem.getType().isAir()) { plugin.messages().send(player, "target-needed"); renderMain(session); return; }
        // The catalog is refreshed before the target check, so the check sees current rules.
        refreshSelectorCatalog();
        if (!targetPolicy.targetAllowed(target, targetItem, session.specialTargetType(), session.specialTargetKey())) {
            session.target(null);
            ux.disarm(player.getUniqueId());
            plugin.messages().send(player, "target-blocked");
            renderMain(session);
            player.updateInventory();
            return;
        }
        int sameAmount = sameTargetAmount(inputs, targetItem);
        // True only when every input is the target item, for example 5 of the target out of 5
        // total.
        boolean sameOnly = sameAmount > 0 && sameAmount == totalInputAmount(inputs);
        if (sameOnly && sameAmount >= maxOutputAmount(target)) {
            plugin.messages().send(player, "same-item-full");
            renderMain(session);
            return;
        }
        // Output must be more than the same-item input count. With 3 target items in the bet and
        // output 3, output becomes 4 and the player has to click again.
        if (sameAmount > 0 && session.outputAmount() <= sameAmount) {
            session.outputAmount(sameAmount + 1);
            plugin.messages().send(player, "same-item-min", Map.of("amount", Integer.toString(session.outputAmount())));
            ux.disarm(player.getUniqueId());
            renderMain(session);
            plugin.messages().send(player, "ux.click-again");
            return;
        }
        // A negative cooldown-seconds counts as 0; the default of 3 gives 3000 ms.
        long cooldownMs = Math.max(0, plugin.getConfig().getInt("cooldown-seconds", 3)) * 1000L;
        long now = System.currentTimeMillis();
        long remainingMs = lastAttemptAt.getOrDefault(player.getUniqueId(), 0L) + cooldownMs - now;
        if (remainingMs > 0 && !player.hasPermission("upgrader.bypass.cooldown")) {
            // Rounds up to whole seconds, at least 1. Example: 1800 ms left gives (1800+999)/1000
            // = 2.
            plugin.messages().send(player, "cooldown", Map.of("seconds", Long.toString(Math.max(1, (remainingMs + 999) / 1000))));
            return;
        }
        // Clamped before calculating, so the chance and the shown output match the amount actually
        // used.
        clampOutputAmount(session);
        int outputAmount = session.outputAmount();
        ProbabilityResult result = plugin.probabilityEngine().calculate(inputs, targetItem, outputAmount);
        if (plugin.probabilityEngine().belowMinimum(result)) {
            plugin.messages().send(player, "chance-too-low", Map.of("min", plugin.probabilityEngine().minimumPercent()));
            renderMain(session);
            return;
        }
        ChanceView view = chanceView(player.getUniqueId(), result);
        String signature = betFingerprint(session, inputs, view);
        if (!ux.matchesSeen(player.getUniqueId(), signature)) {
            // The bet changed under the player's finger (chance/input/target): abort, never roll on stale state.
            ux.disarm(player.getUniqueId());
            renderMain(session);
            player.updateInventory();
            plugin.messages().send(player, "ux.bet-changed");
            return;
        }
        // Confirmation is tied to the fingerprint of this bet. The slot passed is 41 for SLOTS and
        // 39 for ROULETTE.
        if (!confirmRollIfNeeded(player, session, view, signature, challengeMode == ChallengeMode.SLOTS ? 41 : 39)) {
            return;
        }
        ProbabilityResult normalResult = result;
        ProbabilityResult rollResult = UpgraderEvents.fireAttempt(plugin, player, inputs, targetItem, outputAmount, normalResult);
        // A null result means the attempt event stopped the attempt, and nothing has been taken
        // yet.
        if (rollResult == null) {
            renderMain(session);
            return;
        }
        // Compared by identity. If a listener replaced the result, the boost is applied to that
        // result rather than the precomputed boosted view.
        boolean listenerModified = rollResult != normalResult;
        ProbabilityResult effectiveResult = rollResult;
        String transferId = UUID.randomUUID().toString();
        if (view.boostApplies() && plugin.playerSettingsStore().consumeLuckBoost(player.getUniqueId())) {
            // Charge marked in-flight: refunded on a failed begin().
            plugin.playerSettingsStore().markInflightBoost(player.getUniqueId(), transferId);
            effectiveResult = listenerModified ? boostedResult(effectiveResult) : view.boosted();
            plugin.messages().send(player, "luck-boost-used", Map.of("chance", effectiveResult.percent()));
        } else if (view.boostEnabled() && view.boostCharges() > 0 && !view.boostUseful()) {
            // The player had a charge available, but it was not used.
            plugin.messages().send(player, "ux.boost-not-used");
        }
        // The outcome is fixed here; the roulette track and animation only show it.
        boolean success = plugin.probabilityEngine().roll(effectiveResult);
        ItemStack output = finalOutputItem(session, targetItem);

        // The in-flight record is begun before the inputs are removed or the animation starts;
        // if it cannot be begun, the attempt never starts.
        if (!plugin.inflight().begin(transferId, player, inputs)) {
            // Any boost charge taken for this transfer is given back, and the inputs stay in the
            // session.
            plugin.playerSettingsStore().refundInflightBoost(player.getUniqueId(), transferId);
            plugin.messages().send(player, "attempt-unsafe");
            renderMain(session);
            return;
        }

        // Inputs leave the session only after begin succeeded.
        session.clearInput();
        // Snapshot of the inputs of this attempt.
        session.attemptInputs(inputs);
        session.rolling(true); // keeps close handling from returning the inputs
        session.inflightId(transferId);
        // Set only once the attempt really starts, so stopped or failed attempts don't trigger the
        // cooldown.
        lastAttemptAt.put(player.getUniqueId(), now);
        session.lastSafeLocation(player.getLocation());
        if (session.inventory() != null) {
            for (int slot : INPUT_SLOTS) session.inventory().setItem(slot, null);
            // Slot 20 is an input slot, just emptied, so the processing pane holds it during the
            // roll.
            session.inventory().setItem(20, named(Material.RED_STAINED_GLASS_PANE, t("gui.processing"), List.of(t("gui.processing-lore"))));
            session.inventory().setItem(39, named(Material.ORANGE_DYE, t("gui.spinning"), List.of(t("gui.animation-note"))));
        }
        plugin.itemDelivery().savePlayerData(player);
        animate(player, session, new AttemptResult(
                effectiveResult,
                success,
                null,
                output,
                player.getName(),
                player.getUniqueId(),
                player.getLocation(),
                inputs,
                inputSummary(inputs),
                challengeMode,
                randomRouletteTrack(success)
        ));
    }

    /**
     * The roulette view opens first. Each run is at least 14 base steps plus two to four extra
     * laps of the track.
     */
    private void animate(Player player, UpgraderSession session, AttemptResult result) {
        openRoulette(player, session, result);
        int baseSteps = Math.max(14, plugin.getConfig().getInt("animation.steps", 28));
        int trackSize = result.rouletteTrack().length;
        // nextInt(2, 5) excludes 5, so 2, 3 or 4 laps. With 28 steps and a 20-entry track, 3 laps
        // gives 28 + 60 = 88 spins.
        int extraLaps = ThreadLocalRandom.current().nextInt(2, 5);
        int finalSpins = baseSteps + (extraLaps * trackSize);
        // Skipping starts the schedule at frame baseSteps instead of 0; the spin target is the
        // same either way.
        if (skipAnimationFor(player)) {
            scheduleRouletteFrame(session, result, baseSteps, baseSteps, finalSpins);
        } else {
            scheduleRouletteFrame(session, result, 0, baseSteps, finalSpins);
        }
    }
}
