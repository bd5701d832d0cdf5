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
package com.jaldevik.upgrader.gui;
import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.compat.EnchantmentCompat;
import com.jaldevik.upgrader.compat.TooltipCompat;
import com.jaldevik.upgrader.data.ItemData;
import com.jaldevik.upgrader.data.ItemRegistry;
import com.jaldevik.upgrader.engine.ProbabilityEngine;
import com.jaldevik.upgrader.engine.ProbabilityResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;

@SuppressWarnings("deprecation")
public final class UpgraderGui implements Listener {
    private final UpgraderPlugin plugin;
    /**
     * Key under which markGuiItem stores a byte flag; isGuiItem only checks that the key is
     * present, never its value.
     */
    private final NamespacedKey guiItemKey;
    /**
     * Holds the selector rows and per-player preferences; when its refresh reports a change,
     * targetPolicy is reloaded.
     */
    private final SelectorCatalog selectorCatalog = new SelectorCatalog();
    private final TargetPolicy targetPolicy;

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
    private String riskLabel(double displayedMax) {
        if (displayedMax >= 0.50) {
            return t("gui.risk-low");
        }
        if (displayedMax >= 0.18) {
            return t("gui.risk-medium");
        }
        if (displayedMax >= 0.05) {
            return t("gui.risk-high");
        }
        return t("gui.risk-extreme");
    }

    private Material riskIcon(double displayedMax) {
        if (displayedMax >= 0.50) {
            return Material.LIME_CONCRETE;
        }
        if (displayedMax >= 0.18) {
            return Material.YELLOW_CONCRETE;
        }
        if (displayedMax >= 0.05) {
            return Material.ORANGE_CONCRETE;
        }
        return Material.RED_CONCRETE;
    }

    private String riskKey(double displayedMax) {
        if (displayedMax >= 0.50) {
            return "low";
        }
        if (displayedMax >= 0.18) {
            return "medium";
        }
        if (displayedMax >= 0.05) {
            return "high";
        }
        return "extreme";
    }

    /**
     * Case-insensitive; a null or unknown key falls back to the low label.
     */
    private String riskName(String key) {
        return switch (key == null ? "low" : key.toLowerCase(java.util.Locale.ROOT)) {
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
        if (slot != 46 && slot != 47 && slot != 51 && slot != 52) {
            return false;
        }
        if (selectorCatalog.throttled(player.getUniqueId())) {
            return true;
        }
        SelectorCatalog.Prefs prefs = selectorCatalog.prefs(player.getUniqueId());
        if (slot == 46) {
            prefs.cycleSort();
        } else if (slot == 47) {
            prefs.cycleMinMultiplier();
        } else if (slot == 51) {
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

    private record ParticleStyle(String id, String risk, int requiredWins,
                                 Particle primary, Particle secondary, Material icon) {
    }

    private record FireworkStyle(String id, String risk, int requiredWins, Material icon) {
        /**
         * Star and burst use level+1 clamped to 1..2, royal and galaxy always use 2, and other ids
         * use the level clamped to 0..2. At level 0, star gives 1 while an unlisted id gives 0; at
         * level 5, every id gives 2.
         */
        private int power(int level) {
            return switch (id) {
                case "star", "burst" -> Math.max(1, Math.min(2, level + 1));
                case "royal", "galaxy" -> 2;
                default -> Math.max(0, Math.min(2, level));
            };
        }
    }

    private record SpecialTarget(ItemStack item, String type, String key, List<String> lore) {
        /**
         * Normalizes the fields: a null item becomes an AIR stack and any other item is cloned,
         * null type and key become empty strings, and lore becomes an immutable copy, empty if
         * null.
         */
        private SpecialTarget(ItemStack item, String type, String key, List<String> lore) {
            this.item = item == null ? new ItemStack(Material.AIR) : item.clone();
            this.type = type == null ? "" : type;
            this.key = key == null ? "" : key;
            this.lore = lore == null ? List.of() : List.copyOf(lore);
        }
    }

    private enum ChallengeMode {
        ROULETTE,
        SLOTS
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
