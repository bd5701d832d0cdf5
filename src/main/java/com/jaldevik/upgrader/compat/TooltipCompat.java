/*
 * Prepares icon item meta so that tooltips show little beyond name and lore. Every item flag
 * except a protected set is added, and item types that carry default attribute modifiers also get
 * a zero-amount luck modifier. The flag array, the per-material attribute check and the luck
 * attribute are each computed once and cached. The attribute and the modifier are found by trying
 * newer APIs first through reflection, then older ones.
 */
package com.jaldevik.upgrader.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

public final class TooltipCompat {

    /**
     * Matched by flag name, so entries missing from a server's ItemFlag are harmless, and any flag
     * not listed here gets hidden.
     */
    private static final Set<String> NEVER_HIDE = Set.of(
            "HIDE_LORE",
            "HIDE_CUSTOM_NAME",
            "HIDE_ITEM_NAME",
            "HIDE_TOOLTIP_DISPLAY",
            "HIDE_TOOLTIP_STYLE",
            "HIDE_RARITY",
            "HIDE_ITEM_MODEL",
            "HIDE_CUSTOM_MODEL_DATA",
            "HIDE_CUSTOM_DATA",
            "HIDE_CREATIVE_SLOT_LOCK",
            "HIDE_ENCHANTMENT_GLINT_OVERRIDE");

    private static final String DUMMY_NAME = "upgrader_icon";
    /**
     * A fixed identifier, so the fallback modifier is identical on every icon and every run.
     */
    private static final UUID DUMMY_UUID = UUID.fromString("6b1c4f7e-2c1a-4d55-9a3e-1f2b7c0d9e11");

    private static final Map<Material, Boolean> DEFAULT_ATTRIBUTES = new ConcurrentHashMap<>();

    /**
     * Filled lazily by iconFlags; concurrent first calls may each build an equal array.
     */
    private static volatile ItemFlag[] safeFlags;
    private static volatile Attribute dummyAttribute;
    private static volatile boolean dummyAttributeLookedUp;

    private TooltipCompat() {
    }

    public static ItemFlag[] iconFlags() {
        ItemFlag[] flags = safeFlags;
        if (flags == null) {
            final List<ItemFlag> out = new ArrayList<>();
            for (ItemFlag flag : ItemFlag.values()) {
                if (!NEVER_HIDE.contains(flag.name())) {
                    out.add(flag);
                }
            }
            flags = out.toArray(new ItemFlag[0]);
            safeFlags = flags;
        }
        return flags;
    }

    public static void hideIconDetails(ItemMeta meta, Material iconType) {
        if (meta == null) {
            return;
        }
        // Flags are added first. Items with type default attributes and no explicit modifiers then
        // get a zero-amount luck modifier, which changes no stat and gives the item its own
        // modifier list in place of the type defaults.
        meta.addItemFlags(iconFlags());
        if (iconType != null && !meta.hasAttributeModifiers() && hasDefaultAttributes(iconType)) {
            final Attribute attribute = dummyAttribute();
            final AttributeModifier modifier = attribute == null ? null : dummyModifier();
            // If neither the luck attribute nor a modifier can be built, only the flags are
            // applied.
            if (modifier == null) {
                return;
            }
            try {
                meta.addAttributeModifier(attribute, modifier);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    static boolean hasDefaultAttributes(Material iconType) {
        // Cached per material via computeIfAbsent, so each type is probed once.
        return DEFAULT_ATTRIBUTES.computeIfAbsent(iconType, TooltipCompat::computeDefaultAttributes);
    }

    private static boolean computeDefaultAttributes(Material iconType) {
        try {
            // Any slot whose default modifiers form a non-empty Guava Multimap makes the result
            // true; if this reflective path fails, a name rule covering tools, weapons and armour
            // is used instead.
            final Method getter = Material.class.getMethod("getDefaultAttributeModifiers", EquipmentSlot.class);
            final Method isEmpty = Class.forName("com.google.common.collect.Multimap").getMethod("isEmpty");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                final Object modifiers = getter.invoke(iconType, slot);
                if (modifiers != null && !Boolean.TRUE.equals(isEmpty.invoke(modifiers))) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            final String n = iconType.name();
            return n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_PICKAXE")
                    || n.endsWith("_SHOVEL") || n.endsWith("_HOE") || n.endsWith("_SPEAR")
                    || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE")
                    || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")
                    || n.endsWith("_HORSE_ARMOR") || n.endsWith("_NAUTILUS_ARMOR")
                    || n.equals("TRIDENT") || n.equals("MACE") || n.equals("WOLF_ARMOR");
        }
    }

    private static Attribute dummyAttribute() {
        if (!dummyAttributeLookedUp) {
            Attribute found = null;
            // Registry keys are tried first, then static fields under both names; whatever is
            // found, even null, is kept and never looked up again.
            for (String key : new String[]{"luck", "generic.luck"}) {
                try {
                    found = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(key));
                } catch (RuntimeException | LinkageError ignored) {
                    found = null;
                }
                if (found != null) {
                    break;
                }
            }
            if (found == null) {
                for (String fieldName : new String[]{"LUCK", "GENERIC_LUCK"}) {
                    try {
                        final Field field = Attribute.class.getField(fieldName);
                        final Object value = field.get(null);
                        if (value instanceof Attribute a) {
                            found = a;
                            break;
                        }
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    }
                }
            }
            dummyAttribute = found;
            dummyAttributeLookedUp = true;
        }
        return dummyAttribute;
    }

    private static AttributeModifier dummyModifier() {
        try {
            // The first constructor takes a NamespacedKey and EquipmentSlotGroup.ANY. If that
            // class or constructor is missing, the UUID-and-name constructor is tried, and null is
            // returned if both fail.
            final Class<?> slotGroupClass = Class.forName("org.bukkit.inventory.EquipmentSlotGroup");
            final Object any = slotGroupClass.getField("ANY").get(null);
            final Constructor<?> constructor = AttributeModifier.class.getConstructor(
                    NamespacedKey.class, double.class, AttributeModifier.Operation.class, slotGroupClass);
            // Zero with ADD_NUMBER leaves the luck value unchanged.
            return (AttributeModifier) constructor.newInstance(
                    new NamespacedKey("upgrader", DUMMY_NAME), 0.0D,
                    AttributeModifier.Operation.ADD_NUMBER, any);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        try {
            final Constructor<?> constructor = AttributeModifier.class.getConstructor(
                    UUID.class, String.class, double.class, AttributeModifier.Operation.class);
            return (AttributeModifier) constructor.newInstance(
                    DUMMY_UUID, DUMMY_NAME, 0.0D, AttributeModifier.Operation.ADD_NUMBER);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
