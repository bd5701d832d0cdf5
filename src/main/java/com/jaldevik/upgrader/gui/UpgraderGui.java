/*
 * Runs the upgrader's chest-style screens for each player, keeping one UpgraderSession per UUID
 * and one GuiHolder per created inventory so any inventory can be traced back to its screen type.
 * Every open path follows the same order: set the session's switching flag, create a 54-slot
 * inventory owned by a new holder, register it in holders, point the session at it, store the
 * player's location, render, open, and clear switching on the next tick. Public entry points go
 * through sessionFor, which refuses while an attempt is rolling and first copies the main screen's
 * input slots into the session. shutdown drains every session, refunding attempts in progress and
 * either handing staked items back or queuing them for later delivery.
 */
package com.jaldevik.upgrader.gui;
import com.jaldevik.upgrader.UpgraderPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class UpgraderGui implements Listener {

    /**
     * Holds one player's staked items at death, plus the exact clone instances it added to a drop
     * list, so those clones can later be found and removed by reference.
     */
    private static final class DeathBet {
        private final List<ItemStack> bet;
        private final String group;
        private final List<ItemStack> dropped = new ArrayList<>();
        private boolean pending;

        private DeathBet(List<ItemStack> bet, String group) {
            this.bet = bet;
            this.group = group;
        }

        /**
         * Idempotent: once clones are recorded, later calls add nothing. For a bet of two stacks,
         * the first call appends two clones to drops and remembers both; a second call returns at
         * once. With an empty bet nothing is recorded, so a later call runs the loop again but
         * still adds nothing.
         */
        private void addToDrops(List<ItemStack> drops) {
            if (!dropped.isEmpty()) {
                return;
            }
            for (ItemStack original : bet) {
                // Cloning keeps the drop list from sharing instances with bet, so changes to
                // dropped stacks never alter the stored stake.
                ItemStack copy = original.clone();
                drops.add(copy);
                dropped.add(copy);
            }
        }

        /**
         * Removes only the clones this record added, matched by reference (==) rather than equals,
         * so an identical-looking stack from another source stays in the list. Clearing dropped
         * afterwards lets addToDrops add fresh clones again.
         */
        private void removeFromDrops(List<ItemStack> drops) {
            if (dropped.isEmpty()) {
                return;
            }
            // Each candidate is checked against every tracked clone. Cost is drops size times
            // dropped size, which is small for one player's stake.
            drops.removeIf(candidate -> {
                for (ItemStack tracked : dropped) {
                    if (tracked == candidate) {
                        return true;
                    }
                }
                return false;
            });
            dropped.clear();
        }
    }

    /**
     * A particle cosmetic: its id, a risk label, an int win count, a primary particle, an optional
     * secondary particle (null for "happy"), and the menu icon.
     */
    private record ParticleStyle(String id, String risk, int requiredWins, Particle primary, Particle secondary, Material icon) { }

    private record FireworkStyle(String id, String risk, int requiredWins, Material icon) {
        /**
         * Always returns 0 to 2. star and burst give level+1 clamped to [1,2] (level 0 gives 1,
         * level 4 gives 2). royal and galaxy always give 2. Any other id clamps level to [0,2]
         * (level -1 gives 0, level 1 gives 1).
         */
        private int power(int level) {
            return switch (id) {
                case "star", "burst" -> Math.max(1, Math.min(2, level + 1));
                case "royal", "galaxy" -> 2;
                default -> Math.max(0, Math.min(2, level));
            };
        }
    }

    /**
     * Picks the attempt animation style; openRoulette uses it to choose the window title.
     */
    private enum ChallengeMode { ROULETTE, SLOTS }

    /**
     * All screens are six rows of nine, so slot = row * 9 + column, ranging 0 to 53.
     */
    private static final int MAIN_SIZE = 54;
    private static final int SELECTOR_SIZE = 54;
    private static final int CATEGORIES_SIZE = 54;
    private static final int ROULETTE_SIZE = 54;
    private static final int ADMIN_SIZE = 54;

    /**
     * Slot constants are read per screen, so equal numbers on different screens (20 for input and
     * profile stats, 40 for repeat and skip-animation) do not clash. INPUT_SLOTS is a 3x2 block at
     * columns 1 to 3 of rows 2 and 3.
     */
    private static final int INPUT_SLOT = 20;
    private static final int[] INPUT_SLOTS = {19, 20, 21, 28, 29, 30};
    private static final int SELECT_SLOT = 14;
    private static final int TARGET_SLOT = 23;
    private static final int PREVIEW_SLOT = 32;
    private static final int AMOUNT_MINUS_SLOT = 16;
    private static final int AMOUNT_SLOT = 25;
    private static final int AMOUNT_PLUS_SLOT = 34;
    private static final int ROLL_SLOT = 39;
    private static final int SLOTS_ROLL_SLOT = 41;
    private static final int PROFILE_SLOT = 49;
    private static final int PROFILE_STATS_SLOT = 20;
    private static final int PROFILE_PARTICLES_SLOT = 22;
    private static final int PROFILE_FIREWORKS_SLOT = 24;
    private static final int PROFILE_BOOST_SLOT = 31;
    private static final int PROFILE_HISTORY_SLOT = 38;
    private static final int PROFILE_SEASON_SLOT = 42;
    private static final int COSMETIC_TOGGLE_SLOT = 48;
    private static final int AMOUNT_MIN_SLOT = 15;
    private static final int AMOUNT_MAX_ALLOWED_SLOT = 24;
    private static final int AMOUNT_STEP_SLOT = 33;
    private static final int BOOST_TOGGLE_SLOT = 38;
    private static final int PROFILE_SKIP_ANIMATION_SLOT = 40;
    private static final int REPEAT_SLOT = 40;
    private static final String SKIP_ANIMATION_PERMISSION = "upgrader.skipanimation";
    /**
     * ROULETTE_STRIP[ROULETTE_CENTER_INDEX] is slot 22, the same value as ROULETTE_CENTER_SLOT, so
     * these three constants must be changed together.
     */
    private static final int ROULETTE_CENTER_SLOT = 22;
    private static final int ROULETTE_CENTER_INDEX = 3;
    private static final int[] ROULETTE_STRIP = {19, 20, 21, 22, 23, 24, 25};
    private static final int[] ROULETTE_INPUT_DISPLAY_SLOTS = {10, 11, 12, 14, 15};
    /**
     * Three reels, each a vertical column of three slots: column 2 (11, 20, 29), column 4 (13, 22,
     * 31) and column 6 (15, 24, 33), rows 1 to 3.
     */
    private static final int[][] SLOT_REEL_SLOTS = {{11, 20, 29}, {13, 22, 31}, {15, 24, 33}};
    /**
     * Twelve panes: seven lime and five red, ending on lime. FAIL_TRACK below is also twelve long
     * but has five lime and seven red, ending on red.
     */
    private static final Material[] SUCCESS_TRACK = {
        Material.LIME_STAINED_GLASS_PANE, Material.RED_STAINED_GLASS_PANE, Material.LIME_STAINED_GLASS_PANE,
        Material.LIME_STAINED_GLASS_PANE, Material.RED_STAINED_GLASS_PANE, Material.LIME_STAINED_GLASS_PANE,
        Material.RED_STAINED_GLASS_PANE, Material.RED_STAINED_GLASS_PANE, Material.LIME_STAINED_GLASS_PANE,
        Material.RED_STAINED_GLASS_PANE, Material.LIME_STAINED_GLASS_PANE, Material.LIME_STAINED_GLASS_PANE
    };
    private static final Material[] FAIL_TRACK = {
        Material.RED_STAINED_GLASS_PANE, Material.LIME_STAINED_GLASS_PANE, Material.RED_STAINED_GLASS_PANE,
        Material.RED_STAINED_GLASS_PANE, Material.LIME_STAINED_GLASS_PANE, Material.RED_STAINED_GLASS_PANE,
        Material.LIME_STAINED_GLASS_PANE, Material.RED_STAINED_GLASS_PANE, Material.RED_STAINED_GLASS_PANE,
        Material.LIME_STAINED_GLASS_PANE, Material.LIME_STAINED_GLASS_PANE, Material.RED_STAINED_GLASS_PANE
    };
    /**
     * Bottom-row controls sit in slots 45 to 53.
     */
    private static final int PREV_SLOT = 45;
    private static final int HELP_SLOT = 48;
    private static final int BACK_SLOT = 49;
    private static final int NEXT_SLOT = 53;
    private static final int CATEGORY_SLOT = 50;
    private static final int SELECTOR_SORT_SLOT = 46;
    private static final int SELECTOR_MULTIPLIER_SLOT = 47;
    private static final int SELECTOR_HIDE_SLOT = 51;
    private static final int SELECTOR_FILTER_SLOT = 52;
    private static final int SELECTOR_NO_RESULTS_SLOT = 22;
    private static final int ADMIN_LANG_ES_SLOT = 20;
    private static final int ADMIN_ITEMS_SLOT = 22;
    private static final int ADMIN_LANG_EN_SLOT = 24;
    private static final int ADMIN_ALLOW_HAND_SLOT = 29;
    private static final int ADMIN_BLOCK_HAND_SLOT = 31;
    private static final int ADMIN_REMOVE_HAND_SLOT = 33;
    private static final int ADMIN_MODE_SLOT = 40;
    private static final int ADMIN_RELOAD_SLOT = 48;
    private static final int ADMIN_BACK_SLOT = 49;
    private static final int ADMIN_FIREWORKS_SLOT = 50;
    private static final int ADMIN_SOUNDS_SLOT = 51;
    private static final int ADMIN_PARTICLES_SLOT = 52;
    private static final int ADMIN_STATS_SLOT = 45;
    private static final int ADMIN_CLICK_MODE_SLOT = 50;
    /**
     * Immutable list, in this order.
     */
    private static final List<String> ADMIN_CLICK_MODES = List.of("normal", "allow", "block", "reset");

    /**
     * Thirteen category ids. CATEGORY_GRID_SLOTS below also has thirteen entries (row 1 columns 1
     * to 7, then row 2 columns 1 to 6), so the two can be paired index for index: "all" with slot
     * 10, "rare" with slot 24.
     */
    private static final String[] CATEGORIES = {
        "all", "blocks", "building", "ores", "armor", "weapons", "tools", "redstone", "farming", "food", "enchanted_books", "potions", "rare"
    };
    private static final int[] CATEGORY_GRID_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24};
    /**
     * Fixed display order. Only "happy" has no secondary particle and a win count of 0.
     */
    private static final ParticleStyle[] PARTICLE_STYLES = {
        new ParticleStyle("happy", "low", 0, Particle.HAPPY_VILLAGER, null, Material.EMERALD),
        new ParticleStyle("spark", "low", 5, Particle.FIREWORK, Particle.HAPPY_VILLAGER, Material.FIREWORK_STAR),
        new ParticleStyle("aura", "medium", 5, Particle.END_ROD, Particle.HAPPY_VILLAGER, Material.END_ROD),
        new ParticleStyle("flame", "high", 5, Particle.FLAME, Particle.FIREWORK, Material.BLAZE_POWDER),
        new ParticleStyle("soul", "extreme", 3, Particle.SOUL_FIRE_FLAME, Particle.END_ROD, Material.SOUL_LANTERN),
        new ParticleStyle("legendary", "extreme", 8, Particle.FIREWORK, Particle.END_ROD, Material.NETHER_STAR)
    };
    /**
     * Same ids-by-risk layout as PARTICLE_STYLES: two low entries, then medium, high, and two
     * extreme entries, with the same win counts in the same positions.
     */
    private static final FireworkStyle[] FIREWORK_STYLES = {
        new FireworkStyle("aqua", "low", 0, Material.FIREWORK_ROCKET),
        new FireworkStyle("lime", "low", 5, Material.LIME_DYE),
        new FireworkStyle("star", "medium", 5, Material.NETHER_STAR),
        new FireworkStyle("burst", "high", 5, Material.FIRE_CHARGE),
        new FireworkStyle("royal", "extreme", 3, Material.AMETHYST_SHARD),
        new FireworkStyle("galaxy", "extreme", 8, Material.DRAGON_BREATH)
    };

    private final UpgraderPlugin plugin;
    /**
     * Sessions are created lazily in sessionFor and removed only by shutdown.
     */
    private final Map<UUID, UpgraderSession> sessions = new HashMap<>();
    /**
     * Keyed by instance identity, not equals, so each inventory created here maps to exactly its
     * own holder.
     */
    private final Map<Inventory, GuiHolder> holders = new IdentityHashMap<>();
    private final Map<UUID, Long> lastAttemptAt = new HashMap<>();
    private final UxState ux = new UxState();
    private final Map<UUID, DeathBet> deathBets = new HashMap<>();
    /**
     * Built once per plugin under the "gui_item" key in the plugin's namespace.
     */
    private final NamespacedKey guiItemKey;
    private final InputFilter inputFilter;
    private final SelectorCatalog selectorCatalog = new SelectorCatalog();
    private final TargetPolicy targetPolicy;

    public UpgraderGui(UpgraderPlugin plugin) {
        this.plugin = plugin;
        this.guiItemKey = new NamespacedKey(plugin, "gui_item");
        this.inputFilter = new InputFilter(plugin);
        this.targetPolicy = new TargetPolicy(plugin);
    }

    // Returns the player's session, or null while an attempt is still rolling. When the
    // main screen is open, its input slots are synced into the session first.
    private UpgraderSession sessionFor(Player player) {
        // computeIfAbsent creates a fresh session from the UUID on first use. A null return tells
        // every caller to stop without opening anything.
        UpgraderSession session = sessions.computeIfAbsent(player.getUniqueId(), UpgraderSession::new);
        if (session.rolling()) {
            plugin.messages().send(player, "attempt-in-progress");
            return null;
        }
        // Must run before the caller replaces session.inventory(); only the main screen holds the
        // input slots, so items placed there would otherwise not be carried into the session.
        if (isMainInventory(session)) {
            syncInputFromMain(player, session);
        }
        return session;
    }

    public void openMain(Player player) {
        // The world-policy check runs before sessionFor, so a denied player's session is neither
        // created nor synced.
        if (!plugin.worldPolicy().checkUse(player)) {
            return;
        }
        UpgraderSession session = sessionFor(player);
        if (session == null) {
            return;
        }
        openMain(player, session);
    }

    public void openSelector(Player player, String filter, int page) {
        if (!plugin.worldPolicy().checkUse(player)) {
            return;
        }
        UpgraderSession session = sessionFor(player);
        if (session == null) {
            return;
        }
        // Stored on the session before opening, because renderSelector builds the page from
        // session state.
        session.filter(filter);
        session.page(page);
        openSelector(player, session);
    }

    public void openAdmin(Player player) {
        // Unlike openMain and openSelector, no world-policy check runs here; the rolling guard in
        // sessionFor is the only gate.
        UpgraderSession session = sessionFor(player);
        if (session == null) {
            return;
        }
        session.switching(true);
        GuiHolder holder = new GuiHolder(GuiHolder.Type.ADMIN, player.getUniqueId());
        Inventory inventory = Bukkit.createInventory(holder, ADMIN_SIZE, t("gui.admin-title"));
        holder.inventory(inventory);
        holders.put(inventory, holder);
        session.inventory(inventory);
        session.lastSafeLocation(player.getLocation());
        renderAdmin(player, session);
        player.openInventory(inventory);
        Bukkit.getScheduler().runTask(plugin, () -> session.switching(false));
    }

    public void openAdminItems(Player player, String filter, int page) {
        UpgraderSession session = sessionFor(player);
        if (session == null) {
            return;
        }
        session.filter(filter);
        session.page(page);
        openAdminItems(player, session);
    }

    // Shutdown: anything still inside the upgrader is a stake. Refund in-flight attempts
    // and return input-slot items when the player is online; otherwise stash everything
    // into pending delivery keyed to their last safe location's world group.
    public void shutdown() {
        // Iterates over a copy of the keys because sessions.remove inside a loop over keySet()
        // would throw ConcurrentModificationException.
        for (UUID uuid : new ArrayList<>(sessions.keySet())) {
            UpgraderSession session = sessions.remove(uuid);
            if (session == null) {
                continue;
            }
            Player player = Bukkit.getPlayer(uuid);
            List<ItemStack> inputs;
            boolean rolling = session.rolling();
            // While rolling, the stake lives in attemptInputs rather than inputs. It is taken and
            // nulled, rolling is cleared, and any in-flight boost is refunded before endInflight,
            // so the attempt cannot be settled again.
            if (rolling) {
                inputs = session.attemptInputs();
                session.attemptInputs(null);
                session.rolling(false);
                if (session.inflightId() != null) {
                    plugin.playerSettingsStore().refundInflightBoost(uuid, session.inflightId());
                }
                endInflight(session, uuid);
            } else {
                // getPlayer gives null for offline players, so the main-screen sync only happens
                // for someone connected who is looking at the main screen.
                if (player != null && isMainInventory(session)) {
                    syncInputFromMain(player, session);
                }
                inputs = session.inputs();
                session.clearInput();
            }
            Inventory inventory = session.inventory();
            // Cleared after the stake has been captured, so the same items are not both returned
            // and left visible in the screen.
            if (inventory != null) {
                inventory.clear();
            }
            // Online players get their items directly, with the GUI closed first if it is showing.
            // Anyone else gets them queued as pending, under the world group of the location saved
            // on the last open.
            if (player != null && player.isOnline()) {
                if (viewingUpgraderGui(player)) {
                    player.closeInventory();
                }
                returnInputs(player, inputs);
                if (rolling) {
                    plugin.messages().send(player, "attempt-refunded-shutdown");
                }
            } else {
                plugin.itemDelivery().toPending(uuid, inputs,
                        plugin.worldPolicy().group(session.lastSafeLocation()));
            }
        }
        // Runs after the loop, so every holder entry is gone once all sessions have been drained.
        holders.clear();
    }

    public boolean closeForRules(Player player) {
        // Uses get rather than sessionFor, so a player who never opened the GUI gets no session
        // created here.
        UpgraderSession session = sessions.get(player.getUniqueId());
        // Returns true only when a screen was actually closed. It never closes mid-attempt, so a
        // rule change cannot interrupt a roll.
        if (session == null || session.rolling() || !viewingUpgraderGui(player)) {
            return false;
        }
        player.closeInventory();
        return true;
    }

    // Whether the player's open top inventory is one of this GUI's screens.
    private boolean viewingUpgraderGui(Player player) {
        return holder(player.getOpenInventory().getTopInventory()) != null;
    }

    private boolean isMainInventory(UpgraderSession session) {
        // Looks at the last screen this GUI assigned to the session, which may no longer be on the
        // player's screen.
        GuiHolder holder = holder(session.inventory());
        return holder != null && holder.type() == GuiHolder.Type.MAIN;
    }

    // ===== Inventory builders =====

    private void openMain(Player player, UpgraderSession session) {
        // The switching flag is cleared on the next tick, once the new screen is open.
        session.switching(true);
        GuiHolder holder = new GuiHolder(GuiHolder.Type.MAIN, player.getUniqueId());
        Inventory inventory = Bukkit.createInventory(holder, MAIN_SIZE, t("gui.main-title"));
        holder.inventory(inventory);
        holders.put(inventory, holder);
        session.inventory(inventory);
        // Refreshed on every open; shutdown uses it to choose the pending-delivery group when the
        // player is offline.
        session.lastSafeLocation(player.getLocation());
        renderMain(session);
        player.openInventory(inventory);
        Bukkit.getScheduler().runTask(plugin, () -> session.switching(false));
    }

    private void openSelector(Player player, UpgraderSession session) {
        session.switching(true);
        GuiHolder holder = new GuiHolder(GuiHolder.Type.SELECTOR, player.getUniqueId());
        Inventory inventory = Bukkit.createInventory(holder, SELECTOR_SIZE, t("gui.selector-title"));
        holder.inventory(inventory);
        holders.put(inventory, holder);
        session.inventory(inventory);
        session.lastSafeLocation(player.getLocation());
        renderSelector(session);
        player.openInventory(inventory);
        Bukkit.getScheduler().runTask(plugin, () -> session.switching(false));
    }

    private void openProfile(Player player, UpgraderSession session) {
        session.switching(true);
        GuiHolder holder = new GuiHolder(GuiHolder.Type.PROFILE, player.getUniqueId());
        Inventory inventory = Bukkit.createInventory(holder, MAIN_SIZE, t("gui.profile-title"));
        holder.inventory(inventory);
        holders.put(inventory, holder);
        session.inventory(inventory);
        session.lastSafeLocation(player.getLocation());
        renderProfile(player, session);
        player.openInventory(inventory);
        Bukkit.getScheduler().runTask(plugin, () -> session.switching(false));
    }

    private void openCosmetics(Player player, UpgraderSession session, GuiHolder.Type type) {
        session.switching(true);
        GuiHolder holder = new GuiHolder(type, player.getUniqueId());
        // COSMETIC_PARTICLES gets the particles title; any other type passed in gets the fireworks
        // title.
        Inventory inventory = Bukkit.createInventory(holder, MAIN_SIZE, type == GuiHolder.Type.COSMETIC_PARTICLES ? t("gui.particles-title") : t("gui.fireworks-title"));
        holder.inventory(inventory);
        holders.put(inventory, holder);
        session.inventory(inventory);
        session.lastSafeLocation(player.getLocation());
        renderCosmetics(player, session, type);
        player.openInventory(inventory);
        Bukkit.getScheduler().runTask(plugin, () -> session.switching(false));
    }

    private void openHistory(Player player, UpgraderSession session) {
        session.switching(true);
        GuiHolder holder = new GuiHolder(GuiHolder.Type.HISTORY, player.getUniqueId());
        Inventory inventory = Bukkit.createInventory(holder, MAIN_SIZE, t("gui.history-title"));
        holder.inventory(inventory);
        holders.put(inventory, holder);
        session.inventory(inventory);
        session.lastSafeLocation(player.getLocation());
        renderHistory(player, session);
        player.openInventory(inventory);
        Bukkit.getScheduler().runTask(plugin, () -> session.switching(false));
    }

    private void openSeason(Player player, UpgraderSession session) {
        session.switching(true);
        GuiHolder holder = new GuiHolder(GuiHolder.Type.SEASON, player.getUniqueId());
        Inventory inventory = Bukkit.createInventory(holder, MAIN_SIZE, t("gui.season-title"));
        holder.inventory(inventory);
        holders.put(inventory, holder);
        session.inventory(inventory);
        session.lastSafeLocation(player.getLocation());
        renderSeason(session);
        player.openInventory(inventory);
        Bukkit.getScheduler().runTask(plugin, () -> session.switching(false));
    }

    private void openCategories(Player player, UpgraderSession session) {
        session.switching(true);
        GuiHolder holder = new GuiHolder(GuiHolder.Type.CATEGORIES, player.getUniqueId());
        Inventory inventory = Bukkit.createInventory(holder, CATEGORIES_SIZE, t("gui.categories-title"));
        holder.inventory(inventory);
        holders.put(inventory, holder);
        session.inventory(inventory);
        session.lastSafeLocation(player.getLocation());
        renderCategories(session);
        player.openInventory(inventory);
        Bukkit.getScheduler().runTask(plugin, () -> session.switching(false));
    }

    private void openAdminItems(Player player, UpgraderSession session) {
        session.switching(true);
        GuiHolder holder = new GuiHolder(GuiHolder.Type.ADMIN_ITEMS, player.getUniqueId());
        Inventory inventory = Bukkit.createInventory(holder, ADMIN_SIZE, t("gui.admin-items-title"));
        holder.inventory(inventory);
        holders.put(inventory, holder);
        session.inventory(inventory);
        session.lastSafeLocation(player.getLocation());
        renderAdminItems(player, session);
        player.openInventory(inventory);
        Bukkit.getScheduler().runTask(plugin, () -> session.switching(false));
    }

    private void openRoulette(Player player, UpgraderSession session, AttemptResult result) {
        // Unlike the other open methods, this one does not update lastSafeLocation, so shutdown
        // falls back to the location stored when the previous screen was opened.
        session.switching(true);
        GuiHolder holder = new GuiHolder(GuiHolder.Type.ROULETTE, player.getUniqueId());
        // SLOTS gets the slots title; ROULETTE gets the roulette title.
        Inventory inventory = Bukkit.createInventory(holder, ROULETTE_SIZE, result.mode() == ChallengeMode.SLOTS ? t("gui.slots-title") : t("gui.roulette-title"));
        holder.inventory(inventory);
        holders.put(inventory, holder);
        session.inventory(inventory);
        // The screen is rendered once, with 0 and false, before it is shown to the player.
        renderAttempt(session, result, 0, false);
        player.openInventory(inventory);
        Bukkit.getScheduler().runTask(plugin, () -> session.switching(false));
    }
}
