/*
 * Stand-in for the Bukkit/Paper API, written for this project: a stack of items, its type,
 * amount and meta. The meta is kept only when it differs from the empty meta of the type, and
 * is copied on the way in and out, so callers never share it. serialize()/deserialize(Map) write
 * and read the whole stack as plain maps and lists for YAML.
 */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

import standin.item.BaseMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {

    private Material type;
    private int amount;
    /** Null while the stack has no meta beyond its type's empty one. */
    private BaseMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** The material's: nothing in the stand-in gives an item its own max stack size. */
    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A fresh copy of the meta, of the kind that fits the type; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : BaseMeta.forType(type);
    }

    /** Stores a copy of the meta (null clears it); false for air, which holds no meta. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) {
            return false;
        }
        final BaseMeta copy = ((BaseMeta) itemMeta).asMetaFor(type);
        meta = copy.equals(BaseMeta.forType(type)) ? null : copy;
        return true;
    }

    /** Same type and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            final ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && stack.amount == amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }

    @Override
    public Map<String, Object> serialize() {
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        if (amount != 1) {
            out.put("amount", amount);
        }
        if (meta != null) {
            out.put("meta", meta.serialize());
        }
        return out;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        final Object typeName = map.get("type");
        final Material type = typeName == null ? null : Material.getMaterial(typeName.toString());
        if (type == null) {
            throw new IllegalArgumentException("Unknown item type: " + typeName);
        }
        final Object amount = map.get("amount");
        final ItemStack stack = new ItemStack(type, amount instanceof Number n ? n.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> metaMap && !type.isAir()) {
            final BaseMeta meta = BaseMeta.forType(type);
            meta.load(metaMap);
            stack.setItemMeta(meta);
        }
        return stack;
    }
}
