/*
 * Part of the stand-in for the Bukkit/Paper API, written for this project: the meta of a
 * firework rocket, its effects and flight power.
 */
package standin.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.inventory.meta.FireworkMeta;

public class FireworkItemMeta extends BaseMeta implements FireworkMeta {

    private List<FireworkEffect> effects = new ArrayList<>();
    private int power;

    @Override
    public void addEffect(FireworkEffect effect) {
        // A null effect throws a NullPointerException here; Bukkit's meta throws an
        // IllegalArgumentException.
        effects.add(Objects.requireNonNull(effect, "effect"));
    }

    @Override
    public void clearEffects() {
        effects.clear();
    }

    @Override
    public void setPower(int power) {
        if (power < 0 || power > 255) {
            throw new IllegalArgumentException("Power must be 0 to 255: " + power);
        }
        this.power = power;
    }

    @Override
    public FireworkItemMeta clone() {
        final FireworkItemMeta copy = (FireworkItemMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && ((FireworkItemMeta) other).power == power
                && ((FireworkItemMeta) other).effects.equals(effects);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), effects, power);
    }

    @Override
    public Map<String, Object> serialize() {
        final Map<String, Object> out = super.serialize();
        if (power != 0) {
            out.put("power", power);
        }
        // Effects are written as plain maps of type, flags and RGB integers under "effects";
        // Bukkit's meta writes FireworkEffect objects under "firework-effects".
        if (!effects.isEmpty()) {
            final List<Object> list = new ArrayList<>();
            for (FireworkEffect effect : effects) {
                final Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("type", effect.getType().name());
                entry.put("flicker", effect.hasFlicker());
                entry.put("trail", effect.hasTrail());
                entry.put("colors", rgbList(effect.getColors()));
                entry.put("fade-colors", rgbList(effect.getFadeColors()));
                list.add(entry);
            }
            out.put("effects", list);
        }
        return out;
    }

    @Override
    public void load(Map<?, ?> map) {
        super.load(map);
        power = map.get("power") instanceof Number n ? n.intValue() : 0;
        if (map.get("effects") instanceof List<?> list) {
            for (Object item : list) {
                final Map<?, ?> entry = (Map<?, ?>) item;
                effects.add(FireworkEffect.builder()
                        .with(FireworkEffect.Type.valueOf(String.valueOf(entry.get("type"))))
                        .flicker(Boolean.TRUE.equals(entry.get("flicker")))
                        .trail(Boolean.TRUE.equals(entry.get("trail")))
                        .withColor(colors(entry.get("colors")))
                        .withFade(colors(entry.get("fade-colors")))
                        .build());
            }
        }
    }

    private static List<Integer> rgbList(List<Color> colors) {
        final List<Integer> out = new ArrayList<>();
        colors.forEach(color -> out.add(color.asRGB()));
        return out;
    }

    private static Color[] colors(Object value) {
        final List<Color> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(rgb -> out.add(Color.fromRGB(((Number) rgb).intValue())));
        }
        return out.toArray(new Color[0]);
    }
}
