/*
 * Part of the stand-in for the Bukkit/Paper API, written for this project: a modest set of real
 * vanilla recipes, enough for item values to come through recipes as on a real server: tools and
 * armour of each material family, storage blocks both ways, ingots and nuggets, planks, sticks
 * and other common crafts, and a few furnace recipes. Keys are in the minecraft namespace; the
 * stand-in server takes its recipe list from all().
 */
package standin.item;

import static org.bukkit.Material.*;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.RecipeChoice.MaterialChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

public final class VanillaRecipes {

    /**
     * Each kind of planks comes only from its plain log; vanilla takes the whole log tag,
     * including stripped logs and wood or hyphae.
     */
    private static final Material[][] LOGS_TO_PLANKS = {
            {OAK_LOG, OAK_PLANKS}, {SPRUCE_LOG, SPRUCE_PLANKS}, {BIRCH_LOG, BIRCH_PLANKS},
            {JUNGLE_LOG, JUNGLE_PLANKS}, {ACACIA_LOG, ACACIA_PLANKS}, {DARK_OAK_LOG, DARK_OAK_PLANKS},
            {MANGROVE_LOG, MANGROVE_PLANKS}, {CHERRY_LOG, CHERRY_PLANKS}, {PALE_OAK_LOG, PALE_OAK_PLANKS},
            {CRIMSON_STEM, CRIMSON_PLANKS}, {WARPED_STEM, WARPED_PLANKS}};

    /** Storage block and the item it holds nine of; each is crafted from the other. */
    private static final Material[][] STORAGE = {
            {COAL_BLOCK, COAL}, {IRON_BLOCK, IRON_INGOT}, {GOLD_BLOCK, GOLD_INGOT},
            {DIAMOND_BLOCK, DIAMOND}, {EMERALD_BLOCK, EMERALD}, {LAPIS_BLOCK, LAPIS_LAZULI},
            {REDSTONE_BLOCK, REDSTONE}, {NETHERITE_BLOCK, NETHERITE_INGOT}, {COPPER_BLOCK, COPPER_INGOT},
            {RAW_IRON_BLOCK, RAW_IRON}, {RAW_GOLD_BLOCK, RAW_GOLD}, {RAW_COPPER_BLOCK, RAW_COPPER},
            {SLIME_BLOCK, SLIME_BALL}, {BONE_BLOCK, BONE_MEAL}, {HAY_BLOCK, WHEAT},
            {DRIED_KELP_BLOCK, DRIED_KELP},
            {IRON_INGOT, IRON_NUGGET}, {GOLD_INGOT, GOLD_NUGGET}, {COPPER_INGOT, COPPER_NUGGET}};

    /** Smelting input and result. */
    private static final Material[][] SMELTING = {
            {RAW_IRON, IRON_INGOT}, {IRON_ORE, IRON_INGOT}, {DEEPSLATE_IRON_ORE, IRON_INGOT},
            {RAW_GOLD, GOLD_INGOT}, {GOLD_ORE, GOLD_INGOT}, {DEEPSLATE_GOLD_ORE, GOLD_INGOT},
            {RAW_COPPER, COPPER_INGOT}, {COPPER_ORE, COPPER_INGOT}, {DEEPSLATE_COPPER_ORE, COPPER_INGOT},
            {ANCIENT_DEBRIS, NETHERITE_SCRAP}, {COBBLESTONE, STONE}, {SAND, GLASS}, {CLAY_BALL, BRICK},
            {NETHERRACK, NETHER_BRICK}, {OAK_LOG, CHARCOAL}, {KELP, DRIED_KELP}, {CACTUS, GREEN_DYE},
            {BEEF, COOKED_BEEF}, {POTATO, BAKED_POTATO}, {CHORUS_FRUIT, POPPED_CHORUS_FRUIT}};

    /** Colour, its dye, its stained glass pane (null when none) and its concrete powder. */
    private static final Material[][] COLOURS = {
            {WHITE_DYE, null, WHITE_CONCRETE_POWDER},
            {BLACK_DYE, BLACK_STAINED_GLASS_PANE, null},
            {GRAY_DYE, GRAY_STAINED_GLASS_PANE, null},
            {LIME_DYE, LIME_STAINED_GLASS_PANE, LIME_CONCRETE_POWDER},
            {RED_DYE, RED_STAINED_GLASS_PANE, RED_CONCRETE_POWDER},
            {YELLOW_DYE, YELLOW_STAINED_GLASS_PANE, YELLOW_CONCRETE_POWDER},
            {ORANGE_DYE, null, ORANGE_CONCRETE_POWDER}};

    private static final RecipeChoice PLANKS = new MaterialChoice(OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS,
            JUNGLE_PLANKS, ACACIA_PLANKS, DARK_OAK_PLANKS, MANGROVE_PLANKS, CHERRY_PLANKS, PALE_OAK_PLANKS,
            CRIMSON_PLANKS, WARPED_PLANKS);
    private static final RecipeChoice STONE_MATERIALS = new MaterialChoice(COBBLESTONE, COBBLED_DEEPSLATE, BLACKSTONE);

    private VanillaRecipes() {
    }

    /** A new list of the recipes, built on each call. */
    public static List<Recipe> all() {
        final List<Recipe> out = new ArrayList<>();
        for (Material[] pair : LOGS_TO_PLANKS) {
            out.add(shapeless(key(pair[1]), pair[1], 4).addIngredient(pair[0]));
        }
        for (Material[] pair : STORAGE) {
            final Material big = pair[0];
            final Material small = pair[1];
            out.add(shaped(key(big), big, 1, "###", "###", "###").setIngredient('#', small));
            out.add(shapeless(key(small) + "_from_" + key(big), small, 9).addIngredient(big));
        }
        for (Material[] pair : SMELTING) {
            // Every furnace recipe gives 0.1 experience and takes 200 ticks. Vanilla gives more
            // experience for ores: 0.7 for iron, 1.0 for gold and 2.0 for ancient debris. Its
            // charcoal recipe also takes any log that burns, not oak logs alone.
            out.add(new FurnaceRecipe(NamespacedKey.minecraft(key(pair[1]) + "_from_smelting_" + key(pair[0])),
                    new ItemStack(pair[1]), pair[0], 0.1F, 200));
        }
        addTools(out, "WOODEN", PLANKS);
        addTools(out, "STONE", STONE_MATERIALS);
        addTools(out, "COPPER", new MaterialChoice(COPPER_INGOT));
        addTools(out, "IRON", new MaterialChoice(IRON_INGOT));
        addTools(out, "GOLDEN", new MaterialChoice(GOLD_INGOT));
        addTools(out, "DIAMOND", new MaterialChoice(DIAMOND));
        addArmour(out, "LEATHER", LEATHER);
        addArmour(out, "COPPER", COPPER_INGOT);
        addArmour(out, "IRON", IRON_INGOT);
        addArmour(out, "GOLDEN", GOLD_INGOT);
        addArmour(out, "DIAMOND", DIAMOND);
        out.add(shaped("turtle_helmet", TURTLE_HELMET, 1, "XXX", "X X").setIngredient('X', TURTLE_SCUTE));
        for (Material[] colour : COLOURS) {
            if (colour[1] != null) {
                out.add(shaped(key(colour[1]), colour[1], 8, "###", "#$#", "###")
                        .setIngredient('#', GLASS_PANE).setIngredient('$', colour[0]));
            }
            if (colour[2] != null) {
                out.add(shapeless(key(colour[2]), colour[2], 8)
                        .addIngredient(colour[0]).addIngredient(4, SAND).addIngredient(4, GRAVEL));
            }
        }
        addCommon(out);
        return out;
    }

    private static void addTools(List<Recipe> out, String family, RecipeChoice head) {
        final String[][] shapes = {{"X", "X", "#"}, {"X", "#", "#"}, {"XXX", " # ", " # "}, {"XX", "X#", " #"}, {"XX", " #", " #"}};
        final String[] tools = {"_SWORD", "_SHOVEL", "_PICKAXE", "_AXE", "_HOE"};
        for (int i = 0; i < tools.length; i++) {
            final Material tool = Material.valueOf(family + tools[i]);
            out.add(shaped(key(tool), tool, 1, shapes[i]).setIngredient('X', head).setIngredient('#', STICK));
        }
    }

    private static void addArmour(List<Recipe> out, String family, Material material) {
        final String[][] shapes = {{"XXX", "X X"}, {"X X", "XXX", "XXX"}, {"XXX", "X X", "X X"}, {"X X", "X X"}};
        final String[] pieces = {"_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS"};
        for (int i = 0; i < pieces.length; i++) {
            final Material piece = Material.valueOf(family + pieces[i]);
            out.add(shaped(key(piece), piece, 1, shapes[i]).setIngredient('X', material));
        }
    }

    private static void addCommon(List<Recipe> out) {
        out.add(shaped("stick", STICK, 4, "#", "#").setIngredient('#', PLANKS));
        out.add(shaped("torch", TORCH, 4, "X", "#").setIngredient('X', new MaterialChoice(COAL, CHARCOAL))
                .setIngredient('#', STICK));
        out.add(shaped("soul_torch", SOUL_TORCH, 4, "X", "#", "S").setIngredient('X', new MaterialChoice(COAL, CHARCOAL))
                .setIngredient('#', STICK).setIngredient('S', new MaterialChoice(SOUL_SAND, SOUL_SOIL)));
        out.add(shaped("redstone_torch", REDSTONE_TORCH, 1, "X", "#").setIngredient('X', REDSTONE).setIngredient('#', STICK));
        out.add(shaped("crafting_table", CRAFTING_TABLE, 1, "##", "##").setIngredient('#', PLANKS));
        out.add(shaped("chest", CHEST, 1, "###", "# #", "###").setIngredient('#', PLANKS));
        out.add(shaped("furnace", FURNACE, 1, "###", "# #", "###").setIngredient('#', STONE_MATERIALS));
        out.add(shaped("oak_slab", OAK_SLAB, 6, "###").setIngredient('#', OAK_PLANKS));
        out.add(shaped("oak_sign", OAK_SIGN, 3, "###", "###", " X ").setIngredient('#', OAK_PLANKS).setIngredient('X', STICK));
        out.add(shaped("golden_carrot", GOLDEN_CARROT, 1, "###", "#X#", "###").setIngredient('#', GOLD_NUGGET)
                .setIngredient('X', CARROT));
        out.add(shaped("golden_apple", GOLDEN_APPLE, 1, "###", "#X#", "###").setIngredient('#', GOLD_INGOT)
                .setIngredient('X', APPLE));
        out.add(shaped("glistering_melon_slice", GLISTERING_MELON_SLICE, 1, "###", "#X#", "###")
                .setIngredient('#', GOLD_NUGGET).setIngredient('X', MELON_SLICE));
        out.add(shaped("paper", PAPER, 3, "###").setIngredient('#', SUGAR_CANE));
        out.add(shapeless("sugar_from_sugar_cane", SUGAR, 1).addIngredient(SUGAR_CANE));
        out.add(shapeless("book", BOOK, 1).addIngredient(3, PAPER).addIngredient(LEATHER));
        out.add(shapeless("writable_book", WRITABLE_BOOK, 1).addIngredient(BOOK).addIngredient(INK_SAC).addIngredient(FEATHER));
        out.add(shaped("leather", LEATHER, 1, "##", "##").setIngredient('#', RABBIT_HIDE));
        out.add(shaped("bundle", BUNDLE, 1, "-", "#").setIngredient('-', STRING).setIngredient('#', LEATHER));
        out.add(shaped("white_wool_from_string", WHITE_WOOL, 1, "##", "##").setIngredient('#', STRING));
        out.add(shaped("bread", BREAD, 1, "###").setIngredient('#', WHEAT));
        out.add(shapeless("netherite_ingot", NETHERITE_INGOT, 1).addIngredient(4, NETHERITE_SCRAP).addIngredient(4, GOLD_INGOT));
        out.add(shaped("quartz_block", QUARTZ_BLOCK, 1, "##", "##").setIngredient('#', QUARTZ));
        out.add(shaped("amethyst_block", AMETHYST_BLOCK, 1, "##", "##").setIngredient('#', AMETHYST_SHARD));
        out.add(shaped("bricks", BRICKS, 1, "##", "##").setIngredient('#', BRICK));
        out.add(shaped("glass_pane", GLASS_PANE, 16, "###", "###").setIngredient('#', GLASS));
        out.add(shaped("glass_bottle", GLASS_BOTTLE, 3, "# #", " # ").setIngredient('#', GLASS));
        out.add(shaped("iron_chain", IRON_CHAIN, 1, "N", "I", "N").setIngredient('N', IRON_NUGGET).setIngredient('I', IRON_INGOT));

        // Dyes
        out.add(shapeless("bone_meal", BONE_MEAL, 3).addIngredient(BONE));
        out.add(shapeless("white_dye", WHITE_DYE, 1).addIngredient(BONE_MEAL));
        out.add(shapeless("black_dye", BLACK_DYE, 1).addIngredient(INK_SAC));
        out.add(shapeless("red_dye_from_poppy", RED_DYE, 1).addIngredient(POPPY));
        out.add(shapeless("yellow_dye_from_dandelion", YELLOW_DYE, 1).addIngredient(DANDELION));
        out.add(shapeless("orange_dye_from_red_yellow", ORANGE_DYE, 2).addIngredient(RED_DYE).addIngredient(YELLOW_DYE));
        out.add(shapeless("lime_dye", LIME_DYE, 2).addIngredient(GREEN_DYE).addIngredient(WHITE_DYE));
        out.add(shapeless("gray_dye", GRAY_DYE, 2).addIngredient(BLACK_DYE).addIngredient(WHITE_DYE));

        // Iron and gold goods
        out.add(shaped("bucket", BUCKET, 1, "# #", " # ").setIngredient('#', IRON_INGOT));
        out.add(shaped("shears", SHEARS, 1, " #", "# ").setIngredient('#', IRON_INGOT));
        out.add(shapeless("flint_and_steel", FLINT_AND_STEEL, 1).addIngredient(IRON_INGOT).addIngredient(FLINT));
        out.add(shaped("compass", COMPASS, 1, " # ", "#X#", " # ").setIngredient('#', IRON_INGOT).setIngredient('X', REDSTONE));
        out.add(shaped("clock", CLOCK, 1, " # ", "#X#", " # ").setIngredient('#', GOLD_INGOT).setIngredient('X', REDSTONE));
        out.add(shaped("map", MAP, 1, "###", "#X#", "###").setIngredient('#', PAPER).setIngredient('X', COMPASS));
        out.add(shaped("anvil", ANVIL, 1, "III", " i ", "iii").setIngredient('I', IRON_BLOCK).setIngredient('i', IRON_INGOT));
        out.add(shaped("hopper", HOPPER, 1, "I I", "ICI", " I ").setIngredient('I', IRON_INGOT).setIngredient('C', CHEST));
        out.add(shaped("minecart", MINECART, 1, "# #", "###").setIngredient('#', IRON_INGOT));
        out.add(shapeless("chest_minecart", CHEST_MINECART, 1).addIngredient(CHEST).addIngredient(MINECART));
        out.add(shaped("soul_lantern", SOUL_LANTERN, 1, "iii", "i#i", "iii").setIngredient('i', IRON_NUGGET)
                .setIngredient('#', SOUL_TORCH));
        out.add(shaped("tripwire_hook", TRIPWIRE_HOOK, 2, "I", "S", "#").setIngredient('I', IRON_INGOT)
                .setIngredient('S', STICK).setIngredient('#', PLANKS));

        // Weapons and tools of other kinds
        out.add(shaped("bow", BOW, 1, " #X", "# X", " #X").setIngredient('#', STICK).setIngredient('X', STRING));
        out.add(shaped("arrow", ARROW, 4, "X", "#", "Y").setIngredient('X', FLINT).setIngredient('#', STICK)
                .setIngredient('Y', FEATHER));
        out.add(shaped("crossbow", CROSSBOW, 1, "#$#", "~&~", " # ").setIngredient('#', STICK)
                .setIngredient('$', IRON_INGOT).setIngredient('~', STRING).setIngredient('&', TRIPWIRE_HOOK));
        out.add(shaped("fishing_rod", FISHING_ROD, 1, "  #", " #X", "# X").setIngredient('#', STICK).setIngredient('X', STRING));
        out.add(shaped("shield", SHIELD, 1, "WoW", "WWW", " W ").setIngredient('W', PLANKS).setIngredient('o', IRON_INGOT));

        // Redstone and music
        out.add(shaped("repeater", REPEATER, 1, "#X#", "III").setIngredient('#', REDSTONE_TORCH)
                .setIngredient('X', REDSTONE).setIngredient('I', STONE));
        out.add(shaped("comparator", COMPARATOR, 1, " # ", "#X#", "III").setIngredient('#', REDSTONE_TORCH)
                .setIngredient('X', QUARTZ).setIngredient('I', STONE));
        out.add(shaped("note_block", NOTE_BLOCK, 1, "###", "#X#", "###").setIngredient('#', PLANKS).setIngredient('X', REDSTONE));
        out.add(shaped("jukebox", JUKEBOX, 1, "###", "#X#", "###").setIngredient('#', PLANKS).setIngredient('X', DIAMOND));

        // Brewing, the End and the Nether
        out.add(shapeless("blaze_powder", BLAZE_POWDER, 2).addIngredient(BLAZE_ROD));
        out.add(shapeless("ender_eye", ENDER_EYE, 1).addIngredient(ENDER_PEARL).addIngredient(BLAZE_POWDER));
        out.add(shapeless("magma_cream", MAGMA_CREAM, 1).addIngredient(BLAZE_POWDER).addIngredient(SLIME_BALL));
        out.add(shapeless("fire_charge", FIRE_CHARGE, 3).addIngredient(GUNPOWDER).addIngredient(BLAZE_POWDER).addIngredient(COAL));
        out.add(shapeless("fermented_spider_eye", FERMENTED_SPIDER_EYE, 1).addIngredient(SPIDER_EYE)
                .addIngredient(BROWN_MUSHROOM).addIngredient(SUGAR));
        out.add(shaped("brewing_stand", BREWING_STAND, 1, " B ", "###").setIngredient('B', BLAZE_ROD)
                .setIngredient('#', STONE_MATERIALS));
        out.add(shaped("end_rod", END_ROD, 4, "/", "#").setIngredient('/', BLAZE_ROD).setIngredient('#', POPPED_CHORUS_FRUIT));
        out.add(shaped("beacon", BEACON, 1, "GGG", "GSG", "OOO").setIngredient('G', GLASS).setIngredient('S', NETHER_STAR)
                .setIngredient('O', OBSIDIAN));
        out.add(shaped("shulker_box", SHULKER_BOX, 1, "-", "#", "-").setIngredient('-', SHULKER_SHELL).setIngredient('#', CHEST));
        out.add(shapeless("firework_rocket_simple", FIREWORK_ROCKET, 3).addIngredient(PAPER).addIngredient(GUNPOWDER));
    }

    private static String key(Material material) {
        return material.getKey().getKey();
    }

    private static ShapedRecipe shaped(String key, Material result, int amount, String... shape) {
        return new ShapedRecipe(NamespacedKey.minecraft(key), new ItemStack(result, amount)).shape(shape);
    }

    private static ShapelessRecipe shapeless(String key, Material result, int amount) {
        return new ShapelessRecipe(NamespacedKey.minecraft(key), new ItemStack(result, amount));
    }
}
