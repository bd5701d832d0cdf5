/*
 * Part of the stand-in for the Bukkit/Paper API, written for this project: the vanilla
 * enchantments of Minecraft 1.21, each with its maximum level, whether it is treasure or a curse,
 * and the kinds of item it goes on. Items are told apart by their material's name and durability.
 */
package standin.item;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public final class VanillaEnchantment extends Enchantment {

    /**
     * Kinds of item are judged by the material's name suffix and durability, not by the item tags
     * from which a 1.21 server reads each enchantment's supported items.
     */
    private static final Predicate<Material> HEAD = m -> m.name().endsWith("_HELMET");
    private static final Predicate<Material> CHEST = m -> m.name().endsWith("_CHESTPLATE");
    private static final Predicate<Material> LEGS = m -> m.name().endsWith("_LEGGINGS");
    private static final Predicate<Material> FEET = m -> m.name().endsWith("_BOOTS");
    private static final Predicate<Material> ARMOR = HEAD.or(CHEST).or(LEGS).or(FEET);
    private static final Predicate<Material> SWORD = m -> m.name().endsWith("_SWORD");
    private static final Predicate<Material> AXE = m -> m.name().endsWith("_AXE");
    private static final Predicate<Material> MINING = AXE.or(m -> m.name().endsWith("_PICKAXE")
            || m.name().endsWith("_SHOVEL") || m.name().endsWith("_HOE"));
    private static final Predicate<Material> DURABLE = m -> m.getMaxDurability() > 0;
    private static final Predicate<Material> HEADWEAR = m -> m == Material.CARVED_PUMPKIN
            || m.name().endsWith("_HEAD") || m.name().endsWith("_SKULL");

    private static final List<Enchantment> ALL = List.of(
            new VanillaEnchantment("protection", 4, ARMOR),
            new VanillaEnchantment("fire_protection", 4, ARMOR),
            new VanillaEnchantment("feather_falling", 4, FEET),
            new VanillaEnchantment("blast_protection", 4, ARMOR),
            new VanillaEnchantment("projectile_protection", 4, ARMOR),
            new VanillaEnchantment("respiration", 3, HEAD),
            new VanillaEnchantment("aqua_affinity", 1, HEAD),
            new VanillaEnchantment("thorns", 3, ARMOR),
            new VanillaEnchantment("depth_strider", 3, FEET),
            new VanillaEnchantment("frost_walker", 2, FEET, true, false),
            new VanillaEnchantment("binding_curse", 1, ARMOR.or(HEADWEAR).or(is(Material.ELYTRA)), true, true),
            new VanillaEnchantment("soul_speed", 3, FEET, true, false),
            new VanillaEnchantment("swift_sneak", 3, LEGS, true, false),
            new VanillaEnchantment("sharpness", 5, SWORD.or(AXE)),
            new VanillaEnchantment("smite", 5, SWORD.or(AXE).or(is(Material.MACE))),
            new VanillaEnchantment("bane_of_arthropods", 5, SWORD.or(AXE).or(is(Material.MACE))),
            new VanillaEnchantment("knockback", 2, SWORD),
            new VanillaEnchantment("fire_aspect", 2, SWORD.or(is(Material.MACE))),
            new VanillaEnchantment("looting", 3, SWORD),
            new VanillaEnchantment("sweeping_edge", 3, SWORD),
            new VanillaEnchantment("efficiency", 5, MINING.or(is(Material.SHEARS))),
            new VanillaEnchantment("silk_touch", 1, MINING),
            new VanillaEnchantment("unbreaking", 3, DURABLE),
            new VanillaEnchantment("fortune", 3, MINING),
            new VanillaEnchantment("power", 5, is(Material.BOW)),
            new VanillaEnchantment("punch", 2, is(Material.BOW)),
            new VanillaEnchantment("flame", 1, is(Material.BOW)),
            new VanillaEnchantment("infinity", 1, is(Material.BOW)),
            new VanillaEnchantment("luck_of_the_sea", 3, is(Material.FISHING_ROD)),
            new VanillaEnchantment("lure", 3, is(Material.FISHING_ROD)),
            new VanillaEnchantment("loyalty", 3, is(Material.TRIDENT)),
            new VanillaEnchantment("impaling", 5, is(Material.TRIDENT)),
            new VanillaEnchantment("riptide", 3, is(Material.TRIDENT)),
            new VanillaEnchantment("channeling", 1, is(Material.TRIDENT)),
            new VanillaEnchantment("multishot", 1, is(Material.CROSSBOW)),
            new VanillaEnchantment("quick_charge", 3, is(Material.CROSSBOW)),
            new VanillaEnchantment("piercing", 4, is(Material.CROSSBOW)),
            new VanillaEnchantment("density", 5, is(Material.MACE)),
            new VanillaEnchantment("breach", 4, is(Material.MACE)),
            new VanillaEnchantment("wind_burst", 3, is(Material.MACE), true, false),
            new VanillaEnchantment("mending", 1, DURABLE, true, false),
            new VanillaEnchantment("vanishing_curse", 1, DURABLE.or(HEADWEAR).or(is(Material.COMPASS)), true, true));

    private final NamespacedKey key;
    private final int maxLevel;
    private final Predicate<Material> items;
    private final boolean treasure;
    private final boolean cursed;

    private VanillaEnchantment(String key, int maxLevel, Predicate<Material> items) {
        this(key, maxLevel, items, false, false);
    }

    private VanillaEnchantment(String key, int maxLevel, Predicate<Material> items, boolean treasure, boolean cursed) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        this.items = items;
        this.treasure = treasure;
        this.cursed = cursed;
    }

    /** Every vanilla enchantment, in a fixed order. */
    public static List<Enchantment> all() {
        return ALL;
    }

    private static Predicate<Material> is(Material material) {
        return m -> m == material;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public boolean isTreasure() {
        return treasure;
    }

    @Override
    public boolean isCursed() {
        return cursed;
    }

    /** Books are not counted: they take any enchantment through an anvil instead. */
    @Override
    public boolean canEnchantItem(ItemStack item) {
        return item != null && items.test(item.getType());
    }
}
