/*
 * Part of the stand-in for the Bukkit/Paper API, written for this project: the meta of potions
 * and tipped arrows.
 */
package standin.item;

import java.util.Map;
import java.util.Objects;

import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

public class PotionItemMeta extends BaseMeta implements PotionMeta {

    private PotionType baseType;

    @Override
    public boolean hasBasePotionType() {
        return baseType != null;
    }

    @Override
    public PotionType getBasePotionType() {
        return baseType;
    }

    @Override
    public void setBasePotionType(PotionType type) {
        this.baseType = type;
    }

    @Override
    public PotionItemMeta clone() {
        return (PotionItemMeta) super.clone();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && ((PotionItemMeta) other).baseType == baseType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), baseType);
    }

    @Override
    public Map<String, Object> serialize() {
        final Map<String, Object> out = super.serialize();
        if (baseType != null) {
            out.put("potion-type", baseType.name());
        }
        return out;
    }

    @Override
    public void load(Map<?, ?> map) {
        super.load(map);
        baseType = map.get("potion-type") instanceof String name ? PotionType.valueOf(name) : null;
    }
}
