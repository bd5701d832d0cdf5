/*
 * Builds the chest-inventory screens of the upgrader GUI: the target selector's control row, the
 * category picker, the admin settings panel and a paged admin list of every item material. Each
 * render method clears or fills a session's inventory by fixed slot numbers and reads live state
 * from the plugin's config, item registry and stats store, so it must be called again after that
 * state changes. Selector listings come from SelectorCatalog entries built here, either from the
 * item registry or from generated enchanted-book and potion targets, and are always sorted
 * case-insensitively by display name. Text is resolved through translation keys.
 */
package com.jaldevik.upgrader.gui;
import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.compat.EnchantmentCompat;
import com.jaldevik.upgrader.compat.MaterialCompat;
import com.jaldevik.upgrader.data.ItemData;
import com.jaldevik.upgrader.data.ItemRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionType;

public final class UpgraderGui implements Listener {
    /**
     * Click modes the admin item list understands; any other value is shown under the "normal"
     * name.
     */
    private static final List<String> ADMIN_CLICK_MODES = List.of("normal", "allow", "block", "reset");
    /**
     * Category ids in display order, paired by index with CATEGORY_GRID_SLOTS; adding a category
     * needs a matching slot there, or the picker silently drops it.
     */
    private static final String[] CATEGORIES = {"all", "blocks", "building", "ores", "armor", "weapons", "tools", "redstone", "farming", "food", "enchanted_books", "potions", "rare"};
    /**
     * Two chest rows of seven inner slots (10 to 16 and 19 to 24), skipping the border columns.
     */
    private static final int[] CATEGORY_GRID_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24};

    private final UpgraderPlugin plugin;
    private final SelectorCatalog selectorCatalog = new SelectorCatalog();
    private final TargetPolicy targetPolicy;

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

    /**
     * Both safePage and pages are shown plus one, so callers pass the last page index rather than
     * a page count: safePage 0 with pages 2 displays page 1 of 3.
     */
    private void renderSelectorControls(Inventory inventory, UpgraderSession session, int safePage, int pages, boolean empty) {
        Map<String, String> pageValues = Map.of("page", Integer.toString(safePage + 1), "pages", Integer.toString(pages + 1));
        inventory.setItem(45, named(Material.ARROW, t("gui.prev"), List.of(t("gui.page", pageValues))));
        inventory.setItem(48, named(Material.OAK_SIGN, t("gui.search"), List.of(plugin.messages().text("selector-help"))));
        inventory.setItem(49, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
        inventory.setItem(50, named(categoryIcon(session.category()), t("gui.category-name", Map.of("category", categoryLabel(session.category()))), List.of(t("gui.category-current", Map.of("category", categoryLabel(session.category()))), t("gui.category-open"))));
        inventory.setItem(53, named(Material.ARROW, t("gui.next"), List.of(t("gui.page", pageValues))));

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
        inventory.setItem(46, named(Material.HOPPER, t("selector.sort-name", Map.of("mode", t("selector.sort-mode-" + prefs.sort().name().toLowerCase(Locale.ROOT)))), sortLore));
        // A minimum multiplier of zero or below means the filter is off; 3 would be labelled "x3"
        // and use a gold ingot instead of a nugget.
        String multiplierText = prefs.minMultiplier() <= 0 ? t("selector.min-multiplier-off") : "x" + prefs.minMultiplier();
        inventory.setItem(47, named(prefs.minMultiplier() > 0 ? Material.GOLD_INGOT : Material.GOLD_NUGGET,
                t("selector.min-multiplier-name", Map.of("value", multiplierText)), multiplierLore));
        inventory.setItem(51, named(prefs.hideImpossible() ? Material.ENDER_EYE : Material.ENDER_PEARL,
                t("selector.hide-name", Map.of("status", t(prefs.hideImpossible() ? "ux.on" : "ux.off"))), hideLore));

        // A null filter is treated as empty, and surrounding spaces are ignored, so a filter of
        // only spaces shows no filter tag.
        String filter = session.filter() == null ? "" : session.filter().trim();
        if (!filter.isEmpty()) {
            inventory.setItem(52, named(Material.NAME_TAG, t("selector.filter-name", Map.of("filter", filter)),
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
            inventory.setItem(22, named(Material.BARRIER, t("selector.no-results-name"), reasons));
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
            int result = isSpecialCategory(category)
                    ? SelectorCatalog.count(specialTargetEntries(category), session.filter())
                    : SelectorCatalog.count(selectorItemEntries(category), session.filter());
            // Compares against the normalized session category so the highlighted entry matches
            // the one the selector actually uses.
            boolean selected = category.equals(normalCategory(session.category()));
            List<String> lore = new ArrayList<>();
            lore.add(t("gui.category-count", Map.of("count", Integer.toString(result))));
            lore.add(selected ? t("gui.category-selected") : t("gui.category-click"));
            inventory.setItem(CATEGORY_GRID_SLOTS[index], named(categoryIcon(category), t("gui.category-name", Map.of("category", categoryLabel(category))), lore));
        }
        inventory.setItem(48, named(Material.OAK_SIGN, t("gui.search"), List.of(plugin.messages().text("selector-help"))));
        inventory.setItem(49, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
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
        inventory.setItem(20, named((language.equals("es") ? Material.LIME_CONCRETE : Material.WHITE_CONCRETE), t("gui.admin-language-es"), List.of(t(language.equals("es") ? "gui.admin-selected" : "gui.admin-click-select"))));
        inventory.setItem(24, named((language.equals("en") ? Material.LIME_CONCRETE : Material.WHITE_CONCRETE), t("gui.admin-language-en"), List.of(t(language.equals("en") ? "gui.admin-selected" : "gui.admin-click-select"))));
        inventory.setItem(22, named(Material.CHEST, t("gui.admin-items"), List.of(t("gui.admin-items-lore-1"), t("gui.admin-items-lore-2"))));

        inventory.setItem(29, named(Material.EMERALD, t("gui.admin-allow-hand"), List.of(t("gui.admin-affects-hand", Map.of("item", handName)), t("gui.admin-allow-hand-lore"))));
        inventory.setItem(31, named(Material.REDSTONE_BLOCK, t("gui.admin-block-hand"), List.of(t("gui.admin-affects-hand", Map.of("item", handName)), t("gui.admin-block-hand-lore"))));
        inventory.setItem(33, named(Material.HOPPER, t("gui.admin-remove-hand"), List.of(t("gui.admin-affects-hand", Map.of("item", handName)), t("gui.admin-remove-hand-lore"))));
        // Icon and lore follow the current list mode: gold block for whitelist, iron block for
        // blacklist.
        inventory.setItem(40, named(whitelistMode ? Material.GOLD_BLOCK : Material.IRON_BLOCK, t("gui.admin-toggle-mode"), List.of(
                t("gui.admin-current-mode", Map.of("mode", whitelistMode ? t("gui.admin-mode-whitelist") : t("gui.admin-mode-blacklist"))),
                t(whitelistMode ? "gui.admin-whitelist-lore" : "gui.admin-blacklist-lore")
        )));

        inventory.setItem(48, named(Material.ANVIL, t("gui.admin-reload"), List.of(t("gui.admin-reload-lore"))));
        inventory.setItem(49, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
        // The summary string is appended after a colour prefix as given, without translation.
        inventory.setItem(45, named(Material.PAPER, t("gui.admin-stats"), List.of(t("gui.admin-stats-lore"), "&7" + plugin.statsStore().summary())));
        inventory.setItem(50, named(Material.FIREWORK_ROCKET, t("gui.admin-fireworks"), List.of(t("gui.admin-fireworks-status", Map.of("status", fireworksEnabled ? t("gui.admin-enabled") : t("gui.admin-disabled"))), t(fireworksEnabled ? "gui.admin-fireworks-disable" : "gui.admin-fireworks-enable"))));
        inventory.setItem(51, named(soundsEnabled ? Material.NOTE_BLOCK : Material.JUKEBOX, t("gui.admin-sounds"), List.of(t("gui.admin-sounds-status", Map.of("status", soundsEnabled ? t("gui.admin-enabled") : t("gui.admin-disabled"))), t(soundsEnabled ? "gui.admin-sounds-disable" : "gui.admin-sounds-enable"))));
        inventory.setItem(52, named(particlesEnabled ? Material.BLAZE_POWDER : Material.GUNPOWDER, t("gui.admin-particles"), List.of(t("gui.admin-particles-status", Map.of("status", particlesEnabled ? t("gui.admin-enabled") : t("gui.admin-disabled"))), t(particlesEnabled ? "gui.admin-particles-disable" : "gui.admin-particles-enable"))));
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
        inventory.setItem(45, named(Material.ARROW, t("gui.prev"), List.of(t("gui.page", pageValues))));
        inventory.setItem(48, named(Material.OAK_SIGN, t("gui.admin-search"), List.of(t("gui.admin-search-lore"))));
        inventory.setItem(49, named(Material.BARRIER, t("gui.back"), List.of(t("gui.back-lore"))));
        inventory.setItem(53, named(Material.ARROW, t("gui.next"), List.of(t("gui.page", pageValues))));
        inventory.setItem(50, named(adminClickModeIcon(session.adminClickMode()),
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

}
