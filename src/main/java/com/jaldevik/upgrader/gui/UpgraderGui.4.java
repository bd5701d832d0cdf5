/*
 * Routes every click in the upgrader's chest menus to a handler for the screen that was clicked.
 * onClick finds the screen through the inventory holder and the player's session in a map keyed by
 * UUID. It applies shared guards, such as no session, a roll in progress or a blocked click type.
 * It then passes the click to one per-screen handler. Those handlers cancel the click, change the
 * session or player settings, and re-render or open another screen. The category helpers filter
 * materials by substrings of their enum names for the item selector, and the pagination logic
 * there uses the page and category stored in the session.
 */
package com.jaldevik.upgrader.gui;
import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.data.ItemData;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class UpgraderGui implements Listener {
    /**
     * Index i here pairs with CATEGORY_GRID_SLOTS[i] on the categories screen. The array is also
     * the whitelist normalCategory checks, so any name not listed collapses to "all".
     */
    private static final String[] CATEGORIES = {"all", "blocks", "building", "ores", "armor", "weapons",
        "tools", "redstone", "farming", "food", "enchanted_books", "potions", "rare"};
    /**
     * Thirteen chest slots, one per category in the same order: columns 1 to 7 of the second row,
     * then columns 1 to 6 of the third. For example, "rare" (index 12) is shown in slot 24.
     */
    private static final int[] CATEGORY_GRID_SLOTS = {10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24};

    private final UpgraderPlugin plugin;
    /**
     * One session per player UUID. A click on a menu by a player without an entry here is
     * cancelled and goes no further.
     */
    private final Map<UUID, UpgraderSession> sessions = new HashMap<>();
    private final UxState ux = new UxState();
    private final SelectorCatalog selectorCatalog = new SelectorCatalog();

    private record ParticleStyle(String id, String risk, int requiredWins, Particle primary, Particle secondary,
                                 Material icon) {}

    private record FireworkStyle(String id, String risk, int requiredWins, Material icon) {
        // Firework flight power, always within 0..2.
        private int power(int base) {
            // Worked values: "star" with base 0 gives max(1, min(2, 1)) = 1; "royal" ignores base
            // and gives 2; any other id with base 5 gives 2 and with base -1 gives 0.
            return switch (id) {
                case "star", "burst" -> Math.max(1, Math.min(2, base + 1));
                case "royal", "galaxy" -> 2;
                default -> Math.max(0, Math.min(2, base));
            };
        }
    }

    private enum ChallengeMode {
        ROULETTE,
        SLOTS
    }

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
            // These substring tests are broad on purpose of the code as written: "IRON" also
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
        String lower = value.toLowerCase(java.util.Locale.ROOT);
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
            if (event.getRawSlot() == 49) {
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
        if (slot >= 54) {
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
        if (slot == 14 || slot == 23) {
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
        if (slot == 16 || slot == 34 || slot == 25) {
            syncInputFromMain(player, session);
            int direction = slot == 16 ? -1 : 1;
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
        if (slot == 40 && handleRepeatClick(player, session)) {
            return;
        }
        if (handleUxMainClick(slot, player, session)) {
            return;
        }
        if (slot == 49) {
            syncInputFromMain(player, session);
            openProfile(player, session);
            return;
        }
        // Slot 39 starts a roulette attempt and slot 41 a slots attempt, each after the input has
        // been synced into the session.
        if (slot == 39) {
            syncInputFromMain(player, session);
            startAttempt(player, session, ChallengeMode.ROULETTE);
            return;
        }
        if (slot == 41) {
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
        if (slot >= 54) {
            return;
        }
        if (slot == 22) {
            openCosmetics(player, session, GuiHolder.Type.COSMETIC_PARTICLES);
            return;
        }
        if (slot == 24) {
            openCosmetics(player, session, GuiHolder.Type.COSMETIC_FIREWORKS);
            return;
        }
        if (slot == 31) {
            buyLuckBoost(player);
            renderProfile(player, session);
            return;
        }
        if (slot == 38) {
            openHistory(player, session);
            return;
        }
        if (slot == 42) {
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
        if (slot == 40 && player.hasPermission("upgrader.skipanimation")) {
            boolean enabled = plugin.playerSettingsStore().toggleSkipAnimation(player.getUniqueId());
            plugin.messages().send(player, "ux.skip-toggled", java.util.Map.of("status", t(
                enabled ? "ux.on" : "ux.off")));
            renderProfile(player, session);
            return;
        }
        if (slot == 49) {
            openMain(player, session);
        }
    }

    private void handleCosmeticsClick(InventoryClickEvent event, Player player, UpgraderSession session,
                                      GuiHolder.Type type) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot >= 54) {
            return;
        }
        // Slot 48 toggles whichever effect this screen shows, particles or fireworks, and
        // re-renders so the button shows the new state.
        if (slot == 48) {
            if (type == GuiHolder.Type.COSMETIC_PARTICLES) {
                boolean enabled = plugin.playerSettingsStore().toggleParticles(player.getUniqueId());
                plugin.messages().send(player, "user-particles-updated",
                    java.util.Map.of("status", enabled ? t("gui.admin-enabled") : t("gui.admin-disabled")));
            } else {
                boolean enabled = plugin.playerSettingsStore().toggleFireworks(player.getUniqueId());
                plugin.messages().send(player, "user-fireworks-updated",
                    java.util.Map.of("status", enabled ? t("gui.admin-enabled") : t("gui.admin-disabled")));
            }
            renderCosmetics(player, session, type);
            return;
        }
        if (slot == 49) {
            openProfile(player, session);
            return;
        }
        // Slots 10 to 15 map by position to style index i, so slot 12 selects style 2. Slots past
        // the end of the style array do nothing. A style is saved only when cosmeticUnlocked
        // accepts its risk and required wins, and the screen re-renders either way.
        int[] locked = {10, 11, 12, 13, 14, 15};
        for (int i = 0; i < locked.length; i++) {
            if (slot == locked[i]) {
                if (type == GuiHolder.Type.COSMETIC_PARTICLES && i < PARTICLE_STYLES.length) {
                    ParticleStyle style = PARTICLE_STYLES[i];
                    if (cosmeticUnlocked(player.getUniqueId(), style.risk(), style.requiredWins())) {
                        plugin.playerSettingsStore().particleStyle(player.getUniqueId(), style.id());
                        plugin.messages().send(player, "cosmetic-selected", java.util.Map.of(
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
                        plugin.messages().send(player, "cosmetic-selected", java.util.Map.of(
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
        if (slot >= 54) {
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
        if (slot == 45) {
            if (selectorCatalog.throttled(player.getUniqueId())) {
                return;
            }
            session.page(Math.max(0, session.page() - 1));
            renderSelector(session);
            return;
        }
        if (slot == 53) {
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
        if (slot == 48) {
            plugin.messages().send(player, "selector-help");
            return;
        }
        if (slot == 50) {
            openCategories(player, session);
            return;
        }
        if (slot == 49) {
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
        if (slot >= 54) {
            return;
        }
        if (slot == 48) {
            plugin.messages().send(player, "selector-help");
            return;
        }
        if (slot == 49) {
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

    private record SpecialTarget(ItemStack item, String type, String key, List<String> lore) {
        /**
         * Nulls become an AIR stack, empty strings or an empty list. The item is cloned and the
         * lore copied into an unmodifiable list, so later changes to the caller's stack or list do
         * not reach the record. List.copyOf throws on null elements.
         */
        private SpecialTarget {
            item = item == null ? new ItemStack(Material.AIR) : item.clone();
            type = type == null ? "" : type;
            key = key == null ? "" : key;
            lore = lore == null ? List.of() : List.copyOf(lore);
        }
    }
}
