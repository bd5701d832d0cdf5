/*
 * Part of the stand-in for the Bukkit/Paper API, written for this project: the plain item meta
 * and the base of every meta kind. forType(Material) makes the empty meta of the kind a material
 * takes (potion, enchanted book, head, firework, bundle or plain). Metas are equal when they are
 * of the same kind and hold the same data; ItemStack compares them for isSimilar.
 * serialize()/load(Map) write and read the data as plain maps and lists for YAML.
 */
package standin.item;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class BaseMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<Attribute, List<AttributeModifier>> modifiers = new LinkedHashMap<>();
    private DataContainer data = new DataContainer();

    /** The empty meta of the kind this material takes; null for air. */
    public static BaseMeta forType(Material type) {
        if (type.isAir()) {
            return null;
        }
        final String name = type.name();
        switch (type) {
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW:
                return new PotionItemMeta();
            case ENCHANTED_BOOK:
                return new BookItemMeta();
            case FIREWORK_ROCKET:
                return new FireworkItemMeta();
            default:
                break;
        }
        if (name.endsWith("_HEAD") || name.endsWith("_SKULL")) {
            return new SkullItemMeta();
        }
        if (name.equals("BUNDLE") || name.endsWith("_BUNDLE")) {
            return new BundleItemMeta();
        }
        // Every other material gets plain meta here, whereas Bukkit's item factory has further
        // kinds, such as leather armour, banner and map meta.
        return new BaseMeta();
    }

    /** A copy of this meta for the material; a meta of another kind keeps only the common data. */
    public BaseMeta asMetaFor(Material type) {
        final BaseMeta fresh = forType(type);
        if (fresh.getClass() == getClass()) {
            return clone();
        }
        fresh.copyBase(this);
        return fresh;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /** Null or an empty list clears the lore. */
    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    /** Nothing in the stand-in gives an item its own max stack size. */
    @Override
    public boolean hasMaxStackSize() {
        // Always false here, while Bukkit reports true once a max stack size has been set on the
        // meta.
        return false;
    }

    @Override
    public int getMaxStackSize() {
        throw new IllegalStateException("No max stack size is set");
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    /** The stand-in has no custom model data. */
    @Override
    public boolean hasCustomModelData() {
        // Always false here, while Bukkit reports true once custom model data has been set.
        return false;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public boolean hasAttributeModifiers() {
        return !modifiers.isEmpty();
    }

    /** False when the same modifier is already on the attribute. */
    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        Objects.requireNonNull(attribute, "attribute");
        Objects.requireNonNull(modifier, "modifier");
        final List<AttributeModifier> list = modifiers.computeIfAbsent(attribute, a -> new ArrayList<>());
        // A duplicate only makes this return false, whereas Bukkit rejects a modifier that is
        // already applied with an IllegalArgumentException.
        if (list.contains(modifier)) {
            return false;
        }
        return list.add(modifier);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public BaseMeta clone() {
        try {
            final BaseMeta copy = (BaseMeta) super.clone();
            copy.copyBase(this);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private void copyBase(BaseMeta from) {
        displayName = from.displayName;
        lore = from.lore == null ? null : new ArrayList<>(from.lore);
        enchants = new LinkedHashMap<>(from.enchants);
        flags = EnumSet.copyOf(from.flags);
        modifiers = new LinkedHashMap<>();
        from.modifiers.forEach((attribute, list) -> modifiers.put(attribute, new ArrayList<>(list)));
        data = from.data.copy();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        final BaseMeta m = (BaseMeta) other;
        return Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
                && m.enchants.equals(enchants) && m.flags.equals(flags)
                && m.modifiers.equals(modifiers) && m.data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, modifiers, data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + serialize();
    }

    /** The data of this meta as plain maps, lists, strings and numbers; empty parts are left out. */
    public Map<String, Object> serialize() {
        final Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) {
            out.put("display-name", displayName);
        }
        if (lore != null) {
            out.put("lore", new ArrayList<>(lore));
        }
        if (!enchants.isEmpty()) {
            out.put("enchants", enchantsToMap(enchants));
        }
        if (!flags.isEmpty()) {
            final List<String> names = new ArrayList<>();
            flags.forEach(flag -> names.add(flag.name()));
            out.put("flags", names);
        }
        if (!modifiers.isEmpty()) {
            final Map<String, Object> byAttribute = new LinkedHashMap<>();
            modifiers.forEach((attribute, list) -> {
                final List<Object> entries = new ArrayList<>();
                for (AttributeModifier m : list) {
                    final Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("uuid", m.getUniqueId().toString());
                    entry.put("name", m.getName());
                    entry.put("amount", m.getAmount());
                    entry.put("operation", m.getOperation().name());
                    entries.add(entry);
                }
                byAttribute.put(attribute.getKey().toString(), entries);
            });
            out.put("attribute-modifiers", byAttribute);
        }
        if (!data.getKeys().isEmpty()) {
            out.put("persistent-data", data.serialize());
        }
        return out;
    }

    /** Reads what serialize() wrote into this empty meta; unknown enchantments and attributes are skipped. */
    public void load(Map<?, ?> map) {
        displayName = map.get("display-name") instanceof String s ? s : null;
        if (map.get("lore") instanceof List<?> lines) {
            final List<String> read = new ArrayList<>();
            lines.forEach(line -> read.add(String.valueOf(line)));
            setLore(read);
        }
        enchantsFromMap(map.get("enchants"), enchants);
        if (map.get("flags") instanceof List<?> names) {
            names.forEach(name -> flags.add(ItemFlag.valueOf(String.valueOf(name))));
        }
        if (map.get("attribute-modifiers") instanceof Map<?, ?> byAttribute) {
            byAttribute.forEach((key, entries) -> {
                final Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.fromString(String.valueOf(key)));
                if (attribute == null || !(entries instanceof List<?> list)) {
                    return;
                }
                for (Object item : list) {
                    final Map<?, ?> entry = (Map<?, ?>) item;
                    addAttributeModifier(attribute, new AttributeModifier(
                            UUID.fromString(String.valueOf(entry.get("uuid"))),
                            String.valueOf(entry.get("name")),
                            ((Number) entry.get("amount")).doubleValue(),
                            AttributeModifier.Operation.valueOf(String.valueOf(entry.get("operation")))));
                }
            });
        }
        if (map.get("persistent-data") instanceof Map<?, ?> values) {
            data = DataContainer.deserialize(values);
        }
    }

    static Map<String, Object> enchantsToMap(Map<Enchantment, Integer> enchants) {
        final Map<String, Object> out = new LinkedHashMap<>();
        enchants.forEach((enchantment, level) -> out.put(enchantment.getKey().toString(), level));
        return out;
    }

    static void enchantsFromMap(Object value, Map<Enchantment, Integer> into) {
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, level) -> {
                final Enchantment enchantment = Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(key)));
                if (enchantment != null && level instanceof Number n) {
                    into.put(enchantment, n.intValue());
                }
            });
        }
    }
}
