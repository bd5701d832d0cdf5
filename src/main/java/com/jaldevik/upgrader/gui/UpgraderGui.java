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
import com.jaldevik.upgrader.Permissions;
import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.compat.CosmeticFireworkListener;
import com.jaldevik.upgrader.compat.EnchantmentCompat;
import com.jaldevik.upgrader.compat.MaterialCompat;
import com.jaldevik.upgrader.compat.TooltipCompat;
import com.jaldevik.upgrader.data.ItemData;
import com.jaldevik.upgrader.data.ItemRegistry;
import com.jaldevik.upgrader.engine.DifficultyResult;
import com.jaldevik.upgrader.engine.ProbabilityEngine;
import com.jaldevik.upgrader.engine.ProbabilityResult;
import com.jaldevik.upgrader.event.UpgraderEvents;
import com.jaldevik.upgrader.luck.LuckSettings;
import com.jaldevik.upgrader.rules.WorldPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Firework;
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
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;

@SuppressWarnings("deprecation")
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
     * A style unlocks once the player has requiredWins wins at the given risk. secondary may be
     * null, and spawnCosmeticParticles checks for that before using it.
     */
    private record ParticleStyle(String id, String risk, int requiredWins, Particle primary, Particle secondary, Material icon) {}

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
     * SLOTS selects the reel layout and a countdown marker. Any other mode uses the roulette
     * strip.
     */
    private enum ChallengeMode {
        ROULETTE,
        SLOTS
    }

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
    /**
     * A 3-wide, 2-tall block in a 9-column chest grid: slot 19 is row 2, column 1 (2*9+1), and 30
     * is row 3, column 3.
     */
    private static final int[] INPUT_SLOTS = {
            19, 20, 21,
            28, 29, 30
    };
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
     * Cycle order for the admin item-list click mode; "normal" means the click type chooses the
     * action.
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
    /**
     * Thirteen chest slots, one per category in the same order: columns 1 to 7 of the second row,
     * then columns 1 to 6 of the third. For example, "rare" (index 12) is shown in slot 24.
     */
    private static final int[] CATEGORY_GRID_SLOTS = {10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24};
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

    /**
     * Single source for config, stores, messages, the probability engine and the scheduler owner
     * used below.
     */
    private final UpgraderPlugin plugin;
    /**
     * At most one session per player. finishAttempt checks identity against this map so a delayed
     * callback for a replaced session does nothing.
     */
    private final Map<UUID, UpgraderSession> sessions = new HashMap<>();
    /**
     * Identity map, so a lookup matches the very Inventory object rather than an equal one;
     * holder() uses it only when the inventory's own holder is not a GuiHolder.
     */
    private final Map<Inventory, GuiHolder> holders = new IdentityHashMap<>();
    /**
     * Start time in milliseconds of each player's last attempt that actually began; read by the
     * cooldown check.
     */
    private final Map<UUID, Long> lastAttemptAt = new HashMap<>();
    /**
     * Per-player UX state keyed by UUID: the amount step, the last seen fingerprint and any armed
     * confirmation; onQuitUx clears it.
     */
    private final UxState ux = new UxState();
    /**
     * Filled by onDeath and drained by onDeathSettle within one death event.
     */
    private final Map<UUID, DeathBet> deathBets = new HashMap<>();
    /**
     * Key under which markGuiItem stores a byte flag; isGuiItem only checks that the key is
     * present, never its value.
     */
    private final NamespacedKey guiItemKey;
    private final InputFilter inputFilter;
    /**
     * Holds the selector rows and per-player preferences; when its refresh reports a change,
     * targetPolicy is reloaded.
     */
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

    /*
     * Builds every screen of the upgrader's chest menus: the main bet screen, the profile, the
     * history, the season ranking, the cosmetic pickers and the paged target selector. Each render
     * method takes the session's inventory, returns at once if it is null, clears it and then repaints
     * every slot from session state and the plugin's stores, so each call is a full redraw rather than
     * a patch. The main screen and the selector both ask the probability engine for chances built from
     * the session's inputs, a target and an output amount. The shared UxState supplies per-player
     * settings such as the click step.
     */

    /**
     * Built only by buildSpecialTargets, where type is book_random, book_exact, potion_random or
     * potion_exact, and key is the enchantment id (plus ":level" for exact books) or the potion
     * material name plus ":" and a family or type name.
     */
    private record SpecialTarget(ItemStack item, String type, String key, List<String> lore) {
        // Replaces null components with empty values and keeps defensive copies.
        private SpecialTarget {
            item = item == null ? new ItemStack(Material.AIR) : item.clone();
            type = type == null ? "" : type;
            key = key == null ? "" : key;
            lore = lore == null ? List.of() : List.copyOf(lore);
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

		inventory.setItem(SELECT_SLOT, named(Material.COMPASS, t("gui.select-target"), List.of(plugin.messages().text("selector-help"))));
        Material target = session.target();
        if (target == null) {
            inventory.setItem(TARGET_SLOT, named(Material.GRAY_DYE, t("gui.no-target"), List.of(t("gui.no-target-lore"))));
        } else {
            inventory.setItem(TARGET_SLOT, itemIcon(session.targetItem(), List.of(t("gui.target-selected"))));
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
		inventory.setItem(AMOUNT_MINUS_SLOT, named(Material.RED_DYE, t("gui.amount-minus"), List.of(stepLine, t("ux.right-click-ten"))));
		inventory.setItem(AMOUNT_SLOT, named(Material.CHEST_MINECART, t("gui.amount-name", Map.of("amount", Integer.toString(outputAmount))), List.of(
				t("gui.amount-prize", Map.of("amount", Integer.toString(outputAmount))),
				t("gui.amount-max", Map.of("amount", Integer.toString(maxAmount))),
				stepLine,
				t("ux.right-click-ten")
		)));
		inventory.setItem(AMOUNT_PLUS_SLOT, named(Material.LIME_DYE, t("gui.amount-plus"), List.of(stepLine, t("ux.right-click-ten"))));
		renderUxAmountButtons(inventory, session);
        // Placeholder preview; it is replaced at slot 32 only when both an input and a target
        // exist.
        inventory.setItem(PREVIEW_SLOT, named(Material.PAPER, t("gui.preview-title"), List.of(t("gui.try-missing"))));

		inventory.setItem(PROFILE_SLOT, playerHead(Bukkit.getPlayer(session.playerId()), t("gui.profile"), List.of(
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
			inventory.setItem(PREVIEW_SLOT, named(riskIcon(result.probability()), t("gui.preview-title"), List.of(
					t("gui.chance", Map.of("value", result.percent())),
					t("gui.preview-risk", Map.of("risk", riskLabel(result.probability()))),
					t("gui.value-summary", Map.of("input", shortNumber(result.inputValue()), "output", shortNumber(result.outputValue()))),
					t("gui.preview-note")
			)));
		}

		inventory.setItem(ROLL_SLOT, tryButton);
        // The clock copies the try button's lore, so it always shows the same breakdown; if the
        // button has no meta or no lore it falls back to the missing-bet line.
        inventory.setItem(SLOTS_ROLL_SLOT, named(Material.CLOCK, t("gui.try-slots-name"), tryButton.getItemMeta() != null && tryButton.getItemMeta().hasLore() ? tryButton.getItemMeta().getLore() : List.of(t("gui.try-missing"))));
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
        inventory.setItem(PROFILE_STATS_SLOT, named(Material.PAPER, t("gui.profile-stats"), List.of(
                t("gui.profile-attempts", Map.of("amount", Long.toString(attempts))),
                t("gui.profile-wins", Map.of("amount", Long.toString(wins))),
                t("gui.profile-losses", Map.of("amount", Long.toString(losses))),
                t("gui.profile-winrate", Map.of("value", round(winRate)))
        )));
        // The icon and the name both come from the player's currently selected style, so this
        // button always reflects the active choice.
        inventory.setItem(PROFILE_PARTICLES_SLOT, named(selectedParticleStyle(uuid).icon(), t("gui.user-particles"), List.of(
                t("gui.cosmetic-current", Map.of("name", cosmeticName("particle", selectedParticleStyle(uuid).id()))),
                t("gui.profile-open-cosmetics")
        )));
        inventory.setItem(PROFILE_FIREWORKS_SLOT, named(selectedFireworkStyle(uuid).icon(), t("gui.user-fireworks"), List.of(
                t("gui.cosmetic-current", Map.of("name", cosmeticName("firework", selectedFireworkStyle(uuid).id()))),
                t("gui.profile-open-cosmetics")
        )));
        inventory.setItem(PROFILE_BOOST_SLOT, named(Material.EMERALD, t("gui.luck-boost"), luckBoostProfileLore(luckBoosts)));
        inventory.setItem(PROFILE_HISTORY_SLOT, named(Material.WRITABLE_BOOK, t("gui.history"), List.of(t("gui.history-lore-1"), t("gui.history-lore-2"))));
        inventory.setItem(PROFILE_SEASON_SLOT, named(Material.GOLDEN_HELMET, t("gui.season"), List.of(t("gui.season-current", Map.of("season", plugin.statsStore().currentSeasonKey())), t("gui.season-lore"))));
        renderSkipAnimationToggle(inventory, player);
        inventory.setItem(BACK_SLOT, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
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
        inventory.setItem(BACK_SLOT, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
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
        inventory.setItem(BACK_SLOT, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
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
            inventory.setItem(COSMETIC_TOGGLE_SLOT, named(enabled ? Material.LIME_DYE : Material.GRAY_DYE, t("gui.user-particles"), List.of(
                    t("gui.user-particles-status", Map.of("status", enabled ? t("gui.admin-enabled") : t("gui.admin-disabled"))),
                    enabled ? t("gui.user-particles-disable") : t("gui.user-particles-enable")
            )));
        } else {
            for (int i = 0; i < FIREWORK_STYLES.length && i < slots.length; i++) {
                FireworkStyle style = FIREWORK_STYLES[i];
                inventory.setItem(slots[i], cosmeticItem(uuid, "firework", style.id(), style.icon(), style.risk(), style.requiredWins(), selectedFireworkStyle(uuid).id()));
            }
            boolean enabled = plugin.playerSettingsStore().fireworksEnabled(uuid);
            inventory.setItem(COSMETIC_TOGGLE_SLOT, named(enabled ? Material.LIME_DYE : Material.GRAY_DYE, t("gui.user-fireworks"), List.of(
                    t("gui.user-fireworks-status", Map.of("status", enabled ? t("gui.admin-enabled") : t("gui.admin-disabled"))),
                    enabled ? t("gui.user-fireworks-disable") : t("gui.user-fireworks-enable")
            )));
        }
        inventory.setItem(BACK_SLOT, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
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

    /*
     * Builds the chest-inventory screens of the upgrader GUI: the target selector's control row, the
     * category picker, the admin settings panel and a paged admin list of every item material. Each
     * render method clears or fills a session's inventory by fixed slot numbers and reads live state
     * from the plugin's config, item registry and stats store, so it must be called again after that
     * state changes. Selector listings come from SelectorCatalog entries built here, either from the
     * item registry or from generated enchanted-book and potion targets, and are always sorted
     * case-insensitively by display name. Text is resolved through translation keys.
     */

    /**
     * Both safePage and pages are shown plus one, so callers pass the last page index rather than
     * a page count: safePage 0 with pages 2 displays page 1 of 3.
     */
    private void renderSelectorControls(Inventory inventory, UpgraderSession session, int safePage, int pages, boolean empty) {
        Map<String, String> pageValues = Map.of("page", Integer.toString(safePage + 1), "pages", Integer.toString(pages + 1));
        inventory.setItem(PREV_SLOT, named(Material.ARROW, t("gui.prev"), List.of(t("gui.page", pageValues))));
        inventory.setItem(HELP_SLOT, named(Material.OAK_SIGN, t("gui.search"), List.of(plugin.messages().text("selector-help"))));
        inventory.setItem(BACK_SLOT, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
        inventory.setItem(CATEGORY_SLOT, named(categoryIcon(session.category()), t("gui.category-name", Map.of("category", categoryLabel(session.category()))), List.of(t("gui.category-current", Map.of("category", categoryLabel(session.category()))), t("gui.category-open"))));
        inventory.setItem(NEXT_SLOT, named(Material.ARROW, t("gui.next"), List.of(t("gui.page", pageValues))));

        SelectorCatalog.Prefs prefs = selectorCatalog.prefs(session.playerId());
        boolean hasInput = session.hasInput();
        List<String> sortLore = new ArrayList<>();
        sortLore.add(t("selector.sort-lore"));
        List<String> multiplierLore = new ArrayList<>();
        multiplierLore.add(t("selector.min-multiplier-lore"));
        List<String> hideLore = new ArrayList<>();
        hideLore.add(t("selector.hide-lore"));
        // Sort, minimum-multiplier and hide buttons get an extra warning line while the session
        // has no input item, since their effect depends on it.
        if (!hasInput) {
            sortLore.add(t("selector.needs-input"));
            multiplierLore.add(t("selector.needs-input"));
            hideLore.add(t("selector.needs-input"));
        }
        inventory.setItem(SELECTOR_SORT_SLOT, named(Material.HOPPER, t("selector.sort-name", Map.of("mode", t("selector.sort-mode-" + prefs.sort().name().toLowerCase(Locale.ROOT)))), sortLore));
        // A minimum multiplier of zero or below means the filter is off; 3 would be labelled "x3"
        // and use a gold ingot instead of a nugget.
        String multiplierText = prefs.minMultiplier() <= 0 ? t("selector.min-multiplier-off") : "x" + prefs.minMultiplier();
        inventory.setItem(SELECTOR_MULTIPLIER_SLOT, named(prefs.minMultiplier() > 0 ? Material.GOLD_INGOT : Material.GOLD_NUGGET,
                t("selector.min-multiplier-name", Map.of("value", multiplierText)), multiplierLore));
        inventory.setItem(SELECTOR_HIDE_SLOT, named(prefs.hideImpossible() ? Material.ENDER_EYE : Material.ENDER_PEARL,
                t("selector.hide-name", Map.of("status", t(prefs.hideImpossible() ? "ux.on" : "ux.off"))), hideLore));

        // A null filter is treated as empty, and surrounding spaces are ignored, so a filter of
        // only spaces shows no filter tag.
        String filter = session.filter() == null ? "" : session.filter().trim();
        if (!filter.isEmpty()) {
            inventory.setItem(SELECTOR_FILTER_SLOT, named(Material.NAME_TAG, t("selector.filter-name", Map.of("filter", filter)),
                    List.of(t("selector.filter-lore"))));
        }

        // When the page has no entries, slot 22 explains why by listing each active cause: text
        // filter, hidden impossible targets or multiplier limit.
        if (empty) {
            List<String> reasons = new ArrayList<>();
            if (!filter.isEmpty()) {
                reasons.add(t("selector.no-results-filter", Map.of("filter", filter)));
            }
            if (hasInput && prefs.hideImpossible()) {
                reasons.add(t("selector.no-results-hide"));
            }
            if (hasInput && prefs.minMultiplier() > 0) {
                reasons.add(t("selector.no-results-multiplier"));
            }
            // The category hint is added whenever no other cause applies, so the list is never
            // empty, and also whenever a category narrower than "all" is selected.
            if (reasons.isEmpty() || !"all".equals(normalCategory(session.category()))) {
                reasons.add(t("selector.no-results-category"));
            }
            inventory.setItem(SELECTOR_NO_RESULTS_SLOT, named(Material.BARRIER, t("selector.no-results-name"), reasons));
        }
    }

    private void renderCategories(UpgraderSession session) {
        Inventory inventory = session.inventory();
        if (inventory == null) {
            return;
        }
        inventory.clear();
        fillBorder(inventory);
        inventory.setItem(4, named(Material.COMPASS, t("gui.categories-title"), List.of(t("gui.category-current", Map.of("category", categoryLabel(session.category()))), t("gui.category-pick"))));

        // Stops at the shorter of the two arrays so a missing slot never throws.
        for (int index = 0; index < CATEGORIES.length && index < CATEGORY_GRID_SLOTS.length; index++) {
            String category = CATEGORIES[index];
            // Each category's count uses the session's current text filter, so the numbers match
            // what the selector would show after choosing it.
            int count = isSpecialCategory(category)
                    ? SelectorCatalog.count(specialTargetEntries(category), session.filter())
                    : SelectorCatalog.count(selectorItemEntries(category), session.filter());
            // Compares against the normalized session category so the highlighted entry matches
            // the one the selector actually uses.
            boolean selected = category.equals(normalCategory(session.category()));
            List<String> lore = new ArrayList<>();
            lore.add(t("gui.category-count", Map.of("count", Integer.toString(count))));
            lore.add(selected ? t("gui.category-selected") : t("gui.category-click"));
            inventory.setItem(CATEGORY_GRID_SLOTS[index], named(categoryIcon(category), t("gui.category-name", Map.of("category", categoryLabel(category))), lore));
        }
        inventory.setItem(HELP_SLOT, named(Material.OAK_SIGN, t("gui.search"), List.of(plugin.messages().text("selector-help"))));
        inventory.setItem(BACK_SLOT, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
    }

    private void renderAdmin(Player player, UpgraderSession session) {
        Inventory inventory = session.inventory();
        if (inventory == null) {
            return;
        }
        inventory.clear();
        fillBorder(inventory);
        // Falls back to "es" both when the key is missing and when it is null, and lowercases so
        // the "es"/"en" checks below match regardless of case.
        String language = plugin.getConfig().getString("language", "es");
        language = language == null ? "es" : language.toLowerCase(Locale.ROOT);
        boolean whitelistMode = plugin.itemRegistry().whitelistMode();
        ItemStack hand = player.getInventory().getItemInMainHand();
        // An empty hand or an air item becomes null, which shows the empty-hand label and counts
        // as not allowed.
        Material handMaterial = hand == null || hand.getType().isAir() ? null : hand.getType();
        String handName = handMaterial == null ? t("gui.admin-empty-hand") : itemName(handMaterial);
        boolean handAllowed = handMaterial != null && plugin.itemRegistry().isAllowed(handMaterial);
        boolean fireworksEnabled = plugin.getConfig().getBoolean("fireworks.enabled", true);
        boolean soundsEnabled = plugin.getConfig().getBoolean("sounds.enabled", true);
        boolean particlesEnabled = plugin.getConfig().getBoolean("particles.enabled", true);

        inventory.setItem(4, named(Material.COMMAND_BLOCK, t("gui.admin-header"), List.of(t("gui.admin-header-1"), t("gui.admin-header-2"))));
        inventory.setItem(13, named(Material.BOOK, t("gui.admin-status"), List.of(
                t("gui.admin-current-language", Map.of("language", language)),
                t("gui.admin-current-mode", Map.of("mode", whitelistMode ? t("gui.admin-mode-whitelist") : t("gui.admin-mode-blacklist"))),
                t("gui.admin-current-sounds", Map.of("status", soundsEnabled ? t("gui.admin-enabled") : t("gui.admin-disabled"))),
                t("gui.admin-current-particles", Map.of("status", particlesEnabled ? t("gui.admin-enabled") : t("gui.admin-disabled"))),
                t("gui.admin-current-fireworks", Map.of("status", fireworksEnabled ? t("gui.admin-enabled") : t("gui.admin-disabled"))),
                t("gui.admin-hand", Map.of("item", handName)),
                t(handAllowed ? "gui.admin-hand-allowed" : "gui.admin-hand-blocked")
        )));

        // The selected language button is lime and the other white; any language other than "es"
        // or "en" leaves both white.
        inventory.setItem(ADMIN_LANG_ES_SLOT, named((language.equals("es") ? Material.LIME_CONCRETE : Material.WHITE_CONCRETE), t("gui.admin-language-es"), List.of(t(language.equals("es") ? "gui.admin-selected" : "gui.admin-click-select"))));
        inventory.setItem(ADMIN_LANG_EN_SLOT, named((language.equals("en") ? Material.LIME_CONCRETE : Material.WHITE_CONCRETE), t("gui.admin-language-en"), List.of(t(language.equals("en") ? "gui.admin-selected" : "gui.admin-click-select"))));
        inventory.setItem(ADMIN_ITEMS_SLOT, named(Material.CHEST, t("gui.admin-items"), List.of(t("gui.admin-items-lore-1"), t("gui.admin-items-lore-2"))));

        inventory.setItem(ADMIN_ALLOW_HAND_SLOT, named(Material.EMERALD, t("gui.admin-allow-hand"), List.of(t("gui.admin-affects-hand", Map.of("item", handName)), t("gui.admin-allow-hand-lore"))));
        inventory.setItem(ADMIN_BLOCK_HAND_SLOT, named(Material.REDSTONE_BLOCK, t("gui.admin-block-hand"), List.of(t("gui.admin-affects-hand", Map.of("item", handName)), t("gui.admin-block-hand-lore"))));
        inventory.setItem(ADMIN_REMOVE_HAND_SLOT, named(Material.HOPPER, t("gui.admin-remove-hand"), List.of(t("gui.admin-affects-hand", Map.of("item", handName)), t("gui.admin-remove-hand-lore"))));
        // Icon and lore follow the current list mode: gold block for whitelist, iron block for
        // blacklist.
        inventory.setItem(ADMIN_MODE_SLOT, named(whitelistMode ? Material.GOLD_BLOCK : Material.IRON_BLOCK, t("gui.admin-toggle-mode"), List.of(
                t("gui.admin-current-mode", Map.of("mode", whitelistMode ? t("gui.admin-mode-whitelist") : t("gui.admin-mode-blacklist"))),
                t(whitelistMode ? "gui.admin-whitelist-lore" : "gui.admin-blacklist-lore")
        )));

        inventory.setItem(ADMIN_RELOAD_SLOT, named(Material.ANVIL, t("gui.admin-reload"), List.of(t("gui.admin-reload-lore"))));
        inventory.setItem(ADMIN_BACK_SLOT, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
        // The summary string is appended after a colour prefix as given, without translation.
        inventory.setItem(ADMIN_STATS_SLOT, named(Material.PAPER, t("gui.admin-stats"), List.of(t("gui.admin-stats-lore"), "&7" + plugin.statsStore().summary())));
        inventory.setItem(ADMIN_FIREWORKS_SLOT, named(Material.FIREWORK_ROCKET, t("gui.admin-fireworks"), List.of(t("gui.admin-fireworks-status", Map.of("status", fireworksEnabled ? t("gui.admin-enabled") : t("gui.admin-disabled"))), t(fireworksEnabled ? "gui.admin-fireworks-disable" : "gui.admin-fireworks-enable"))));
        inventory.setItem(ADMIN_SOUNDS_SLOT, named(soundsEnabled ? Material.NOTE_BLOCK : Material.JUKEBOX, t("gui.admin-sounds"), List.of(t("gui.admin-sounds-status", Map.of("status", soundsEnabled ? t("gui.admin-enabled") : t("gui.admin-disabled"))), t(soundsEnabled ? "gui.admin-sounds-disable" : "gui.admin-sounds-enable"))));
        inventory.setItem(ADMIN_PARTICLES_SLOT, named(particlesEnabled ? Material.BLAZE_POWDER : Material.GUNPOWDER, t("gui.admin-particles"), List.of(t("gui.admin-particles-status", Map.of("status", particlesEnabled ? t("gui.admin-enabled") : t("gui.admin-disabled"))), t(particlesEnabled ? "gui.admin-particles-disable" : "gui.admin-particles-enable"))));
    }

    private void renderAdminItems(Player player, UpgraderSession session) {
        Inventory inventory = session.inventory();
        if (inventory == null) {
            return;
        }
        inventory.clear();
        // The top five rows (slots 0 to 44) hold items; row six holds the controls.
        int slots = 45;
        List<Material> items = allAdminMaterials(session.filter());
        int total = items.size();
        // Page count is rounded up and never below one: 100 materials give 3 pages, and zero
        // materials still give one empty page.
        int max = Math.max(1, (int) Math.ceil((double) total / slots));
        int page = session.page();
        // An out-of-range page is clamped to the last page and written back to the session, so
        // later clicks start from the clamped page.
        if (page > max - 1) {
            page = max - 1;
            session.page(page);
        }
        // With 100 materials on page 2 (zero-based), start is 90 and end 100, so ten icons fill
        // slots 0 to 9.
        int start = Math.min(total, page * slots);
        int end = Math.min(total, start + slots);
        for (int index = 0; index < end - start; index++) {
            inventory.setItem(index, adminItemIcon(items.get(start + index), session.adminClickMode()));
        }

        Map<String, String> pageValues = Map.of("page", Integer.toString(page + 1), "pages", Integer.toString(max));
        inventory.setItem(PREV_SLOT, named(Material.ARROW, t("gui.prev"), List.of(t("gui.page", pageValues))));
        inventory.setItem(HELP_SLOT, named(Material.OAK_SIGN, t("gui.admin-search"), List.of(t("gui.admin-search-lore"))));
        inventory.setItem(BACK_SLOT, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
        inventory.setItem(NEXT_SLOT, named(Material.ARROW, t("gui.next"), List.of(t("gui.page", pageValues))));
        inventory.setItem(ADMIN_CLICK_MODE_SLOT, named(adminClickModeIcon(session.adminClickMode()),
                t("gui.admin-click-mode", Map.of("mode", adminClickModeName(session.adminClickMode()))),
                List.of(t("gui.admin-click-mode-lore-1"), t("gui.admin-click-mode-lore-2"))));
    }

    /**
     * Any mode other than allow, block or reset, including normal, gets a gray dye.
     */
    private Material adminClickModeIcon(String mode) {
        return switch (mode) {
            case "allow" -> Material.LIME_DYE;
            case "block" -> Material.RED_DYE;
            case "reset" -> Material.YELLOW_DYE;
            default -> Material.GRAY_DYE;
        };
    }

    private String adminClickModeName(String mode) {
        String safeMode = ADMIN_CLICK_MODES.contains(mode) ? mode : "normal";
        return t("gui.admin-click-mode-" + safeMode);
    }

    /**
     * Lore shows the raw id, the current status and a creative-only note when it applies; a
     * non-normal click mode replaces the three per-button hints with a single line naming what any
     * click will do.
     */
    private ItemStack adminItemIcon(Material material, String mode) {
        List<String> lore = new ArrayList<>();
        lore.add("&8" + ItemRegistry.id(material));
        lore.add(t("gui.admin-item-status", Map.of("status", adminItemStatus(material))));
        if (plugin.itemRegistry().isCreativeOnly(material)) {
            lore.add(t("gui.admin-item-creative"));
        }
        if (mode != null && !"normal".equals(mode)) {
            lore.add(t("gui.admin-click-mode-action", Map.of("mode", adminClickModeName(mode))));
        } else {
            lore.add(t("gui.admin-left-allow"));
            lore.add(t("gui.admin-right-block"));
            lore.add(t("gui.admin-middle-reset"));
        }
        return itemIcon(material, lore);
    }

    /**
     * Checks run in priority order: an explicit block wins over an explicit allow, and whitelist
     * mode marks every other item as not whitelisted before the creative-only default is
     * considered. The creative-only label appears only while block-creative-only-items is on,
     * which defaults to true.
     */
    private String adminItemStatus(Material material) {
        if (plugin.itemRegistry().isBlocked(material)) {
            return t("gui.admin-status-blocked");
        }
        if (plugin.itemRegistry().isExplicitlyAllowed(material)) {
            return t("gui.admin-status-allowed");
        }
        if (plugin.itemRegistry().whitelistMode()) {
            return t("gui.admin-status-not-whitelisted");
        }
        if (plugin.itemRegistry().isCreativeOnly(material) && plugin.getConfig().getBoolean("block-creative-only-items", true)) {
            return t("gui.admin-status-creative-default");
        }
        return t("gui.admin-status-default");
    }

    /**
     * Keeps only obtainable item materials that MaterialCompat reports as available, matching the
     * query case-insensitively against either the registry id or the display name. An empty or
     * null query keeps all of them.
     */
    private List<Material> allAdminMaterials(String search) {
        String query = search == null ? "" : search.toLowerCase(Locale.ROOT).trim();
        List<Material> values = new ArrayList<>();
        for (Material material : Material.values()) {
            if (!material.isItem() || material.isAir() || !MaterialCompat.isAvailable(material)) {
                continue;
            }
            String id = ItemRegistry.id(material).toLowerCase(Locale.ROOT);
            String name = itemName(material).toLowerCase(Locale.ROOT);
            if (query.isEmpty() || id.contains(query) || name.contains(query)) {
                values.add(material);
            }
        }
        // Sorted by display name ignoring case, which sets the order the admin pages show.
        values.sort((first, second) -> itemName(first).compareToIgnoreCase(itemName(second)));
        return values;
    }

    private List<ItemData> selectorItems(String filter, String category) {
        return SelectorCatalog.filter(selectorItemEntries(category), filter);
    }

    /**
     * Entries for one category are requested under the key "items:" plus the normalized category,
     * with a builder that keeps registry items whose material fits the category and makes their id
     * and display name searchable.
     */
    private List<SelectorCatalog.Entry<ItemData>> selectorItemEntries(String category) {
        refreshSelectorCatalog();
        String normalized = normalCategory(category);
        return selectorCatalog.base("items:" + normalized, () -> {
            List<Map.Entry<String, SelectorCatalog.Entry<ItemData>>> entries = new ArrayList<>();
            for (ItemData data : plugin.itemRegistry().items()) {
                if (!matchesCategory(data.material(), normalized)) {
                    continue;
                }
                String name = itemName(data.material());
                // The display name is paired with each entry only so sortedEntries can order by
                // it; it is dropped from the result.
                entries.add(Map.entry(name, new SelectorCatalog.Entry<>(data, SelectorCatalog.searchText(data.id(), name))));
            }
            return sortedEntries(entries);
        });
    }

    private List<SpecialTarget> specialTargets(String filter, String category) {
        return SelectorCatalog.filter(specialTargetEntries(category), filter);
    }

    /**
     * Same scheme as selectorItemEntries but under a "special:" key, using buildSpecialTargets for
     * enchanted books and potions.
     */
    private List<SelectorCatalog.Entry<SpecialTarget>> specialTargetEntries(String category) {
        refreshSelectorCatalog();
        String normalized = normalCategory(category);
        return selectorCatalog.base("special:" + normalized, () -> buildSpecialTargets(normalized));
    }

    /**
     * Only enchanted_books and potions produce entries; any other category returns an empty list.
     */
    private List<SelectorCatalog.Entry<SpecialTarget>> buildSpecialTargets(String category) {
        List<Map.Entry<String, SelectorCatalog.Entry<SpecialTarget>>> entries = new ArrayList<>();
        if ("enchanted_books".equals(category)) {
            // If enchanted books are not allowed at all, no enchantment is examined.
            List<Enchantment> enchantments = targetPolicy.materialAllowed(Material.ENCHANTED_BOOK) ? EnchantmentCompat.all() : List.of();
            for (Enchantment enchantment : enchantments) {
                if (!targetPolicy.enchantmentAllowed(enchantment)) {
                    continue;
                }
                // Levels run from 1 to the enchantment's max level, but at least 1: an enchantment
                // with max level 3 yields one random entry plus exact entries keyed id:1, id:2 and
                // id:3.
                int max = Math.max(1, enchantment.getMaxLevel());
                String name = enchantmentName(enchantment);
                String id = EnchantmentCompat.id(enchantment);
                // The random entry's display item uses the expected level for that maximum, so its
                // icon reflects what a random roll would give.
                ItemStack randomItem = bookTarget(enchantment, expectedRandomBookLevel(max), true);
                addSpecialEntry(entries, new SpecialTarget(randomItem, "book_random", id, randomBookLore(enchantment)), name, id, "book");
                for (int level = 1; level <= max; level++) {
                    ItemStack item = bookTarget(enchantment, level, false);
                    addSpecialEntry(entries, new SpecialTarget(item, "book_exact", id + ":" + level,
                            List.of(t("gui.special-exact-book"), t("gui.special-level", Map.of("level", roman(level))), t("gui.special-specific-chance"))), name + " " + roman(level), id, "book");
                }
            }
        } else if ("potions".equals(category)) {
            // Each of the three potion forms is handled independently, so a disallowed form is
            // skipped without affecting the others.
            for (Material potionMaterial : new Material[]{Material.POTION, Material.SPLASH_POTION, Material.LINGERING_POTION}) {
                if (!targetPolicy.materialAllowed(potionMaterial)) {
                    continue;
                }
                // Collects each distinct family name once, skipping water; only the keys decide
                // which random entries exist, because the shown potion comes from
                // representativePotionType.
                Map<String, PotionType> families = new HashMap<>();
                for (PotionType potionType : PotionType.values()) {
                    if (potionType == PotionType.WATER) {
                        continue;
                    }
                    families.putIfAbsent(potionFamily(potionType), potionType);
                }
                // HashMap order is unpredictable here, but sortedEntries reorders everything by
                // name afterwards.
                for (Map.Entry<String, PotionType> family : families.entrySet()) {
                    if (!targetPolicy.potionFamilyAllowed(family.getKey())) {
                        continue;
                    }
                    PotionType representative = representativePotionType(family.getKey());
                    ItemStack item = potionTarget(potionMaterial, representative, true);
                    addSpecialEntry(entries, new SpecialTarget(item, "potion_random", potionMaterial.name() + ":" + family.getKey(), randomPotionLore(family.getKey(), representative)),
                            itemName(potionMaterial) + " " + potionName(representative), potionMaterial.name(), family.getKey());
                }
                // Exact entries cover every PotionType the policy allows, one per form, keyed by
                // form name and type name.
                for (PotionType potionType : PotionType.values()) {
                    if (!targetPolicy.potionAllowed(potionType)) {
                        continue;
                    }
                    ItemStack item = potionTarget(potionMaterial, potionType, false);
                    addSpecialEntry(entries, new SpecialTarget(item, "potion_exact", potionMaterial.name() + ":" + potionType.name(),
                            List.of(t("gui.special-exact-potion"), t("gui.special-potion-variant", Map.of("variant", potionName(potionType))), t("gui.special-specific-chance"))),
                            itemName(potionMaterial) + " " + potionName(potionType), potionMaterial.name(), potionType.name());
                }
            }
        }
        return sortedEntries(entries);
    }

    /**
     * The search text is the caller's display parts followed by the item's display name and the
     * target key: parts "Sharpness III", "sharpness" and "book" become five searchable parts.
     */
    private void addSpecialEntry(List<Map.Entry<String, SelectorCatalog.Entry<SpecialTarget>>> entries, SpecialTarget target, String... displayParts) {
        String name = itemName(target.item());
        String[] parts = Arrays.copyOf(displayParts, displayParts.length + 2);
        parts[displayParts.length] = name;
        parts[displayParts.length + 1] = target.key();
        entries.add(Map.entry(name, new SelectorCatalog.Entry<>(target, SelectorCatalog.searchText(parts))));
    }

    /**
     * Orders by the paired display name ignoring case, then strips the names; List.sort is stable,
     * so entries with equal names keep their insertion order.
     */
    private static <T> List<SelectorCatalog.Entry<T>> sortedEntries(List<Map.Entry<String, SelectorCatalog.Entry<T>>> entries) {
        entries.sort((first, second) -> first.getKey().compareToIgnoreCase(second.getKey()));
        List<SelectorCatalog.Entry<T>> sorted = new ArrayList<>(entries.size());
        for (Map.Entry<String, SelectorCatalog.Entry<T>> entry : entries) {
            sorted.add(entry.getValue());
        }
        return sorted;
    }

    /*
     * Routes every click in the upgrader's chest menus to a handler for the screen that was clicked.
     * onClick finds the screen through the inventory holder and the player's session in a map keyed by
     * UUID. It applies shared guards, such as no session, a roll in progress or a blocked click type.
     * It then passes the click to one per-screen handler. Those handlers cancel the click, change the
     * session or player settings, and re-render or open another screen. The category helpers filter
     * materials by substrings of their enum names for the item selector, and the pagination logic
     * there uses the page and category stored in the session.
     */

    /**
     * Tests the material's enum name against substrings, so one material can match several
     * categories. For example, SHIELD is in both armor and weapons, and REDSTONE is in both ores
     * and redstone. "all", "enchanted_books" and any unknown value reach the default branch and
     * match every material.
     */
    private boolean matchesCategory(Material material, String category) {
        String normal = normalCategory(category);
        String id = material.name();
        return switch (normal) {
            case "blocks" -> material.isBlock();
            case "building" -> material.isBlock() && isBuildingBlock(id);
            // These substring tests are broad as written: "IRON" also
            // matches IRON_BARS and "GOLD" also matches GOLDEN_APPLE, because any name containing
            // the text counts.
            case "ores" -> id.contains("DIAMOND")
                || id.contains("EMERALD")
                || id.contains("IRON")
                || id.contains("GOLD")
                || id.contains("NETHERITE")
                || id.contains("LAPIS")
                || id.contains("REDSTONE")
                || id.contains("COAL")
                || id.contains("COPPER")
                || id.contains("ORE")
                || id.contains("QUARTZ");
            case "armor" -> id.endsWith("_HELMET")
                || id.endsWith("_CHESTPLATE")
                || id.endsWith("_LEGGINGS")
                || id.endsWith("_BOOTS")
                || id.equals("ELYTRA")
                || id.equals("SHIELD")
                || id.equals("TURTLE_HELMET");
            case "combat", "weapons" -> id.endsWith("_SWORD")
                || id.contains("BOW")
                || id.contains("ARROW")
                || id.equals("SHIELD")
                || id.equals("TRIDENT")
                || id.equals("MACE")
                || id.equals("CROSSBOW");
            case "tools" -> id.endsWith("_PICKAXE")
                || id.endsWith("_AXE")
                || id.endsWith("_SHOVEL")
                || id.endsWith("_HOE")
                || id.equals("SHEARS")
                || id.equals("FISHING_ROD")
                || id.equals("FLINT_AND_STEEL")
                || id.equals("BRUSH")
                || id.equals("COMPASS")
                || id.equals("CLOCK");
            case "redstone" -> id.contains("REDSTONE")
                || id.contains("PISTON")
                || id.contains("REPEATER")
                || id.contains("COMPARATOR")
                || id.contains("HOPPER")
                || id.contains("DROPPER")
                || id.contains("DISPENSER")
                || id.contains("OBSERVER")
                || id.contains("RAIL")
                || id.contains("MINECART")
                || id.contains("BUTTON")
                || id.contains("LEVER")
                || id.contains("PRESSURE_PLATE")
                || id.contains("TRIPWIRE")
                || id.contains("DAYLIGHT_DETECTOR")
                || id.contains("TARGET")
                || id.contains("SCULK_SENSOR");
            case "farming" -> id.contains("SEEDS")
                || id.contains("SAPLING")
                || id.contains("CARROT")
                || id.contains("POTATO")
                || id.contains("WHEAT")
                || id.contains("BEETROOT")
                || id.contains("PUMPKIN")
                || id.contains("MELON")
                || id.contains("SUGAR_CANE")
                || id.contains("CACTUS")
                || id.contains("BAMBOO")
                || id.contains("COCOA")
                || id.contains("KELP")
                || id.contains("BONE_MEAL")
                || id.contains("MUSHROOM")
                || id.contains("FLOWER")
                || id.contains("FUNGUS")
                || id.contains("NETHER_WART");
            case "rare" -> id.equals("ELYTRA")
                || id.equals("TOTEM_OF_UNDYING")
                || id.equals("NETHER_STAR")
                || id.equals("BEACON")
                || id.equals("ENCHANTED_GOLDEN_APPLE")
                || id.contains("SHULKER")
                || id.contains("DRAGON")
                || id.contains("HEART_OF_THE_SEA")
                || id.endsWith("_SPAWN_EGG")
                || id.endsWith("_SMITHING_TEMPLATE")
                || id.equals("TRIDENT")
                || id.equals("MACE");
            // Food covers every edible material plus any name containing POTION or CAKE, so
            // potions appear under both food and potions.
            case "food" -> material.isEdible() || id.contains("POTION") || id.contains("CAKE");
            case "potions" -> id.contains("POTION")
                || id.equals("GLASS_BOTTLE")
                || id.equals("BREWING_STAND")
                || id.equals("BLAZE_POWDER")
                || id.equals("FERMENTED_SPIDER_EYE")
                || id.equals("GHAST_TEAR")
                || id.equals("RABBIT_FOOT")
                || id.equals("GLISTERING_MELON_SLICE")
                || id.equals("MAGMA_CREAM")
                || id.equals("NETHER_WART");
            default -> true;
        };
    }

    /**
     * Builds the translation key from the normalized name, so "ORES" becomes "gui.category-ores"
     * and null or an unknown name becomes "gui.category-all".
     */
    private String categoryLabel(String category) {
        return t("gui.category-" + normalCategory(category));
    }

    private Material categoryIcon(String category) {
        return switch (normalCategory(category)) {
            case "blocks" -> Material.GRASS_BLOCK;
            case "building" -> Material.BRICKS;
            case "ores" -> Material.DIAMOND;
            case "armor" -> Material.DIAMOND_CHESTPLATE;
            case "combat", "weapons" -> Material.DIAMOND_SWORD;
            case "tools" -> Material.DIAMOND_PICKAXE;
            case "redstone" -> Material.REDSTONE;
            case "farming" -> Material.WHEAT;
            case "rare" -> Material.NETHER_STAR;
            case "food" -> Material.GOLDEN_CARROT;
            case "enchanted_books" -> Material.ENCHANTED_BOOK;
            case "potions" -> Material.POTION;
            default -> Material.COMPASS;
        };
    }

    private String normalCategory(String value) {
        if (value == null || value.isBlank()) {
            return "all";
        }
        String lower = value.toLowerCase(Locale.ROOT);
        for (String category : CATEGORIES) {
            if (category.equals(lower)) {
                return lower;
            }
        }
        return "all";
    }

    /**
     * These two categories read their entries from specialRows instead of the material-based
     * selectorRows; the selector handler chooses between the two with this check.
     */
    private boolean isSpecialCategory(String category) {
        String normal = normalCategory(category);
        return "enchanted_books".equals(normal) || "potions".equals(normal);
    }

    /**
     * Only called together with material.isBlock(), so a non-block item whose name contains one of
     * these words, such as a door item that is not a block, does not count as building.
     */
    private boolean isBuildingBlock(String id) {
        return id.contains("STONE")
            || id.contains("BRICK")
            || id.contains("CONCRETE")
            || id.contains("TERRACOTTA")
            || id.contains("GLASS")
            || id.contains("PLANKS")
            || id.contains("LOG")
            || id.contains("WOOD")
            || id.contains("SLAB")
            || id.contains("STAIRS")
            || id.contains("WALL")
            || id.contains("FENCE")
            || id.contains("DOOR")
            || id.contains("TRAPDOOR")
            || id.contains("SANDSTONE")
            || id.contains("QUARTZ")
            || id.contains("PRISMARINE")
            || id.contains("DEEPSLATE")
            || id.contains("COPPER")
            || id.contains("BLACKSTONE")
            || id.contains("BASALT")
            || id.contains("PURPUR")
            || id.contains("NYLIUM")
            || id.contains("WOOL")
            || id.contains("CARPET");
    }

    /**
     * HIGHEST priority runs this handler after lower-priority listeners, so its cancel decision
     * comes late in the chain. The guards run in order: clicks by non-players and inventories
     * without a GUI holder are ignored, then clicks with no session or during a roll are
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        GuiHolder holder = holder(event.getInventory());
        if (holder == null) {
            return;
        }
        UpgraderSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            event.setCancelled(true);
            return;
        }
        if (session.rolling()) {
            event.setCancelled(true);
            return;
        }
        // Shift, double-click, number-key and offhand-swap clicks are blocked everywhere except on
        // the main screen's amount buttons. There amountStep reads the click type to choose a step
        // size, so those clicks have to get through.
        boolean allowed = holder.type() == GuiHolder.Type.MAIN && isAmountButton(event.getRawSlot());
        if (!allowed && (event.isShiftClick()
            || event.getClick() == ClickType.DOUBLE_CLICK
            || event.getClick() == ClickType.NUMBER_KEY
            || event.getClick() == ClickType.SWAP_OFFHAND)) {
            event.setCancelled(true);
            return;
        }
        // The roulette screen is display-only; every click on it is cancelled.
        if (holder.type() == GuiHolder.Type.ROULETTE) {
            event.setCancelled(true);
            return;
        }
        if (holder.type() == GuiHolder.Type.MAIN) {
            handleMainClick(event, player, session);
        } else if (holder.type() == GuiHolder.Type.PROFILE) {
            handleProfileClick(event, player, session);
        } else if (holder.type() == GuiHolder.Type.COSMETIC_PARTICLES
            || holder.type() == GuiHolder.Type.COSMETIC_FIREWORKS) {
            handleCosmeticsClick(event, player, session, holder.type());
        } else if (holder.type() == GuiHolder.Type.HISTORY || holder.type() == GuiHolder.Type.SEASON) {
            // History and season screens are read-only; slot 49 on either returns to the profile.
            event.setCancelled(true);
            if (event.getRawSlot() == BACK_SLOT) {
                openProfile(player, session);
            }
        } else if (holder.type() == GuiHolder.Type.ADMIN) {
            handleAdminClick(event, player, session);
        } else if (holder.type() == GuiHolder.Type.ADMIN_ITEMS) {
            handleAdminItemsClick(event, player, session);
        } else if (holder.type() == GuiHolder.Type.CATEGORIES) {
            handleCategoriesClick(event, player, session);
        } else {
            // Every holder type not matched above, including the selector itself, is handled as
            // the selector.
            handleSelectorClick(event, player, session);
        }
    }

    /**
     * Raw slots 54 and above belong to the player's own inventory. This handler returns without
     * cancelling them, so the player can still pick up items to place into the input slots.
     */
    private void handleMainClick(InventoryClickEvent event, Player player, UpgraderSession session) {
        int slot = event.getRawSlot();
        if (slot >= MAIN_SIZE) {
            return;
        }
        // Input slots stay uncancelled so items really move; only middle and creative clicks are
        // blocked. The sync runs one tick later because the server applies the click to the
        // inventory only after the event returns. Reading it now would give the contents from
        // before the click.
        if (isInputSlot(slot)) {
            if (event.getClick() == ClickType.MIDDLE || event.getClick() == ClickType.CREATIVE) {
                event.setCancelled(true);
                return;
            }
            Inventory top = event.getInventory();
            Bukkit.getScheduler().runTask(plugin, () -> syncInputAndRenderIfCurrent(player, session, top));
            return;
        }
        // Every non-input slot is cancelled before the button checks, so no button item can be
        // taken even when the slot matches no button.
        event.setCancelled(true);
        if (slot == SELECT_SLOT || slot == TARGET_SLOT) {
            // Input is copied from the inventory into the session before any screen change, so
            // items placed this tick are not lost when another screen is opened.
            syncInputFromMain(player, session);
            openSelector(player, session);
            return;
        }
        // Slot 16 lowers the output amount and slots 25 and 34 raise it. A step of 1 from the
        // click type is replaced by the player's preferred step. For example, a click that gives
        // step 1 with a preferred step of 8 on slot 16 changes the amount by -8. A middle or drop
        // click resets the amount to the minimum instead.
        if (slot == AMOUNT_MINUS_SLOT || slot == AMOUNT_PLUS_SLOT || slot == AMOUNT_SLOT) {
            syncInputFromMain(player, session);
            int direction = slot == AMOUNT_MINUS_SLOT ? -1 : 1;
            int step = amountStep(event.getClick());
            if (step == 1) {
                step = ux.step(player.getUniqueId());
            }
            if (event.getClick() == ClickType.MIDDLE || event.getClick() == ClickType.DROP) {
                session.outputAmount(minOutputAmount(session));
            } else {
                changeOutputAmount(session, direction * step);
            }
            renderMain(session);
            // After re-rendering, the inventory is resent to the client so the cancelled click
            // does not leave a button visually moved.
            player.updateInventory();
            return;
        }
        // The repeat button returns only when it handled the click; otherwise slot 40 is still
        // offered to the UX buttons below.
        if (slot == REPEAT_SLOT && handleRepeatClick(player, session)) {
            return;
        }
        if (handleUxMainClick(slot, player, session)) {
            return;
        }
        if (slot == PROFILE_SLOT) {
            syncInputFromMain(player, session);
            openProfile(player, session);
            return;
        }
        // Slot 39 starts a roulette attempt and slot 41 a slots attempt, each after the input has
        // been synced into the session.
        if (slot == ROLL_SLOT) {
            syncInputFromMain(player, session);
            startAttempt(player, session, ChallengeMode.ROULETTE);
            return;
        }
        if (slot == SLOTS_ROLL_SLOT) {
            syncInputFromMain(player, session);
            startAttempt(player, session, ChallengeMode.SLOTS);
        }
    }

    /**
     * Every click on the profile is cancelled; the slot chosen decides which screen opens or which
     * setting changes.
     */
    private void handleProfileClick(InventoryClickEvent event, Player player, UpgraderSession session) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot >= MAIN_SIZE) {
            return;
        }
        if (slot == PROFILE_PARTICLES_SLOT) {
            openCosmetics(player, session, GuiHolder.Type.COSMETIC_PARTICLES);
            return;
        }
        if (slot == PROFILE_FIREWORKS_SLOT) {
            openCosmetics(player, session, GuiHolder.Type.COSMETIC_FIREWORKS);
            return;
        }
        if (slot == PROFILE_BOOST_SLOT) {
            buyLuckBoost(player);
            renderProfile(player, session);
            return;
        }
        if (slot == PROFILE_HISTORY_SLOT) {
            openHistory(player, session);
            return;
        }
        if (slot == PROFILE_SEASON_SLOT) {
            // The season ranking needs upgrader.top; without it the player gets a message and the
            // screen stays as it is.
            if (!player.hasPermission("upgrader.top")) {
                plugin.messages().send(player, "no-permission");
                return;
            }
            openSeason(player, session);
            return;
        }
        // Without upgrader.skipanimation, slot 40 does nothing. The store returns the new toggle
        // state, which is used both in the message and in the re-render.
        if (slot == PROFILE_SKIP_ANIMATION_SLOT && player.hasPermission(SKIP_ANIMATION_PERMISSION)) {
            boolean enabled = plugin.playerSettingsStore().toggleSkipAnimation(player.getUniqueId());
            plugin.messages().send(player, "ux.skip-toggled", Map.of("status", t(
                enabled ? "ux.on" : "ux.off")));
            renderProfile(player, session);
            return;
        }
        if (slot == BACK_SLOT) {
            openMain(player, session);
        }
    }

    private void handleCosmeticsClick(InventoryClickEvent event, Player player, UpgraderSession session,
                                      GuiHolder.Type type) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot >= MAIN_SIZE) {
            return;
        }
        // Slot 48 toggles whichever effect this screen shows, particles or fireworks, and
        // re-renders so the button shows the new state.
        if (slot == COSMETIC_TOGGLE_SLOT) {
            if (type == GuiHolder.Type.COSMETIC_PARTICLES) {
                boolean enabled = plugin.playerSettingsStore().toggleParticles(player.getUniqueId());
                plugin.messages().send(player, "user-particles-updated",
                    Map.of("status", enabled ? t("gui.admin-enabled") : t("gui.admin-disabled")));
            } else {
                boolean enabled = plugin.playerSettingsStore().toggleFireworks(player.getUniqueId());
                plugin.messages().send(player, "user-fireworks-updated",
                    Map.of("status", enabled ? t("gui.admin-enabled") : t("gui.admin-disabled")));
            }
            renderCosmetics(player, session, type);
            return;
        }
        if (slot == BACK_SLOT) {
            openProfile(player, session);
            return;
        }
        // Slots 10 to 15 map by position to style index i, so slot 12 selects style 2. Slots past
        // the end of the style array do nothing. A style is saved only when cosmeticUnlocked
        // accepts its risk and required wins, and the screen re-renders either way.
        int[] slots = {10, 11, 12, 13, 14, 15};
        for (int i = 0; i < slots.length; i++) {
            if (slot == slots[i]) {
                if (type == GuiHolder.Type.COSMETIC_PARTICLES && i < PARTICLE_STYLES.length) {
                    ParticleStyle style = PARTICLE_STYLES[i];
                    if (cosmeticUnlocked(player.getUniqueId(), style.risk(), style.requiredWins())) {
                        plugin.playerSettingsStore().particleStyle(player.getUniqueId(), style.id());
                        plugin.messages().send(player, "cosmetic-selected", Map.of(
                            "type", t("cosmetic-type-particle"),
                            "name", cosmeticName("particle", style.id())
                        ));
                    } else {
                        plugin.messages().send(player, "cosmetic-locked");
                    }
                    renderCosmetics(player, session, type);
                    return;
                }
                if (type == GuiHolder.Type.COSMETIC_FIREWORKS && i < FIREWORK_STYLES.length) {
                    FireworkStyle style = FIREWORK_STYLES[i];
                    if (cosmeticUnlocked(player.getUniqueId(), style.risk(), style.requiredWins())) {
                        plugin.playerSettingsStore().fireworkStyle(player.getUniqueId(), style.id());
                        plugin.messages().send(player, "cosmetic-selected", Map.of(
                            "type", t("cosmetic-type-firework"),
                            "name", cosmeticName("firework", style.id())
                        ));
                    } else {
                        plugin.messages().send(player, "cosmetic-locked");
                    }
                    renderCosmetics(player, session, type);
                    return;
                }
            }
        }
    }

    private void handleSelectorClick(InventoryClickEvent event, Player player, UpgraderSession session) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot >= SELECTOR_SIZE) {
            return;
        }
        // The page size comes from config, defaults to 45 and is clamped to 9..45, so it always
        // fits inside the 45 grid slots above the navigation row.
        int pageSize = Math.min(45, Math.max(9, plugin.getConfig().getInt("selector-page-size", 45)));
        boolean special = isSpecialCategory(session.category());
        int size = special ? specialRows(session).size() : selectorRows(session).size();
        // maxPage is the last zero-based page. For example, 100 rows at 45 per page give
        // ceil(2.22) - 1 = 2. Zero rows give -1, which is raised to 0.
        int maxPage = Math.max(0, (int) Math.ceil(size / (double) pageSize) - 1);
        // Page turns are ignored while selectorCatalog throttles this player. The page is clamped
        // to 0 on the way down and to maxPage on the way up.
        if (slot == PREV_SLOT) {
            if (selectorCatalog.throttled(player.getUniqueId())) {
                return;
            }
            session.page(Math.max(0, session.page() - 1));
            renderSelector(session);
            return;
        }
        if (slot == NEXT_SLOT) {
            if (selectorCatalog.throttled(player.getUniqueId())) {
                return;
            }
            session.page(Math.min(maxPage, session.page() + 1));
            renderSelector(session);
            return;
        }
        // Option buttons are checked before the navigation slots 48 to 50. A slot the option
        // handler accepts therefore never reaches help, categories or back.
        if (handleSelectorOptionClick(slot, player, session)) {
            return;
        }
        if (slot == HELP_SLOT) {
            plugin.messages().send(player, "selector-help");
            return;
        }
        if (slot == CATEGORY_SLOT) {
            openCategories(player, session);
            return;
        }
        if (slot == BACK_SLOT) {
            openMain(player, session);
            return;
        }
        // Only grid slots below the page size are picks. With a page size of 27, slots 27 to 44
        // are ignored.
        if (slot < 0 || slot >= Math.min(45, pageSize)) {
            return;
        }
        // Maps the clicked slot to a row across pages. For example, page 2 with 45 per page and
        // slot 3 gives index 93.
        int index = session.page() * pageSize + slot;
        if (special) {
            List<SelectorCatalog.Row<SpecialTarget>> rows = specialRows(session);
            if (index < 0 || index >= rows.size()) {
                return;
            }
            SpecialTarget target = rows.get(index).value();
            ItemStack current = event.getCurrentItem();
            // The clicked stack must have the same type as the row computed now. This ignores the
            // click when the rows have changed since the page was rendered.
            if (current == null || current.getType() != target.item().getType()) {
                return;
            }
            session.targetItem(target.item(), target.type(), target.key());
        } else {
            List<SelectorCatalog.Row<ItemData>> rows = selectorRows(session);
            if (index < 0 || index >= rows.size()) {
                return;
            }
            Material picked = rows.get(index).value().material();
            ItemStack current = event.getCurrentItem();
            // Plain materials also have to pass the item registry's allow check at click time, not
            // only when the page was built.
            if (current == null || current.getType() != picked
                || !plugin.itemRegistry().isAllowed(picked)) {
                return;
            }
            session.target(picked);
        }
        // The output amount is clamped again after the target changes, before the main screen
        // reopens with the new target.
        clampOutputAmount(session);
        openMain(player, session);
    }

    private void handleCategoriesClick(InventoryClickEvent event, Player player, UpgraderSession session) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot >= CATEGORIES_SIZE) {
            return;
        }
        if (slot == HELP_SLOT) {
            plugin.messages().send(player, "selector-help");
            return;
        }
        if (slot == BACK_SLOT) {
            openSelector(player, session);
            return;
        }
        // The loop stops at the shorter of the two arrays, so the categories and grid slots stay
        // paired by index. Choosing a category resets the page to 0, so an old page number can't
        // point past the new, possibly shorter, list.
        for (int i = 0; i < CATEGORIES.length && i < CATEGORY_GRID_SLOTS.length; i++) {
            if (slot == CATEGORY_GRID_SLOTS[i]) {
                session.category(CATEGORIES[i]);
                session.page(0);
                openSelector(player, session);
                return;
            }
        }
    }

    /*
     * Runs the upgrader chest GUIs as a Bukkit listener. Players put items in six input slots of a
     * 54-slot main view, pick a target and start an attempt; admins use a panel and an item list to
     * edit material rules and config toggles. Per-player state lives in sessions, keyed by UUID, and
     * holders maps each open GUI inventory by identity to its GuiHolder. The close, quit, death and
     * cancelled-open handlers return a player's inputs unless a roll is in flight. The LOW-priority
     * death handler stores a DeathBet that the MONITOR handler settles later in the same event.
     */

    /**
     * The click is always cancelled, so nothing moves in or out of the panel. Raw slots from 54 up
     * are the player's own inventory and are ignored. Each handled slot changes one setting,
     * reports through warnIfNotSaved and then re-renders.
     */
    private void handleAdminClick(InventoryClickEvent event, Player player, UpgraderSession session) {
        event.setCancelled(true);
        int raw = event.getRawSlot();
        if (raw >= ADMIN_SIZE) return;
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
        if (raw == ADMIN_LANG_ES_SLOT) { warnIfNotSaved(player, setGlobalLanguage("es")); plugin.messages().send(player, "admin-language-updated"); renderAdmin(player, session); return; }
        if (raw == ADMIN_LANG_EN_SLOT) { warnIfNotSaved(player, setGlobalLanguage("en")); plugin.messages().send(player, "admin-language-updated"); renderAdmin(player, session); return; }
        if (raw == ADMIN_ITEMS_SLOT) { openAdminItems(player, session); return; }
        // Slots 29, 31 and 33 act on the material in the player's hand; an empty hand only sends a
        // message.
        if (raw == ADMIN_ALLOW_HAND_SLOT) {
            Material material = handMaterial(player);
            if (material == null) { plugin.messages().send(player, "admin-empty-hand"); return; }
            warnIfNotSaved(player, allowMaterial(material));
            plugin.messages().send(player, "admin-item-allowed", Map.of("item", itemName(material)));
            renderAdmin(player, session);
            return;
        }
        if (raw == ADMIN_BLOCK_HAND_SLOT) {
            Material material = handMaterial(player);
            if (material == null) { plugin.messages().send(player, "admin-empty-hand"); return; }
            warnIfNotSaved(player, blockMaterial(material));
            plugin.messages().send(player, "admin-item-blocked", Map.of("item", itemName(material)));
            renderAdmin(player, session);
            return;
        }
        if (raw == ADMIN_REMOVE_HAND_SLOT) {
            Material material = handMaterial(player);
            if (material == null) { plugin.messages().send(player, "admin-empty-hand"); return; }
            warnIfNotSaved(player, removeMaterialRules(material));
            plugin.messages().send(player, "admin-item-reset", Map.of("item", itemName(material)));
            renderAdmin(player, session);
            return;
        }
        if (raw == ADMIN_MODE_SLOT) { warnIfNotSaved(player, toggleWhitelistMode(player)); renderAdmin(player, session); return; }
        if (raw == ADMIN_RELOAD_SLOT) { plugin.reloadUpgrader(); plugin.messages().send(player, "reloaded"); renderAdmin(player, session); return; }
        if (raw == ADMIN_FIREWORKS_SLOT) {
            // Toggles from the current value with a default of true, so an unset key becomes false
            // on the first click.
            warnIfNotSaved(player, setBooleanConfig("fireworks.enabled", !plugin.getConfig().getBoolean("fireworks.enabled", true)));
            plugin.messages().send(player, "admin-fireworks-updated");
            renderAdmin(player, session);
            return;
        }
        if (raw == ADMIN_SOUNDS_SLOT) {
            warnIfNotSaved(player, setBooleanConfig("sounds.enabled", !plugin.getConfig().getBoolean("sounds.enabled", true)));
            plugin.messages().send(player, "admin-sounds-updated");
            renderAdmin(player, session);
            return;
        }
        if (raw == ADMIN_PARTICLES_SLOT) {
            warnIfNotSaved(player, setBooleanConfig("particles.enabled", !plugin.getConfig().getBoolean("particles.enabled", true)));
            plugin.messages().send(player, "admin-particles-updated");
            renderAdmin(player, session);
            return;
        }
        if (raw == ADMIN_STATS_SLOT) {
            player.sendMessage(color(rawStatsMessage()));
            renderAdmin(player, session);
            return;
        }
        if (raw == ADMIN_BACK_SLOT) { openMain(player, session); }
    }

    /**
     * Pages show 45 materials in raw slots 0 to 44, and the bottom row holds navigation and the
     * mode toggle.
     */
    private void handleAdminItemsClick(InventoryClickEvent event, Player player, UpgraderSession session) {
        event.setCancelled(true);
        int raw = event.getRawSlot();
        if (raw >= ADMIN_SIZE) return;
        if (!player.hasPermission("upgrader.admin.items")) {
            plugin.messages().send(player, "no-permission");
            player.closeInventory();
            return;
        }
        // Example: 100 materials gives ceil(100/45) = 3 pages, so maxPage is 2. An empty list
        // gives -1, which Math.max raises to 0.
        int maxPage = Math.max(0, (int) Math.ceil(allAdminMaterials(session.filter()).size() / 45.0) - 1);
        if (raw == PREV_SLOT) {
            session.page(Math.max(0, session.page() - 1));
            renderAdminItems(player, session);
            return;
        }
        if (raw == NEXT_SLOT) {
            session.page(Math.min(maxPage, session.page() + 1));
            renderAdminItems(player, session);
            return;
        }
        if (raw == HELP_SLOT) {
            plugin.messages().send(player, "admin-search-help");
            return;
        }
        if (raw == BACK_SLOT) { openAdmin(player); return; }
        if (raw == ADMIN_CLICK_MODE_SLOT) {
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
                if (raw < MAIN_SIZE && !isInputSlot(raw)) {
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
        if (!confirmRollIfNeeded(player, session, view, signature, challengeMode == ChallengeMode.SLOTS ? SLOTS_ROLL_SLOT : ROLL_SLOT)) {
            return;
        }
        ProbabilityResult rollResult = UpgraderEvents.fireAttempt(plugin, player, inputs, targetItem, outputAmount, result);
        // A null result means the attempt event stopped the attempt, and nothing has been taken
        // yet.
        if (rollResult == null) {
            renderMain(session);
            return;
        }
        // Compared by identity. If a listener replaced the result, the boost is applied to that
        // result rather than the precomputed boosted view.
        boolean listenerModified = rollResult != result;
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
            session.inventory().setItem(INPUT_SLOT, named(Material.RED_STAINED_GLASS_PANE, t("gui.processing"), List.of(t("gui.processing-lore"))));
            session.inventory().setItem(ROLL_SLOT, named(Material.ORANGE_DYE, t("gui.spinning"), List.of(t("gui.animation-note"))));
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
            inventory.setItem(ROULETTE_CENTER_SLOT, named(pane, colorText, lore));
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
        int offset = stripIndex - ROULETTE_CENTER_INDEX;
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
        int offset = stripIndex - ROULETTE_CENTER_INDEX;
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
            int queuedAmount = totalInputAmount(delivery);
            if (queuedAmount > 0) {
                plugin.messages().send(player, "rules.attempt-elsewhere", Map.of("amount", Integer.toString(queuedAmount)));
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

    /*
     * Settles the outcome of an upgrade attempt. It tracks loss streaks and refunds inputs under loss
     * protection, plays win sounds, and shows particles and fireworks in the player's chosen cosmetic
     * style. It also ties cosmetic unlocks to per-risk win counts and sells or awards luck boost
     * charges. State is read fresh on every call from the plugin's player settings store (loss streak,
     * selected styles, luck boosts) and stats store (risk wins). lossProtection changes the stored
     * streak, so it must run exactly once per finished attempt. Style lookups fall back to the first
     * style, so the effect methods always get a usable style.
     */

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
        double storedLossValue = plugin.playerSettingsStore().lossStreakValue(playerId);
        long nextLosses = storedLosses + 1L;
        if (nextLosses >= luck.lossProtectionAfter()) {
            double maxRefund = storedLossValue * luck.lossProtectionMaxRefundRatio();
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
        plugin.playerSettingsStore().lossStreak(playerId, nextLosses, storedLossValue + lossValue);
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
    private void awardEarnedLuckBoosts(Player player, long winsBefore, long winsAfter, long lossesBefore, long lossesAfter, boolean countProgress) {
        if (player == null) {
            return;
        }
        int gained = grantEarnedLuckBoosts(player.getUniqueId(), winsBefore, winsAfter, lossesBefore, lossesAfter, countProgress);
        if (gained <= 0) {
            return;
        }
        plugin.messages().send(player, "luck-boost-earned", Map.of(
                "amount", Integer.toString(gained),
                "total", Integer.toString(plugin.playerSettingsStore().luckBoosts(player.getUniqueId()))
        ));
    }

    /**
     * Passes the win and loss counts before and after, together with the per-charge rates and the
     * charge cap, to the settings store. It returns the number of charges that call reports as
     * gained.
     */
    private int grantEarnedLuckBoosts(UUID playerId, long winsBefore, long winsAfter, long lossesBefore, long lossesAfter, boolean countProgress) {
        if (playerId == null) {
            return 0;
        }
        // When progress is not counted, only the baseline is stored so later attempts start from it.
        if (!countProgress) {
            plugin.playerSettingsStore().seedLuckProgress(playerId, winsBefore, lossesBefore);
            return 0;
        }
        LuckSettings luck = luck();
        return plugin.playerSettingsStore().recordLuckProgress(
                playerId,
                winsBefore,
                winsAfter,
                lossesBefore,
                lossesAfter,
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

    /*
     * Builds and edits the contents of the upgrader inventories, and tracks per-player interface state
     * between clicks. Items in the six input slots are counted and summarised, and compared with the
     * chosen target to set the allowed output amount. Rewards are split into stacks and handed to the
     * plugin's item delivery. Admin helpers edit the allowed and blocked item lists and other config
     * values, then reload the rules that depend on them. Chance helpers wrap a base ProbabilityResult
     * with its luck-boosted version for lore, and hash the whole bet into a fingerprint that UxState
     * uses to keep a confirmation armed only while the bet is unchanged.
     */

    /**
     * onQuitUx is the only event handler here; the other methods are private helpers that share the
     * plugin reference and the two per-player stores, ux and selectorCatalog.
     */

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
        return slot == AMOUNT_MINUS_SLOT || slot == AMOUNT_SLOT || slot == AMOUNT_PLUS_SLOT;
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
            case ADMIN_LANG_ES_SLOT, ADMIN_LANG_EN_SLOT -> "upgrader.admin.language";
            case ADMIN_ITEMS_SLOT, ADMIN_ALLOW_HAND_SLOT, ADMIN_BLOCK_HAND_SLOT, ADMIN_REMOVE_HAND_SLOT, ADMIN_MODE_SLOT -> "upgrader.admin.items";
            case ADMIN_FIREWORKS_SLOT, ADMIN_SOUNDS_SLOT, ADMIN_PARTICLES_SLOT -> "upgrader.admin.settings";
            case ADMIN_RELOAD_SLOT -> "upgrader.admin.reload";
            case ADMIN_STATS_SLOT -> "upgrader.stats";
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
        String value = String.format(Locale.US, "%.2f", bonus * 100D);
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
                + "|" + String.format(Locale.US, "%.6f", view.base().inputValue())
                + "|" + String.format(Locale.US, "%.9f", e.probability())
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
        inventory.setItem(AMOUNT_MIN_SLOT, named(Material.IRON_NUGGET, t("ux.min-name"), List.of(
                t("ux.min-lore-1", Map.of("amount", Integer.toString(minOutputAmount(session)))),
                t("ux.min-lore-2")
        )));
        inventory.setItem(AMOUNT_MAX_ALLOWED_SLOT, named(Material.GOLD_NUGGET, t("ux.max-name"), List.of(
                t("ux.max-lore-1"),
                t("ux.max-lore-2", Map.of("min", plugin.probabilityEngine().minimumPercent()))
        )));
        List<String> steps = new ArrayList<>();
        // The step lore lists every value in UxState.AMOUNT_STEPS, joined with slashes.
        for (int step : UxState.AMOUNT_STEPS) steps.add(Integer.toString(step));
        inventory.setItem(AMOUNT_STEP_SLOT, named(Material.COMPARATOR, t("ux.step-name", Map.of(
                "step", Integer.toString(ux.step(session.playerId()))
        )), List.of(t("ux.step-lore-1"), t("ux.step-lore-2", Map.of("steps", String.join("/", steps))))));
    }

    private void renderUxMainExtras(Inventory inventory, UpgraderSession session, ChanceView view, String fingerprint) {
        UUID uuid = session.playerId();
        // The fingerprint is marked as seen before any early return, even when it is null.
        ux.markSeen(uuid, fingerprint);
        if (luck().enabled()) {
            inventory.setItem(BOOST_TOGGLE_SLOT, boostToggleItem(uuid, view));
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
        // Reasons for the confirmation: a low chance or a high stake value.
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

    /** Below this chance the roll asks for a confirmation. */
    private double confirmBelowProbability() {
        // Compared directly against ProbabilityResult.probability(); the default is 0.05.
        return plugin.getConfig().getDouble("confirm.below-probability", 0.05D);
    }

    /** From this stake value up the roll asks for a confirmation. 0 = off. */
    private double confirmMinInputValue() {
        // Both callers also require the value to be above 0, so 0 or a negative setting turns the
        // value check off; the default is 200000.
        return plugin.getConfig().getDouble("confirm.min-input-value", 200_000D);
    }

    /** Whether the roll needs confirming with a second click. */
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
     * {@code true} when the roll should start now: no confirmation is needed, or this is the second
     * click within the window. The first click arms the confirmation, redraws the table and returns
     * {@code false}.
     */
    private boolean confirmRollIfNeeded(Player player, UpgraderSession session, ChanceView view, String fingerprint, int slot) {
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
        UxState.Confirm active = ux.activeConfirm(id, fingerprint, now);
        if (active != null && active.slot() == slot) {
            // Stops one fast double-click from both arming and firing. The default is 350 ms and a
            // negative setting counts as 0; returning false leaves the window armed.
            long minDelay = Math.max(0L, plugin.getConfig().getLong("confirm.min-delay-millis", 350L));
            if (now - active.armedAt() < minDelay) {
                return false; // too soon after arming - ignored
            }
            ux.disarm(id);
            return true; // the second click within the window
        }
        // At least one second, so the default of 5 gives 5000 ms.
        long ttlMillis = Math.max(1, plugin.getConfig().getLong("confirm.timeout-seconds", 5L)) * 1000L;
        UxState.Confirm armed = ux.arm(id, fingerprint, slot, now, ttlMillis);
        // Redraw so the button turns into the confirm item with its countdown.
        renderMain(session);
        player.updateInventory();
        plugin.messages().send(player, "ux.confirm-armed", Map.of("seconds", Long.toString(ttlMillis / 1000L)));
        if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BIT, 0.6F, 0.8F);
        }
        // Captured so the timeout task redraws only if the player still has this same inventory
        // open.
        Inventory armedInventory = session.inventory();
        // Delay in ticks at 50 ms each: 5000 / 50 + 1 = 101 ticks, one tick past the timeout, so
        // the window has expired when the task runs.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Disarmed, or replaced by a newer arming - leave it alone.
            if (ux.confirm(id) != armed) {
                return;
            }
            ux.disarm(id);
            Player online = Bukkit.getPlayer(id);
            if (online != null) {
                syncInputAndRenderIfCurrent(online, session, armedInventory);
            }
        }, ttlMillis / 50L + 1L);
        return false;
    }

    /** Handles the table's buttons (step / min / max / boost).
     *  Returns true when the click hit one of them. */
    private boolean handleUxMainClick(int slot, Player player, UpgraderSession session) {
        // Each button first syncs the table's current items into the session, so the recalculation
        // and redraw use what is actually in the input slots.
        if (slot == AMOUNT_STEP_SLOT) {
            syncInputFromMain(player, session);
            ux.cycleStep(player.getUniqueId());
            renderMain(session);
            player.updateInventory();
            return true;
        }
        if (slot == AMOUNT_MIN_SLOT) {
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
        if (slot == AMOUNT_MAX_ALLOWED_SLOT) {
            syncInputFromMain(player, session);
            setMaxAllowedAmount(player, session);
            renderMain(session);
            player.updateInventory();
            return true;
        }
        // Returns true even when luck is disabled, so the click counts as handled and nothing else
        // reacts to slot 38.
        if (slot == BOOST_TOGGLE_SLOT) {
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

    /** Sets the largest reward amount whose chance is allowed; when none is, the minimum
     *  amount. */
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

    /** Whether the chance for this amount does not fall below the minimum. */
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

    /** The "skip animation" toggle - only when the player has upgrader.skipanimation. */
    private void renderSkipAnimationToggle(Inventory inventory, Player player) {
        if (!player.hasPermission(SKIP_ANIMATION_PERMISSION)) {
            return;
        }
        boolean on = plugin.playerSettingsStore().skipAnimation(player.getUniqueId());
        inventory.setItem(PROFILE_SKIP_ANIMATION_SLOT, named(on ? Material.LIME_DYE : Material.GRAY_DYE, t("ux.skip-name"),
                List.of(t("ux.skip-status", Map.of("status", t(on ? "ux.on" : "ux.off"))),
                        t("ux.skip-lore"), t("ux.skip-toggle"))));
    }

    /** Whether the player has the permission and has turned skipping the animation on. */
    private boolean skipAnimationFor(Player player) {
        // Permission is checked again at use, so a stored setting has no effect once the
        // permission is gone.
        return player != null
                && player.hasPermission(SKIP_ANIMATION_PERMISSION)
                && plugin.playerSettingsStore().skipAnimation(player.getUniqueId());
    }

    /** A sound after a lost roulette when the green pane was at the second or last place of the track; optional. */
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

    /** After an attempt ends, opens the table with the previous target and the bet to repeat.
     *  false when the option is off or the player cannot return to the table. */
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

    /** The button that repeats the last bet on the main table. */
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
        lore.add(t(session.repeatSlotsMode() ? "flow.repeat-mode-slots" : "flow.repeat-mode-roulette"));
        UxState.Confirm confirm = ux.confirm(session.playerId());
        int repeatSlot = session.repeatSlotsMode() ? SLOTS_ROLL_SLOT : ROLL_SLOT;
        boolean armed = confirm != null && confirm.slot() == repeatSlot
                && !confirm.expired(System.currentTimeMillis());
        lore.add(t(armed ? "flow.repeat-confirm" : "flow.repeat-lore-confirm"));
        inventory.setItem(REPEAT_SLOT, named(armed ? Material.ORANGE_CONCRETE : Material.REPEATER,
                t("flow.repeat-name"), lore));
    }

    /** Starts an attempt with the remembered bet: from items already on the table or taken from the inventory.
     *  When the chance differs from the remembered one, it sends a message and nothing starts. */
    private boolean handleRepeatClick(Player player, UpgraderSession session) {
        // Returns false only when there is nothing to repeat or the bet has more stacks than there
        // are input slots; every other path returns true, meaning the click was handled.
        List<ItemStack> repeat = session.repeatInputs();
        if (repeat.isEmpty() || session.target() == null || repeat.size() > INPUT_SLOTS.length) {
            return false;
        }
        syncInputFromMain(player, session);
        ChallengeMode mode = session.repeatSlotsMode() ? ChallengeMode.SLOTS : ChallengeMode.ROULETTE;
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
        List<ItemStack> synced = session.inputs();
        // Stops if the synced inputs differ in stack count or total amount from the remembered
        // bet; the items stay on the table.
        if (synced.size() != repeat.size() || totalInputAmount(synced) != totalInputAmount(repeat)) {
            return true;
        }
        ProbabilityResult calculated = plugin.probabilityEngine().calculate(synced, session.targetItem(), session.outputAmount());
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

    /** Takes items similar to the given ones from the inventory, adding up amounts across slots.
     *  Atomic: anything missing -> false, the inventory unchanged. */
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

    /** The season screen's header lines; in score mode the player's score is added. */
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
        // The number of rewarded places, when season rewards are available.
        int rewarded = plugin.seasonRewards() == null ? 0 : plugin.seasonRewards().rewardedPositions();
        if (rewarded > 0) {
            lore.add(t("gui.season-rewards", Map.of("amount", Integer.toString(rewarded))));
        }
        return lore;
    }

    /** The lines of a season ranking row. */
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

    /** "2d 3h" / "5h 12m" / "14m" - a duration in readable form. */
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
        // Clamped once, so the title shows the level the book stores.
        int storedLevel = Math.max(1, Math.min(Math.max(1, enchantment.getMaxLevel()), level));
        if (meta != null) {
            meta.addStoredEnchant(enchantment, storedLevel, true);
            if (randomTarget) {
                plugin.probabilityEngine().markRandomTarget(meta);
            }
            item.setItemMeta(meta);
        }
        String title = randomTarget
                ? "&d" + t("gui.special-random-title", Map.of("item", enchantmentName(enchantment)))
                : "&d" + enchantmentName(enchantment) + " " + roman(storedLevel);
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

    /*
     * Builds the icons, labels and selector listing for the upgrader menu of a Bukkit plugin. Every
     * icon builder (named, namedItem, itemIcon, playerHead) ends in markGuiItem, which tags the stack
     * with a persistent byte under guiItemKey so that isGuiItem can later tell menu icons from real
     * items. Display text comes from the plugin's messages and the "language" config value (default
     * "es"), with built-in Spanish names for enchantments and potions and title-cased keys for
     * everything else. The selector view first refreshes the catalog, then builds a view key from the
     * category, the filter and the player's preferences. Only when inputs exist and the sort needs
     * chances does it run the probability engine for each candidate.
     */

    /**
     * Collects every PotionType of the given family, skipping WATER, in PotionType.values() order;
     * for example "SWIFTNESS" gathers the plain, LONG_ and STRONG_ variants the enum defines. An
     * unknown family yields an empty list.
     */
    private List<PotionType> potionVariants(String family) {
        List<PotionType> variants = new ArrayList<>();
        for (PotionType type : PotionType.values()) {
            if (type == PotionType.WATER) {
                continue;
            }
            if (potionFamily(type).equals(family)) {
                variants.add(type);
            }
        }
        return variants;
    }

    private int potionVariantWeight(PotionType type) {
        return ProbabilityEngine.randomPotionVariantWeight(type);
    }

    /**
     * Strips one LONG_ or STRONG_ prefix so all variants share a family name, for example
     * LONG_NIGHT_VISION becomes NIGHT_VISION; names without a prefix are returned whole.
     */
    private String potionFamily(PotionType type) {
        String name = type.name();
        if (name.startsWith("LONG_")) {
            return name.substring("LONG_".length());
        }
        if (name.startsWith("STRONG_")) {
            return name.substring("STRONG_".length());
        }
        return name;
    }

    /**
     * A null or blank key returns null without consulting EnchantmentCompat; any other key is
     * resolved there.
     */
    private Enchantment enchantmentByKey(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        return EnchantmentCompat.byKey(key);
    }

    private ItemStack itemIcon(Material material, List<String> lore) {
        return named(material, "&f" + itemName(material), lore);
    }

    /**
     * A null or air stack becomes a barrier named "&c?" so the slot still shows something. The
     * clone leaves the caller's stack untouched, and its amount is clamped to 1..max stack size,
     * so 0 becomes 1 and 80 on a 64-stack becomes 64.
     */
    private ItemStack itemIcon(ItemStack item, List<String> lore) {
        if (item == null || item.getType().isAir()) {
            return named(Material.BARRIER, "&c?", lore);
        }
        ItemStack icon = item.clone();
        icon.setAmount(Math.max(1, Math.min(icon.getMaxStackSize(), icon.getAmount())));
        // itemName reads the clone's existing meta before namedItem overwrites its name and lore,
        // so a custom name survives as the new title.
        return markGuiItem(namedItem(icon, "&f" + itemName(icon), lore));
    }

    @SuppressWarnings("deprecation")
    private ItemStack playerHead(Player player, String displayName, List<String> lore) {
        return playerHead(player, null, displayName, lore);
    }

    /**
     * Builds a head from stored UUID text. Null or unparseable text gives an unowned head, and an
     * online player takes priority. Otherwise a profile is created, carrying the fallback name
     * only if it is 1 to 16 letters, digits or underscores, else a null name. Any RuntimeException
     * or LinkageError from the profile API leaves the plain head.
     */
    private ItemStack playerHead(String uuidText, String fallbackName, String displayName, List<String> lore) {
        UUID uuid;
        try {
            uuid = UUID.fromString(uuidText);
        } catch (IllegalArgumentException | NullPointerException exception) {
            // The casts select the Player/OfflinePlayer overload; two bare nulls would be
            // ambiguous with the String overload and would not compile.
            return playerHead((Player) null, (OfflinePlayer) null, displayName, lore);
        }
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return playerHead(online, null, displayName, lore);
        }
        // The head is already tagged by markGuiItem, and the profile is set on meta read from that
        // tagged item, so the tag is kept.
        ItemStack head = playerHead((Player) null, (OfflinePlayer) null, displayName, lore);
        String playerName = fallbackName != null && fallbackName.matches("[A-Za-z0-9_]{1,16}")
                ? fallbackName
                : null;
        try {
            PlayerProfile profile = Bukkit.createPlayerProfile(uuid, playerName);
            if (head.getItemMeta() instanceof SkullMeta meta) {
                meta.setOwnerProfile(profile);
                head.setItemMeta(meta);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Fall back to the plain head.
        }
        return head;
    }

    @SuppressWarnings("deprecation")
    private ItemStack playerHead(Player player, OfflinePlayer offlinePlayer, String displayName, List<String> lore) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta rawMeta = head.getItemMeta();
        if (rawMeta != null) {
            rawMeta.setDisplayName(color(displayName));
            List<String> colored = new ArrayList<>();
            for (String line : lore) {
                colored.add(color(line));
            }
            rawMeta.setLore(colored);
            TooltipCompat.hideIconDetails(rawMeta, null);
            if (player != null && rawMeta instanceof SkullMeta meta) {
                meta.setOwningPlayer(player);
            } else if (offlinePlayer != null && rawMeta instanceof SkullMeta meta) {
                meta.setOwningPlayer(offlinePlayer);
            }
            head.setItemMeta(rawMeta);
        }
        return markGuiItem(head);
    }

    private String itemName(Material material) {
        return ItemRegistry.displayName(material, plugin.getConfig().getString("language", "es"));
    }

    /**
     * Resolution order: custom display name with colors stripped, then the first stored
     * enchantment of a book as "name level", then the base potion type, then the material name. A
     * book storing sharpness 3 under "es" gives "Filo III". With several stored enchantments, only
     * the first the map iterator returns is shown.
     */
    private String itemName(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "?";
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return stripColor(meta.getDisplayName());
        }
        if (meta instanceof EnchantmentStorageMeta enchantments && !enchantments.getStoredEnchants().isEmpty()) {
            Map.Entry<Enchantment, Integer> enchantment = enchantments.getStoredEnchants().entrySet().iterator().next();
            return enchantmentName(enchantment.getKey()) + " " + roman(enchantment.getValue());
        }
        if (meta instanceof PotionMeta potion && potion.hasBasePotionType()) {
            return potionName(potion.getBasePotionType());
        }
        return itemName(item.getType());
    }

    /**
     * Any language other than "es" title-cases the key, so fire_aspect becomes "Fire Aspect".
     * Under "es" the fixed table applies, and unlisted keys also fall back to title case.
     */
    private String enchantmentName(Enchantment enchantment) {
        String key = enchantment.getKey().getKey();
        if (!"es".equalsIgnoreCase(plugin.getConfig().getString("language", "es"))) {
            return titleCase(key);
        }
        return switch (key) {
            case "sharpness" -> "Filo";
            case "smite" -> "Golpeo";
            case "bane_of_arthropods" -> "Perdicion de artropodos";
            case "knockback" -> "Empuje";
            case "fire_aspect" -> "Aspecto ardiente";
            case "looting" -> "Saqueo";
            case "sweeping_edge" -> "Barrido";
            case "efficiency" -> "Eficiencia";
            case "silk_touch" -> "Toque de seda";
            case "unbreaking" -> "Irrompibilidad";
            case "fortune" -> "Fortuna";
            case "power" -> "Poder";
            case "punch" -> "Retroceso";
            case "flame" -> "Fuego";
            case "infinity" -> "Infinidad";
            case "protection" -> "Proteccion";
            case "fire_protection" -> "Proteccion contra fuego";
            case "feather_falling" -> "Caida de pluma";
            case "blast_protection" -> "Proteccion contra explosiones";
            case "projectile_protection" -> "Proteccion contra proyectiles";
            case "respiration" -> "Respiracion";
            case "aqua_affinity" -> "Afinidad acuatica";
            case "thorns" -> "Espinas";
            case "depth_strider" -> "Agilidad acuatica";
            case "frost_walker" -> "Paso helado";
            case "mending" -> "Reparacion";
            case "binding_curse" -> "Maldicion de ligamiento";
            case "vanishing_curse" -> "Maldicion de desaparicion";
            case "swift_sneak" -> "Sigilo veloz";
            case "soul_speed" -> "Velocidad de almas";
            case "luck_of_the_sea" -> "Suerte marina";
            case "lure" -> "Atraccion";
            case "loyalty" -> "Lealtad";
            case "impaling" -> "Empalamiento";
            case "riptide" -> "Propulsion acuatica";
            case "channeling" -> "Conductividad";
            default -> titleCase(key);
        };
    }

    /**
     * A null type falls back to the POTION material's name. The family is translated, then the
     * variant prefix is added: under "es", LONG_SWIFTNESS gives "Larga Velocidad"; in other
     * languages it gives "Long Swiftness".
     */
    private String potionName(PotionType type) {
        if (type == null) {
            return itemName(Material.POTION);
        }
        String language = plugin.getConfig().getString("language", "es");
        String name = type.name();
        boolean isLong = name.startsWith("LONG_");
        boolean isStrong = name.startsWith("STRONG_");
        String family = potionFamily(type);
        String baseName;
        if ("es".equalsIgnoreCase(language)) {
            baseName = switch (family) {
                case "NIGHT_VISION" -> "Vision nocturna";
                case "INVISIBILITY" -> "Invisibilidad";
                case "LEAPING" -> "Salto";
                case "FIRE_RESISTANCE" -> "Resistencia al fuego";
                case "SWIFTNESS" -> "Velocidad";
                case "SLOWNESS" -> "Lentitud";
                case "WATER_BREATHING" -> "Respiracion acuatica";
                case "HEALING" -> "Curacion";
                case "HARMING" -> "Dano instantaneo";
                case "POISON" -> "Veneno";
                case "REGENERATION" -> "Regeneracion";
                case "STRENGTH" -> "Fuerza";
                case "WEAKNESS" -> "Debilidad";
                case "TURTLE_MASTER" -> "Maestro tortuga";
                case "SLOW_FALLING" -> "Caida lenta";
                case "WIND_CHARGED" -> "Carga de viento";
                case "WEAVING" -> "Tejido";
                case "OOZING" -> "Rezumar";
                case "INFESTED" -> "Infestado";
                default -> titleCase(family);
            };
        } else {
            baseName = titleCase(family);
        }
        if (isLong) {
            return ("es".equalsIgnoreCase(language) ? "Larga " : "Long ") + baseName;
        }
        if (isStrong) {
            return ("es".equalsIgnoreCase(language) ? "Fuerte " : "Strong ") + baseName;
        }
        return baseName;
    }

    /**
     * Lowercases with the ROOT locale, splits on underscores, skips empty parts and capitalizes
     * each word. "bane_of_arthropods" gives "Bane Of Arthropods", "A__B" gives "A B", and an empty
     * input gives an empty string.
     */
    private String titleCase(String raw) {
        String[] parts = raw.toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }

    /**
     * Only levels 1 to 5 become Roman numerals; any other level is printed as a decimal, so 10
     * gives "10" and 0 gives "0".
     */
    private String roman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> Integer.toString(level);
        };
    }

    private ItemStack named(Material material, String name, List<String> lore) {
        return markGuiItem(namedItem(new ItemStack(material), name, lore));
    }

    /**
     * Null and air stacks are returned unchanged since they carry no meta; the stored value 1 is
     * only a flag.
     */
    private ItemStack markGuiItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return item;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(guiItemKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A stack without meta is never a GUI item; the check needs the key stored with the BYTE type.
     */
    private boolean isGuiItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(guiItemKey, PersistentDataType.BYTE);
    }

    /**
     * Mutates and returns the same stack. Name and lore take '&' color codes, and details are
     * hidden according to the stack's material. Lore must not be null.
     */
    private ItemStack namedItem(ItemStack item, String name, List<String> lore) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(name));
            List<String> colored = new ArrayList<>();
            for (String line : lore) {
                colored.add(color(line));
            }
            meta.setLore(colored);
            TooltipCompat.hideIconDetails(meta, item.getType());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Null input becomes an empty string, so callers always get a non-null result.
     */
    private String color(String input) {
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }

    /**
     * Always prints two decimals with the US locale, so the separator is a dot whatever the server
     * locale.
     */
    private String round(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * The thresholds use the absolute value, so the sign is kept: 1_234_567 gives "1.23m", -2500
     * gives "-2.5k" and 999.5 gives "999.50".
     */
    private String shortNumber(double value) {
        double absolute = Math.abs(value);
        if (absolute >= 1_000_000D) {
            return String.format(Locale.US, "%.2fm", value / 1_000_000D);
        }
        if (absolute >= 1_000D) {
            return String.format(Locale.US, "%.1fk", value / 1_000D);
        }
        return round(value);
    }

    /**
     * The thresholds are 0.50 for low, 0.18 for medium and 0.05 for high, with extreme below that,
     * so 0.2 is medium. riskIcon and riskKey repeat the same cut-offs and must change together
     * with this one. NaN fails every comparison and ends as extreme.
     */
    private String riskLabel(double probability) {
        if (probability >= 0.50) {
            return t("gui.risk-low");
        }
        if (probability >= 0.18) {
            return t("gui.risk-medium");
        }
        if (probability >= 0.05) {
            return t("gui.risk-high");
        }
        return t("gui.risk-extreme");
    }

    private Material riskIcon(double probability) {
        if (probability >= 0.50) {
            return Material.LIME_CONCRETE;
        }
        if (probability >= 0.18) {
            return Material.YELLOW_CONCRETE;
        }
        if (probability >= 0.05) {
            return Material.ORANGE_CONCRETE;
        }
        return Material.RED_CONCRETE;
    }

    private String riskKey(double probability) {
        if (probability >= 0.50) {
            return "low";
        }
        if (probability >= 0.18) {
            return "medium";
        }
        if (probability >= 0.05) {
            return "high";
        }
        return "extreme";
    }

    /**
     * Case-insensitive; a null or unknown key falls back to the low label.
     */
    private String riskName(String key) {
        return switch (key == null ? "low" : key.toLowerCase(Locale.ROOT)) {
            case "extreme" -> stripColor(t("gui.risk-extreme"));
            case "high" -> stripColor(t("gui.risk-high"));
            case "medium" -> stripColor(t("gui.risk-medium"));
            default -> stripColor(t("gui.risk-low"));
        };
    }

    /**
     * Looks up the message key "cosmetic-<family>-<key>".
     */
    private String cosmeticName(String family, String key) {
        return t("cosmetic-" + family + "-" + key);
    }

    /**
     * Colors first so '&' codes become real color codes that stripColor can remove.
     */
    private String stripColor(String text) {
        return ChatColor.stripColor(color(text));
    }

    /**
     * Input value minus output value. A gap under 0.01 shows as an unsigned "0.00", a positive gap
     * gets "+", and a negative one keeps its own minus sign. Input 150 against output 100 gives
     * "+50.00".
     */
    private String valueDelta(ProbabilityResult result) {
        double value = result.inputValue() - result.outputValue();
        if (Math.abs(value) < 0.01D) {
            return shortNumber(0D);
        }
        return (value > 0 ? "+" : "") + shortNumber(value);
    }

    private String rawStatsMessage() {
        return t("gui.admin-stats-message", Map.of("summary", plugin.statsStore().summary()));
    }

    private String t(String key) {
        return plugin.messages().text(key);
    }

    private String t(String key, Map<String, String> placeholders) {
        return plugin.messages().text(key, placeholders);
    }

    // =====================================================================
    // Selector GUI
    // =====================================================================

    private void refreshSelectorCatalog() {
        // targetPolicy is reloaded only when the catalog reports that its data changed.
        if (selectorCatalog.refresh(plugin.itemRegistry().items(),
                plugin.difficultyEngine().formula(),
                plugin.getConfig().getString("language", "es"))) {
            targetPolicy.reload();
        }
    }

    /**
     * Targets are single stacks of each material. The count is the session amount capped by
     * maxOutputAmount, but never below minOutputAmount: with a minimum of 2, a request of 10 and a
     * maximum of 8, max(2, min(10, 8)) gives 8. The minimum wins if it exceeds the maximum.
     */
    private List<SelectorCatalog.Row<ItemData>> selectorRows(UpgraderSession session) {
        return selectorView(session, () -> selectorItems(session.filter(), session.category()),
                data -> new ItemStack(data.material()),
                (inputs, output) -> Math.max(minOutputAmount(inputs, output.getType()),
                        Math.min(session.outputAmount(), maxOutputAmount(output.getType()))));
    }

    /**
     * Same clamp as for plain items, but the target is the special item's own stack, which
     * minOutputAmount receives whole.
     */
    private List<SelectorCatalog.Row<SpecialTarget>> specialRows(UpgraderSession session) {
        return selectorView(session, () -> specialTargets(session.filter(), session.category()),
                SpecialTarget::item,
                (inputs, output) -> Math.max(minOutputAmount(inputs, output),
                        Math.min(session.outputAmount(), maxOutputAmount(output.getType()))));
    }

    /**
     * Refreshes the catalog, then asks it for a view under a key built from the session and
     * preferences. Inputs and amount enter the key only when sorting by probability, so plain
     * views do not depend on what is in the input slots.
     */
    private <T> List<SelectorCatalog.Row<T>> selectorView(UpgraderSession session,
                                                          Supplier<List<T>> supplier,
                                                          Function<T, ItemStack> target,
                                                          BiFunction<List<ItemStack>, ItemStack, Integer> amount) {
        refreshSelectorCatalog();
        SelectorCatalog.Prefs prefs = selectorCatalog.prefs(session.playerId());
        List<ItemStack> inputs = session.inputs();
        // Chances are computed only when there are inputs and the chosen preferences need them.
        boolean probabilitySort = !inputs.isEmpty() && prefs.needsChance();
        SelectorCatalog.ViewKey key = new SelectorCatalog.ViewKey(normalCategory(session.category()),
                SelectorCatalog.normalizeFilter(session.filter()), prefs.sort(),
                prefs.hideImpossible(), prefs.minMultiplier(),
                probabilitySort ? inputs : List.of(),
                probabilitySort ? session.outputAmount() : 0);
        // Row builder handed to the catalog; selectorCatalog decides when it runs for this key.
        return selectorCatalog.view(session.playerId(), key, () -> {
            List<T> base = supplier.get();
            List<SelectorCatalog.Row<T>> rows = new ArrayList<>(base.size());
            for (T value : base) {
                if (!probabilitySort) {
                    // Plain rows carry no probability result, so they cannot be filtered or ranked
                    // by chance.
                    rows.add(SelectorCatalog.Row.plain(value, null));
                    continue;
                }
                ItemStack output = target.apply(value);
                int count = amount.apply(inputs, output);
                // One probability calculation per candidate, so building the view costs as many
                // calculations as there are rows.
                ProbabilityResult result = plugin.probabilityEngine().calculate(inputs, output, count);
                rows.add(SelectorCatalog.Row.of(value, output, result,
                        plugin.probabilityEngine().belowMinimum(result)));
            }
            // Only probability rows are arranged by prefs; plain rows keep the supplier's order.
            return probabilitySort ? SelectorCatalog.arrange(rows, prefs) : rows;
        });
    }

    /**
     * Bottom-row controls: 46 cycles the sort, 47 the minimum multiplier, 51 toggles hiding
     * impossible targets, and 52 clears the filter. Other slots return false for the caller to
     * handle. Throttled clicks are consumed without any change, and clearing an already empty
     * filter skips the re-render.
     */
    private boolean handleSelectorOptionClick(int slot, Player player, UpgraderSession session) {
        if (slot != SELECTOR_SORT_SLOT && slot != SELECTOR_MULTIPLIER_SLOT && slot != SELECTOR_HIDE_SLOT && slot != SELECTOR_FILTER_SLOT) {
            return false;
        }
        if (selectorCatalog.throttled(player.getUniqueId())) {
            return true;
        }
        SelectorCatalog.Prefs prefs = selectorCatalog.prefs(player.getUniqueId());
        if (slot == SELECTOR_SORT_SLOT) {
            prefs.cycleSort();
        } else if (slot == SELECTOR_MULTIPLIER_SLOT) {
            prefs.cycleMinMultiplier();
        } else if (slot == SELECTOR_HIDE_SLOT) {
            prefs.toggleHideImpossible();
        } else {
            if (session.filter() == null || session.filter().isBlank()) {
                return true;
            }
            session.filter("");
            plugin.messages().send(player, "selector.filter-cleared");
        }
        // The row count may change, so the view returns to the first page before it is redrawn.
        session.page(0);
        renderSelector(session);
        return true;
    }

    private record AttemptResult(ProbabilityResult result, boolean success, ItemStack remainder, ItemStack output,
                                 String playerName, UUID playerId,
                                 Location location, List<ItemStack> inputs, String inputSummary,
                                 ChallengeMode mode, Material[] rouletteTrack) {
        /**
         * Copies the remainder, output and location, and keeps only the non-null, non-air inputs
         * as clones. A blank summary becomes "-" and a null mode becomes ROULETTE. An empty or
         * null track becomes a single lime pane on success or a red pane on failure; any other
         * track is cloned.
         */
        private AttemptResult(ProbabilityResult result, boolean success, ItemStack remainder, ItemStack output,
                              String playerName, UUID playerId,
                              Location location, List<ItemStack> inputs, String inputSummary,
                              ChallengeMode mode,
                              Material[] rouletteTrack) {
            remainder = remainder == null ? null : remainder.clone();
            output = output == null ? null : output.clone();
            location = location == null ? null : location.clone();
            List<ItemStack> copies = new ArrayList<>();
            if (inputs != null) {
                for (ItemStack item : inputs) {
                    if (item != null && !item.getType().isAir()) {
                        copies.add(item.clone());
                    }
                }
            }
            // List.copyOf rejects null elements; the filtering above guarantees there are none.
            List<ItemStack> immutableInputs = List.copyOf(copies);
            inputSummary = inputSummary == null || inputSummary.isBlank() ? "-" : inputSummary;
            mode = mode == null ? ChallengeMode.ROULETTE : mode;
            if (rouletteTrack == null || rouletteTrack.length == 0) {
                rouletteTrack = new Material[]{success ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE};
            } else {
                rouletteTrack = rouletteTrack.clone();
            }
            this.result = result;
            this.success = success;
            this.remainder = remainder;
            this.output = output;
            this.playerName = playerName;
            this.playerId = playerId;
            this.location = location;
            this.inputs = immutableInputs;
            this.inputSummary = inputSummary;
            this.mode = mode;
            this.rouletteTrack = rouletteTrack;
        }
    }
}
