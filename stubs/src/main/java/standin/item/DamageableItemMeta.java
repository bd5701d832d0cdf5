/*
 * Part of the stand-in for the Bukkit/Paper API, written for this project: the meta of tools,
 * weapons and armour, with the damage taken and an optional own maximum.
 */
package standin.item;

import java.util.Map;
import java.util.Objects;

import org.bukkit.inventory.meta.Damageable;

public class DamageableItemMeta extends BaseMeta implements Damageable {

    private int damage;
    private Integer maxDamage;

    @Override
    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = Math.max(0, damage);
    }

    @Override
    public boolean hasMaxDamage() {
        return maxDamage != null;
    }

    @Override
    public int getMaxDamage() {
        if (maxDamage == null) {
            throw new IllegalStateException("No max damage is set");
        }
        return maxDamage;
    }

    /** Null goes back to the type's durability. */
    public void setMaxDamage(Integer maxDamage) {
        this.maxDamage = maxDamage;
    }

    @Override
    public DamageableItemMeta clone() {
        return (DamageableItemMeta) super.clone();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && ((DamageableItemMeta) other).damage == damage
                && Objects.equals(((DamageableItemMeta) other).maxDamage, maxDamage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), damage, maxDamage);
    }

    @Override
    public Map<String, Object> serialize() {
        final Map<String, Object> out = super.serialize();
        if (damage != 0) {
            out.put("damage", damage);
        }
        if (maxDamage != null) {
            out.put("max-damage", maxDamage);
        }
        return out;
    }

    @Override
    public void load(Map<?, ?> map) {
        super.load(map);
        damage = map.get("damage") instanceof Number n ? n.intValue() : 0;
        maxDamage = map.get("max-damage") instanceof Number n ? n.intValue() : null;
    }
}
