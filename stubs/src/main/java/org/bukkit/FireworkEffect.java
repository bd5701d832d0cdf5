/*
 * Stand-in for the Bukkit/Paper API, written for this project: one burst of a firework (shape,
 * colours, fade colours, flicker and trail), made through its builder.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Unlike Bukkit's FireworkEffect, this stub does not implement ConfigurationSerializable.
 */
public final class FireworkEffect {

    /**
     * Bukkit's Type also has a CREEPER shape, which this stub lacks.
     */
    public enum Type {
        BALL,
        BALL_LARGE,
        STAR,
        BURST
    }

    private final Type type;
    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;

    private FireworkEffect(Type type, boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors) {
        this.type = type;
        this.flicker = flicker;
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public boolean hasFlicker() {
        return flicker;
    }

    public boolean hasTrail() {
        return trail;
    }

    public List<Color> getColors() {
        return colors;
    }

    public List<Color> getFadeColors() {
        return fadeColors;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FireworkEffect e && e.type == type && e.flicker == flicker && e.trail == trail
                && e.colors.equals(colors) && e.fadeColors.equals(fadeColors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, flicker, trail, colors, fadeColors);
    }

    public static final class Builder {

        private Type type = Type.BALL;
        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();

        private Builder() {
        }

        public Builder with(Type type) {
            this.type = Objects.requireNonNull(type, "type");
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        /**
         * This stub accepts a null colour here, and it fails only at build(), where List.copyOf
         * throws NullPointerException; Bukkit rejects it at once with IllegalArgumentException.
         * The varargs withFade behaves the same way.
         */
        public Builder withColor(Color... colors) {
            this.colors.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder withFade(Color color) {
            this.fadeColors.add(Objects.requireNonNull(color, "color"));
            return this;
        }

        public Builder withFade(Color... colors) {
            this.fadeColors.addAll(Arrays.asList(colors));
            return this;
        }

        /** An effect needs at least one colour. */
        public FireworkEffect build() {
            if (colors.isEmpty()) {
                throw new IllegalStateException("A firework effect needs at least one colour");
            }
            return new FireworkEffect(type, flicker, trail, colors, fadeColors);
        }
    }
}
