/*
 * Holds fixed pricing data for named items and potion types, plus rules for guessing a value when
 * a name has no entry. The static initializer fills three private maps once through the put and
 * potion helpers, and nothing writes to them afterwards. explicitValues and potionValues hand out
 * read-only views of the first two maps, and remainder reads the third. familyValue, derived,
 * potionValue and rarityHeuristic are stateless lookups that test name suffixes and prefixes in a
 * fixed order, where the first match wins. Item names are matched exactly as given, so they are
 * expected in uppercase, underscore-separated form.
 */
package com.jaldevik.upgrader.engine;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Bundled default item values, potion values and used-up item remainders.
 */
public final class DefaultValues {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private DefaultValues() {}

    /**
     * Keyed by exact item name. A later put call for the same name silently replaces the earlier
     * value, so adding a line here can override an entry made further up.
     */
    private static final Map<String, Double> VALUES = new HashMap<>();
    /**
     * Keys must be uppercase, because potionValue uppercases the name it looks up before
     * consulting a table.
     */
    private static final Map<String, Double> POTIONS = new HashMap<>();
    /** Items handed back when an item is used up. */
    private static final Map<String, String> REMAINDERS = new HashMap<>();

    /** Bonus added for LONG_* potion variants. */
    public static final double POTION_LONG_BONUS = 30.0;
    /** Bonus added for STRONG_* potion variants. */
    public static final double POTION_STRONG_BONUS = 8.0;
    /** Base value for potion types with no entry. */
    public static final double POTION_UNKNOWN = 30.0;

    static {
        // Raw materials & resources
        put(50.0, "COAL");
        put(35.0, "RAW_COPPER");
        put(40.0, "COPPER_INGOT");
        put(255.0, "RAW_IRON");
        put(277.0, "IRON_INGOT");
        put(450.0, "RAW_GOLD");
        put(489.0, "GOLD_INGOT");
        put(60.0, "REDSTONE");
        put(80.0, "LAPIS_LAZULI");
        put(3560.0, "DIAMOND");
        put(1235.0, "EMERALD");
        put(30.0, "QUARTZ");
        put(10.0, "AMETHYST_SHARD");
        put(15.0, "GLOWSTONE_DUST");
        put(6100.0, "ANCIENT_DEBRIS");
        put(6587.0, "NETHERITE_SCRAP");
        put(30570.0, "NETHERITE_INGOT");
        put(900.0, "ECHO_SHARD");
        put(60.0, "OBSIDIAN");
        put(120.0, "CRYING_OBSIDIAN");
        put(6.0, "FLINT");
        put(2.0, "CLAY_BALL");
        put(5.0, "RESIN_CLUMP");

        // Ores
        put(60.0, "COAL_ORE");
        put(65.0, "DEEPSLATE_COAL_ORE");
        put(45.0, "COPPER_ORE");
        put(48.0, "DEEPSLATE_COPPER_ORE");
        put(280.0, "IRON_ORE");
        put(290.0, "DEEPSLATE_IRON_ORE");
        put(500.0, "GOLD_ORE");
        put(510.0, "DEEPSLATE_GOLD_ORE");
        put(120.0, "NETHER_GOLD_ORE");
        put(280.0, "REDSTONE_ORE");
        put(290.0, "DEEPSLATE_REDSTONE_ORE");
        put(450.0, "LAPIS_ORE");
        put(460.0, "DEEPSLATE_LAPIS_ORE");
        put(3600.0, "DIAMOND_ORE");
        put(3650.0, "DEEPSLATE_DIAMOND_ORE");
        put(1300.0, "EMERALD_ORE");
        put(1350.0, "DEEPSLATE_EMERALD_ORE");
        put(40.0, "NETHER_QUARTZ_ORE");
        put(150.0, "GILDED_BLACKSTONE");

        // Common terrain blocks
        put(1.0, "DIRT", "DIRT_PATH", "FARMLAND", "NETHERRACK");
        put(1.3, "COBBLESTONE", "GRAVEL", "SAND");
        put(1.4, "STONE");
        put(1.5, "RED_SAND", "COBBLED_DEEPSLATE", "GRANITE", "DIORITE", "ANDESITE", "TUFF");
        put(1.5, "CINNABAR", "SULFUR");
        put(2.0, "SULFUR_SPIKE", "SHELF_MUSHROOM");
        put(0.5, "RED_SHRUB");
        put(1.6, "DEEPSLATE");
        // Biome terrain
        put(2.0, "GRASS_BLOCK", "PODZOL", "ROOTED_DIRT", "MUD", "BASALT", "BLACKSTONE",
                "CRIMSON_NYLIUM", "WARPED_NYLIUM", "DRIPSTONE_BLOCK", "POINTED_DRIPSTONE");
        put(3.0, "MYCELIUM", "CALCITE", "SOUL_SAND", "SOUL_SOIL", "TERRACOTTA",
                "ICE", "MOSS_BLOCK", "PALE_MOSS_BLOCK", "NETHER_WART_BLOCK", "WARPED_WART_BLOCK",
                "SCULK");
        put(4.0, "END_STONE");
        put(5.0, "MAGMA_BLOCK", "SUSPICIOUS_SAND", "SUSPICIOUS_GRAVEL");
        put(6.0, "SHROOMLIGHT");
        put(8.0, "CLAY", "PACKED_ICE");
        put(30.0, "BLUE_ICE");
        put(40.0, "GLOWSTONE");
        put(0.5, "SNOWBALL");
        put(2.0, "SCULK_VEIN");
        put(60.0, "SCULK_SENSOR");
        put(100.0, "SCULK_SHRIEKER");
        put(150.0, "SCULK_CATALYST");
        // Amethyst growth stages
        put(3.0, "SMALL_AMETHYST_BUD");
        put(4.0, "MEDIUM_AMETHYST_BUD");
        put(5.0, "LARGE_AMETHYST_BUD");
        put(8.0, "AMETHYST_CLUSTER");
        put(200.0, "BUDDING_AMETHYST");
        put(1.5, "BROWN_MUSHROOM_BLOCK", "RED_MUSHROOM_BLOCK", "MUSHROOM_STEM");
        put(400.0, "WET_SPONGE");
        put(10.0, "COBWEB");
        put(40.0, "OCHRE_FROGLIGHT", "VERDANT_FROGLIGHT", "PEARLESCENT_FROGLIGHT");
        put(150.0, "BEE_NEST");
        put(800.0, "BELL");

        // Rare, unobtainable-in-survival or one-off blocks
        put(5000.0, "REINFORCED_DEEPSLATE", "END_PORTAL_FRAME");
        put(20000.0, "SPAWNER", "TRIAL_SPAWNER", "VAULT");
        put(50000.0, "DRAGON_EGG");

        // Plants and crops
        put(0.3, "WHEAT_SEEDS", "BEETROOT_SEEDS");
        put(0.5, "SHORT_GRASS", "GRASS", "TALL_GRASS", "FERN", "LARGE_FERN", "DEAD_BUSH", "BUSH",
                "SHORT_DRY_GRASS", "TALL_DRY_GRASS", "SEAGRASS", "NETHER_SPROUTS",
                "POISONOUS_POTATO");
        put(0.8, "BAMBOO");
        put(1.0, "BEETROOT", "CARROT", "POTATO", "MELON_SLICE", "KELP", "VINE", "HANGING_ROOTS",
                "PINK_PETALS", "WILDFLOWERS", "CRIMSON_ROOTS", "WARPED_ROOTS", "WEEPING_VINES",
                "TWISTING_VINES", "PALE_HANGING_MOSS", "FLOWERING_AZALEA_LEAVES", "LEAF_LITTER");
        put(1.5, "DANDELION", "POPPY", "BLUE_ORCHID", "ALLIUM", "AZURE_BLUET", "OXEYE_DAISY",
                "CORNFLOWER", "LILY_OF_THE_VALLEY", "GLOW_LICHEN",
                "BROWN_MUSHROOM", "RED_MUSHROOM");
        put(2.0, "WHEAT", "SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY", "LILY_PAD", "MANGROVE_ROOTS",
                "AZALEA", "CACTUS", "SWEET_BERRIES");
        put(3.0, "SUGAR_CANE", "APPLE", "FLOWERING_AZALEA", "BIG_DRIPLEAF", "SMALL_DRIPLEAF",
                "CRIMSON_FUNGUS", "WARPED_FUNGUS", "GLOW_BERRIES", "COCOA_BEANS", "SEA_PICKLE",
                "OPEN_EYEBLOSSOM", "CLOSED_EYEBLOSSOM", "CACTUS_FLOWER", "FIREFLY_BUSH");
        put(4.0, "PUMPKIN", "CARVED_PUMPKIN", "CHORUS_PLANT", "NETHER_WART");
        put(8.0, "CHORUS_FRUIT");
        put(15.0, "TORCHFLOWER_SEEDS");
        put(20.0, "TORCHFLOWER", "PITCHER_PLANT", "PITCHER_POD");
        put(30.0, "WITHER_ROSE", "SPORE_BLOSSOM", "CHORUS_FLOWER");

        // Food and mob drops
        put(1.0, "ROTTEN_FLESH", "EGG", "BLUE_EGG", "BROWN_EGG");
        put(2.0, "CHICKEN", "MUTTON", "COD");
        put(3.0, "BEEF", "PORKCHOP", "RABBIT", "SALMON", "FEATHER", "RABBIT_HIDE", "INK_SAC");
        put(4.0, "TROPICAL_FISH", "BONE", "STRING");
        put(5.0, "SPIDER_EYE");
        put(6.0, "PUFFERFISH");
        put(8.0, "HONEY_BOTTLE");
        put(10.0, "LEATHER", "HONEYCOMB", "WHITE_WOOL");
        put(15.0, "GUNPOWDER", "SLIME_BALL", "GLOW_INK_SAC", "PRISMARINE_SHARD");
        put(20.0, "MAGMA_CREAM", "PRISMARINE_CRYSTALS");
        put(30.0, "ARMADILLO_SCUTE");
        put(40.0, "PHANTOM_MEMBRANE", "EXPERIENCE_BOTTLE");
        put(60.0, "ENDER_PEARL", "RABBIT_FOOT", "TURTLE_EGG");
        put(80.0, "BLAZE_ROD", "TURTLE_SCUTE", "SCUTE");
        put(150.0, "GHAST_TEAR", "BREEZE_ROD", "DRAGON_BREATH", "TRIAL_KEY");
        put(200.0, "NAUTILUS_SHELL", "GOAT_HORN");
        put(4500.0, "SHULKER_SHELL");
        put(2600.0, "HEART_OF_THE_SEA");
        put(1500.0, "SNIFFER_EGG");
        put(150.0, "SKELETON_SKULL", "ZOMBIE_HEAD", "CREEPER_HEAD");
        put(200.0, "PIGLIN_HEAD");
        put(500.0, "PLAYER_HEAD");
        put(2500.0, "WITHER_SKELETON_SKULL");
        put(8000.0, "DRAGON_HEAD");
        put(18000.0, "ELYTRA");
        put(4000.0, "TRIDENT");
        put(5500.0, "TOTEM_OF_UNDYING");
        put(12000.0, "ENCHANTED_GOLDEN_APPLE");
        put(25000.0, "NETHER_STAR");

        // Trial chamber loot, templates and mount armour
        put(6000.0, "HEAVY_CORE");
        put(6650.0, "MACE");
        put(40.0, "WIND_CHARGE");
        put(600.0, "OMINOUS_TRIAL_KEY");
        put(300.0, "OMINOUS_BOTTLE", "NAME_TAG", "DISC_FRAGMENT_5");
        put(400.0, "SADDLE");
        put(20000.0, "NETHERITE_UPGRADE_SMITHING_TEMPLATE");
        put(6000.0, "SILENCE_ARMOR_TRIM_SMITHING_TEMPLATE");
        put(500.0, "COPPER_HORSE_ARMOR", "COPPER_NAUTILUS_ARMOR");
        put(1000.0, "IRON_HORSE_ARMOR", "IRON_NAUTILUS_ARMOR");
        put(1200.0, "GOLDEN_HORSE_ARMOR", "GOLDEN_NAUTILUS_ARMOR");
        put(4000.0, "DIAMOND_HORSE_ARMOR", "DIAMOND_NAUTILUS_ARMOR");

        // Chainmail armour
        put(400.0, "CHAINMAIL_HELMET");
        put(700.0, "CHAINMAIL_CHESTPLATE");
        put(600.0, "CHAINMAIL_LEGGINGS");
        put(350.0, "CHAINMAIL_BOOTS");

        put(300.0, "COPPER_GOLEM_STATUE");

        // Banner patterns
        put(300.0, "FLOW_BANNER_PATTERN", "GUSTER_BANNER_PATTERN",
                "GLOBE_BANNER_PATTERN", "PIGLIN_BANNER_PATTERN");
        // Music discs
        put(4000.0, "MUSIC_DISC_PIGSTEP");
        put(3500.0, "MUSIC_DISC_OTHERSIDE");
        put(5000.0, "MUSIC_DISC_CREATOR");
        put(3000.0, "MUSIC_DISC_5", "MUSIC_DISC_RELIC", "MUSIC_DISC_CREATOR_MUSIC_BOX",
                "MUSIC_DISC_PRECIPICE", "MUSIC_DISC_TEARS", "MUSIC_DISC_LAVA_CHICKEN");

        // Misc craftables
        put(2.0, "POTION");
        put(8.0, "SPLASH_POTION");
        put(70.0, "LINGERING_POTION");
        put(12.0, "TIPPED_ARROW");
        put(6.0, "FIREWORK_ROCKET");
        put(20.0, "FIREWORK_STAR", "DECORATED_POT");
        put(8.0, "SUSPICIOUS_STEW");

        // ---- Potion types ----
        potion(0.0, "WATER", "UNCRAFTABLE", "EMPTY");
        potion(3.0, "MUNDANE", "THICK", "AWKWARD");
        potion(4.0, "INFESTED");
        potion(5.0, "SWIFTNESS", "WEAKNESS");
        potion(6.0, "POISON", "WATER_BREATHING");
        potion(8.0, "WEAVING");
        potion(10.0, "SLOWNESS");
        potion(11.0, "HARMING");
        potion(13.0, "FIRE_RESISTANCE");
        potion(23.0, "SLOW_FALLING");
        potion(24.0, "STRENGTH");
        potion(33.0, "LEAPING");
        potion(76.0, "OOZING");
        potion(78.0, "REGENERATION", "WIND_CHARGED");
        potion(219.0, "TURTLE_MASTER");
        potion(256.0, "NIGHT_VISION", "HEALING");
        potion(262.0, "INVISIBILITY");
        potion(300.0, "LUCK");
        // Alternate potion type names
        potion(5.0, "SPEED");
        potion(33.0, "JUMP");
        potion(256.0, "INSTANT_HEAL");
        potion(11.0, "INSTANT_DAMAGE");

        potion(78.0, "REGEN");              // shorthand for REGENERATION

        // Used-up items that hand something back.
        REMAINDERS.put("WATER_BUCKET", "BUCKET");
        REMAINDERS.put("LAVA_BUCKET", "BUCKET");
        REMAINDERS.put("MILK_BUCKET", "BUCKET");
        REMAINDERS.put("POWDER_SNOW_BUCKET", "BUCKET");
        REMAINDERS.put("HONEY_BOTTLE", "GLASS_BOTTLE");
    }

    /**
     * Gives every name in the varargs list the same value. Duplicates are not detected, and the
     * last write wins.
     */
    private static void put(double value, String... items) {
        for (String item : items) {
            VALUES.put(item, value);
        }
    }

    /**
     * Same as put, but it fills the potion-type map.
     */
    private static void potion(double value, String... items) {
        for (String item : items) {
            POTIONS.put(item, value);
        }
    }

    /**
     * The returned view is backed by the live map but cannot modify it, and the map is only
     * written during static initialization.
     */
    public static Map<String, Double> explicitValues() {
        return Collections.unmodifiableMap(VALUES);
    }

    public static Map<String, Double> potionValues() {
        return Collections.unmodifiableMap(POTIONS);
    }

    /**
     * Returns null when the item uses up with nothing handed back, including for a null name,
     * since HashMap accepts null keys.
     */
    public static String remainder(String item) {
        return REMAINDERS.get(item);
    }

    /** Fallback value for items with no explicit entry, by name family. Null = no family match. */
    public static Double familyValue(String item) {
        // Checks run in order and the first match returns. A null item throws NullPointerException
        // here.
        if (item.endsWith("_SPAWN_EGG")) return 12000.0;
        if (item.endsWith("_POTTERY_SHERD")) return 120.0;
        if (item.endsWith("_SMITHING_TEMPLATE")) return 2000.0;
        // Any disc name falls into this 600.0 family. The discs listed in VALUES carry their own
        // larger figures there.
        if (item.startsWith("MUSIC_DISC_")) return 600.0;
        // The underscore before COPPER_GOLEM_STATUE means the bare COPPER_GOLEM_STATUE name does
        // not match here. Only prefixed variants do, and the bare name has its own entry in
        // VALUES.
        if (item.endsWith("_COPPER_GOLEM_STATUE")) return 300.0;
        // Logs and stems, including stripped variants
        if (item.endsWith("_LOG") || item.equals("CRIMSON_STEM") || item.equals("WARPED_STEM")
                || item.endsWith("_CRIMSON_STEM") || item.endsWith("_WARPED_STEM")) return 12.0;
        // A substring test, so TUFF anywhere in the name matches, for example POLISHED_TUFF or
        // TUFF_BRICKS. Plain TUFF would get 2.0 here, while VALUES lists it at 1.5.
        if (item.contains("TUFF")) return 2.0;
        if (item.endsWith("_LEAVES")) return 0.8;
        if (item.endsWith("_SAPLING") || item.endsWith("_PROPAGULE")) return 1.0;
        if (item.endsWith("_TULIP")) return 1.5;
        // Blocks are tested before plain coral and fans, because a name ending _CORAL_BLOCK does
        // not end with _CORAL. DEAD_BRAIN_CORAL_BLOCK gives 3.0, BRAIN_CORAL_BLOCK gives 8.0, and
        // DEAD_TUBE_CORAL_FAN gives 1.5.
        if (item.endsWith("_CORAL_BLOCK")) return item.startsWith("DEAD_") ? 3.0 : 8.0;
        if (item.endsWith("_CORAL") || item.endsWith("_CORAL_FAN")) return item.startsWith("DEAD_") ? 1.5 : 5.0;
        // Null signals that no family rule applied.
        return null;
    }

    /** Value taken from a base item, scaled by {@code factor} with {@code add} on top. */
    public record Derived(String base, double factor, double add) {}

    /** Derived fallback for items whose value follows from another known item. */
    public static Derived derived(String item, Set<String> known) {
        // The named cases return unconditionally, without checking known for the base.
        // CHIPPED_ANVIL yields ANVIL scaled by 0.66, and WATER_BUCKET yields BUCKET plus 1.0. A
        // null item makes the switch throw NullPointerException.
        switch (item) {
            case "WATER_BUCKET" -> { return new Derived("BUCKET", 1.0, 1.0); }
            case "LAVA_BUCKET" -> { return new Derived("BUCKET", 1.0, 3.0); }
            case "MILK_BUCKET" -> { return new Derived("BUCKET", 1.0, 3.0); }
            case "POWDER_SNOW_BUCKET" -> { return new Derived("BUCKET", 1.0, 2.0); }
            case "AXOLOTL_BUCKET" -> { return new Derived("BUCKET", 1.0, 60.0); }
            case "CHIPPED_ANVIL" -> { return new Derived("ANVIL", 0.66, 0.0); }
            case "DAMAGED_ANVIL" -> { return new Derived("ANVIL", 0.33, 0.0); }
            case "ENCHANTED_BOOK" -> { return new Derived("BOOK", 1.0, 0.0); }
            case "FILLED_MAP" -> { return new Derived("MAP", 1.0, 0.0); }
            case "WRITTEN_BOOK" -> { return new Derived("WRITABLE_BOOK", 1.0, 0.0); }
            case "PETRIFIED_OAK_SLAB" -> { return new Derived("OAK_SLAB", 1.0, 0.0); }
        }
        // A catch-all for the remaining buckets, such as COD_BUCKET to BUCKET plus 5.0, and it
        // does not consult known. BUCKET itself is excluded so it never derives from itself.
        if (item.endsWith("_BUCKET") && !item.equals("BUCKET")) {
            return new Derived("BUCKET", 1.0, 5.0);
        }
        // WHITE_CONCRETE derives from WHITE_CONCRETE_POWDER at the same value, but only when the
        // powder name is in known. Otherwise the later rules are tried.
        if (item.endsWith("_CONCRETE") && known.contains(item + "_POWDER")) {
            return new Derived(item + "_POWDER", 1.0, 0.0);
        }
        // A dyed box such as RED_SHULKER_BOX is priced from SHULKER_BOX plus 2.0, which requires
        // SHULKER_BOX to be known.
        if (item.endsWith("_SHULKER_BOX") && known.contains("SHULKER_BOX")) {
            return new Derived("SHULKER_BOX", 1.0, 2.0);
        }
        if (item.endsWith("_BUNDLE") && known.contains("BUNDLE")) {
            return new Derived("BUNDLE", 1.0, 2.0);
        }
        // Any other map-type item is priced from MAP plus 150.0 when MAP is known. FILLED_MAP
        // keeps its plain derivation from the switch.
        if (item.endsWith("_MAP") && !item.equals("FILLED_MAP") && known.contains("MAP")) {
            return new Derived("MAP", 1.0, 150.0);
        }
        // Strips one oxidation prefix. The bare metal maps to COPPER_BLOCK, so EXPOSED_COPPER
        // derives from COPPER_BLOCK and WEATHERED_CUT_COPPER derives from CUT_COPPER. If the base
        // is unknown, control moves on to the next rule group instead of returning.
        for (String prefix : new String[]{"EXPOSED_", "WEATHERED_", "OXIDIZED_"}) {
            if (item.startsWith(prefix)) {
                String base = item.substring(prefix.length());
                if ("COPPER".equals(base)) {
                    base = "COPPER_BLOCK";
                }
                if (known.contains(base)) {
                    return new Derived(base, 1.0, 0.0);
                }
            }
        }
        // STRIPPED_OAK_LOG derives from OAK_LOG, and INFESTED_STONE derives from STONE. The result
        // names a base only, so the base's own value still has to be looked up separately.
        for (String prefix : new String[]{"STRIPPED_", "INFESTED_"}) {
            if (item.startsWith(prefix)) {
                String base = item.substring(prefix.length());
                if (known.contains(base)) {
                    return new Derived(base, 1.0, 0.0);
                }
            }
        }
        // Null means no derivation rule matched, or the needed base was not in known.
        return null;
    }

    /**
     * Potion value with LONG_/STRONG_ derivation: a listed type uses its table value; otherwise
     * a modifier prefix adds its bonus to the base type's value, with a default for unknown bases.
     */
    public static double potionValue(
            String potion, Map<String, Double> table, double longBonus, double strongBonus) {
        // A null potion is worth 0.0 rather than the unknown default.
        if (potion == null) {
            return 0.0;
        }
        // Root-locale uppercasing makes matching case-insensitive and independent of the default
        // locale. Otherwise a lowercase i could uppercase differently under some locales.
        String key = potion.toUpperCase(Locale.ROOT);
        // A direct entry wins even for prefixed names, so a table that lists LONG_X skips the
        // bonus rule for it.
        Double direct = table.get(key);
        if (direct != null) {
            // Negative table entries are clamped to 0.0.
            return Math.max(0.0, direct);
        }
        // Only one prefix is stripped. With the default table and bonuses, LONG_SWIFTNESS gives
        // 5.0 + 30.0 = 35.0, STRONG_HARMING gives 11.0 + 8.0 = 19.0, and LONG_STRONG_X looks up
        // STRONG_X, misses, and gives 30.0 + 30.0.
        double bonus = 0.0;
        String base = key;
        if (key.startsWith("LONG_")) {
            base = key.substring("LONG_".length());
            bonus = longBonus;
        } else if (key.startsWith("STRONG_")) {
            base = key.substring("STRONG_".length());
            bonus = strongBonus;
        }
        // The unknown-base default is the fixed constant, not a value from the passed table. An
        // unlisted plain name therefore gets 30.0, and an unlisted LONG_ name gets 30.0 plus
        // longBonus.
        Double baseValue = table.get(base);
        // Clamping also covers a negative bonus passed by the caller.
        return Math.max(0.0, (baseValue != null ? baseValue : POTION_UNKNOWN) + bonus);
    }

    /** Rarity multiplier heuristic by item name. */
    public static double rarityHeuristic(String item) {
        // Order matters and the first match returns. Spawn eggs are checked first, and a null item
        // throws NullPointerException.
        if (item.endsWith("_SPAWN_EGG")) {
            return 999.0;
        }
        // These four are tested before the broader NETHERITE_ prefix, so NETHERITE_INGOT gets 2.4
        // rather than 1.5.
        if (item.equals("ANCIENT_DEBRIS") || item.equals("NETHERITE_SCRAP")
                || item.equals("NETHERITE_INGOT") || item.equals("NETHERITE_BLOCK")) {
            return 2.4;
        }
        // The template is excluded here so that NETHERITE_UPGRADE_SMITHING_TEMPLATE reaches the
        // 3.0 template rule below.
        if (item.startsWith("NETHERITE_") && !item.endsWith("_SMITHING_TEMPLATE")) {
            return 1.5;
        }
        if (item.endsWith("_SMITHING_TEMPLATE")) {
            return 3.0;
        }
        if (item.startsWith("MUSIC_DISC_")) {
            return 2.0;
        }
        // With no leading underscore, both a bare HORSE_ARMOR and every prefixed variant such as
        // IRON_HORSE_ARMOR match.
        if (item.endsWith("HORSE_ARMOR") || item.endsWith("_NAUTILUS_ARMOR")) {
            return 2.0;
        }
        if (item.equals("SADDLE") || item.equals("NAME_TAG") || item.equals("EXPERIENCE_BOTTLE")) {
            return 1.8;
        }
        // The suffix test covers both TRIAL_KEY and OMINOUS_TRIAL_KEY.
        if (item.equals("MACE") || item.equals("HEAVY_CORE") || item.endsWith("TRIAL_KEY")) {
            return 3.5;
        }
        // Names matching no rule get 1.0.
        return 1.0;
    }
}
