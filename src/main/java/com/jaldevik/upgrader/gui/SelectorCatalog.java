/*
 * Holds the selector's shared state: base catalogs by key, per-player sort and filter preferences,
 * one cached view per player, and a navigation timestamp per player. refresh should run before
 * base or view lookups; when the items generation, formula generation or language changes, it
 * drops all bases and views so suppliers rebuild them. Callers filter base entries by search text
 * and build Rows, computing chances only when the preferences need them. They then order the rows
 * with arrange and cache the result through view, under a ViewKey holding everything the rows
 * depend on. forget removes a player's state but keeps the shared bases.
 */
package com.jaldevik.upgrader.gui;

import com.jaldevik.upgrader.engine.ProbabilityResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.inventory.ItemStack;

/**
 * Estado y lógica del selector de objetivo: catálogos base, filtrado por búsqueda,
 * preferencias de orden/filtro por jugador y la vista ordenada cacheada.
 */
final class SelectorCatalog {

    /** Intervalo mínimo entre navegaciones del mismo jugador (50 ms). */
    private static final long MIN_RENDER_INTERVAL_NANOS = 50_000_000L;

    /**
     * The order of the constants sets the cycle used by next: NAME, then CHANCE, then MULTIPLIER,
     * then back to NAME.
     */
    enum Sort {
        /** orden del catálogo, sin reordenar. */
        NAME,
        /** probabilidad con los insumos cargados. */
        CHANCE,
        /** valor del producto sobre el valor del insumo. */
        MULTIPLIER;

        Sort next() {
            Sort[] values = values();
            // Wraps around: MULTIPLIER has ordinal 2, and (2 + 1) % 3 = 0 gives NAME.
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * Values the minimum-multiplier filter cycles through; 0 means no filter.
     */
    private static final int[] MULTIPLIER_STEPS = {0, 2, 5, 10};
    private static final double EPSILON = 1.0e-9D;

    /**
     * refresh compares these by identity, so a new generation object invalidates the caches even
     * if it equals the old one.
     */
    private Object itemsGeneration;
    private Object formulaGeneration;
    private String language;

    /** Entrada de catálogo con su texto de búsqueda ya en minúsculas. */
    record Entry<T>(T value, String search) {}

    /** Fila ya armada del selector. */
    record Row<T>(T value, ItemStack target, boolean computed, double probability, double multiplier,
                  boolean tooLow) {

        /**
         * An uncomputed row. arrange never filters it out, and its zero fields are only
         * placeholders.
         */
        static <T> Row<T> plain(T value, ItemStack target) {
            return new Row<>(value, target, false, 0.0D, 0.0D, false);
        }

        static <T> Row<T> of(T value, ItemStack target, ProbabilityResult result, boolean tooLow) {
            return new Row<>(value, target, true, result.probability(), multiplierOf(result), tooLow);
        }
    }

    /** Preferencias de orden y filtro por jugador. */
    static final class Prefs {
        private Sort sort = Sort.NAME;
        private boolean hideImpossible;
        private int minMultiplier;

        Sort sort() { return this.sort; }
        boolean hideImpossible() { return this.hideImpossible; }
        int minMultiplier() { return this.minMultiplier; }

        void cycleSort() { this.sort = this.sort.next(); }

        void toggleHideImpossible() { this.hideImpossible = !this.hideImpossible; }

        void cycleMinMultiplier() {
            // A current value not in MULTIPLIER_STEPS falls back to 0. Example: 5 goes to 10, and
            // 10 wraps to 0.
            int next = 0;
            for (int index = 0; index < MULTIPLIER_STEPS.length; index++) {
                if (MULTIPLIER_STEPS[index] != this.minMultiplier) continue;
                next = MULTIPLIER_STEPS[(index + 1) % MULTIPLIER_STEPS.length];
                break;
            }
            this.minMultiplier = next;
        }

        /** Sólo el orden por nombre sin filtros prescinde del cálculo. */
        boolean needsChance() {
            return this.sort != Sort.NAME || this.hideImpossible || this.minMultiplier > 0;
        }
    }

    /** Clave de la vista cacheada. */
    record ViewKey(String category, String filter, Sort sort, boolean hideImpossible,
                   int minMultiplier, List<ItemStack> inputs, int outputAmount) {}

    private record CachedView(ViewKey key, List<?> rows) {}

    /**
     * Bases are shared by all players. Prefs, views and timestamps are kept per player.
     */
    private final Map<String, List<?>> bases = new HashMap<>();
    private final Map<UUID, Prefs> prefs = new HashMap<>();
    private final Map<UUID, CachedView> views = new HashMap<>();
    private final Map<UUID, Long> lastNavigation = new HashMap<>();

    boolean refresh(Object itemsGeneration, Object formulaGeneration, String language) {
        // Generations are compared by identity and the language with a null-safe equals. Any
        // difference clears everything below.
        if (itemsGeneration == this.itemsGeneration
                && formulaGeneration == this.formulaGeneration
                && Objects.equals(language, this.language)) {
            return false;
        }
        this.itemsGeneration = itemsGeneration;
        this.formulaGeneration = formulaGeneration;
        this.language = language;
        this.bases.clear();
        // Views are built from bases, so both are cleared together.
        this.views.clear();
        return true;
    }

    <T> List<Entry<T>> base(String key, Supplier<List<Entry<T>>> supplier) {
        // Cached under the key until the next refresh, and the supplier runs only on a miss. The
        // cast is unchecked, so every caller must use the same element type for a given key.
        List<?> list = this.bases.get(key);
        if (list == null) {
            list = List.copyOf(supplier.get());
            this.bases.put(key, list);
        }
        return (List) list;
    }

    /** Valores de las entradas cuyo texto de búsqueda contiene el filtro. */
    static <T> List<T> filter(List<Entry<T>> entries, String filter) {
        String query = normalizeFilter(filter);
        // Only a capacity hint: the full size when there is no query, at most 64 otherwise.
        List<T> result = new ArrayList<>(query.isEmpty() ? entries.size() : Math.min(64, entries.size()));
        for (Entry<T> entry : entries) {
            // Plain substring match on the lower-cased search text. An empty query keeps every
            // entry in catalog order.
            if (!query.isEmpty() && !entry.search().contains(query)) {
                continue;
            }
            result.add(entry.value());
        }
        return result;
    }

    /**
     * Uses the same matching as filter without building a list.
     */
    static int count(List<? extends Entry<?>> entries, String filter) {
        String query = normalizeFilter(filter);
        if (query.isEmpty()) {
            return entries.size();
        }
        int count = 0;
        for (Entry<?> entry : entries) {
            if (entry.search().contains(query)) {
                count++;
            }
        }
        return count;
    }

    /** Texto de búsqueda en minúsculas con las partes separadas por '\0'. */
    static String searchText(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // Null and empty parts are skipped, so no separator is doubled.
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (!builder.isEmpty()) {
                // The '\0' separator stops a query from matching across two parts. Parts "a" and
                // "b" give "a\0b", which "ab" does not match.
                builder.append('\0');
            }
            builder.append(part.toLowerCase(Locale.ROOT));
        }
        return builder.toString();
    }

    static String normalizeFilter(String filter) {
        // Lower-cases, then trims. Null and whitespace-only filters become "", which matches
        // everything.
        return filter == null ? "" : filter.toLowerCase(Locale.ROOT).trim();
    }

    /** Vista ordenada y filtrada lista para paginar, cacheada por jugador y clave. */
    <T> List<Row<T>> view(UUID playerId, ViewKey key, Supplier<List<Row<T>>> supplier) {
        CachedView cached = this.views.get(playerId);
        // A hit needs the full key to be equal. On a miss the supplier rebuilds the rows, and they
        // replace the player's only cached view.
        if (cached != null && cached.key().equals(key)) {
            return (List) cached.rows();
        }
        // The rows are copied and then wrapped, so later changes to the supplier's list don't
        // reach the cache.
        List<Row<T>> rows = Collections.unmodifiableList(new ArrayList<>(supplier.get()));
        this.views.put(playerId, new CachedView(key, rows));
        return rows;
    }

    static <T> List<Row<T>> arrange(List<Row<T>> rows, Prefs prefs) {
        List<Row<T>> result = new ArrayList<>(rows.size());
        for (Row<T> row : rows) {
            // Uncomputed rows skip both filters.
            if (!row.computed()) {
                result.add(row);
                continue;
            }
            if ((prefs.hideImpossible() && row.tooLow())
                    || (prefs.minMultiplier() > 0 && row.multiplier() + EPSILON < prefs.minMultiplier())) {
                continue;
            }
            result.add(row);
        }
        // The NAME sort keeps the filtered catalog order.
        if (prefs.sort() != Sort.NAME) {
            // Los rechazados quedan juntos al final sin importar el criterio.
            Comparator<Row<T>> comparator = Comparator.<Row<T>>comparingInt(row -> row.tooLow() ? 1 : 0);
            Comparator<Row<T>> criterion;
            if (prefs.sort() == Sort.CHANCE) {
                // For CHANCE, the highest probability comes first and ties go to the higher
                // multiplier. List.sort is stable, so rows that are still equal keep catalog
                // order.
                criterion = Comparator
                        .<Row<T>>comparingDouble(Row::probability)
                        .reversed()
                        .thenComparing(Comparator.<Row<T>>comparingDouble(Row::multiplier).reversed());
            } else {
                criterion = Comparator.<Row<T>>comparingDouble(Row::multiplier).reversed();
            }
            result.sort(comparator.thenComparing(criterion));
        }
        return result;
    }

    static double multiplierOf(ProbabilityResult result) {
        // The input value is floored at 0.0001 so the division never divides by zero. Example:
        // output 30 and input 12 give 2.5, while input 0 with output 50 gives 500000.
        return result.outputValue() / Math.max(0.0001D, result.inputValue());
    }

    static String formatMultiplier(double multiplier) {
        // NaN and infinities are shown as "x?".
        if (!Double.isFinite(multiplier)) {
            return "x?";
        }
        // Fewer decimals as the value grows: 250.4 shows as "x250", 12.34 as "x12.3" and 2.5 as
        // "x2.50".
        if (multiplier >= 100.0D) {
            return "x" + String.format(Locale.US, "%.0f", multiplier);
        }
        if (multiplier >= 10.0D) {
            return "x" + String.format(Locale.US, "%.1f", multiplier);
        }
        return "x" + String.format(Locale.US, "%.2f", multiplier);
    }

    Prefs prefs(UUID playerId) {
        // Created on first use with NAME sort and no filters.
        return this.prefs.computeIfAbsent(playerId, ignored -> new Prefs());
    }

    boolean throttled(UUID playerId) {
        long now = System.nanoTime();
        Long last = this.lastNavigation.get(playerId);
        // A throttled call does not update the timestamp, so the 50 ms window counts from the last
        // accepted navigation. nanoTime differences measure elapsed time correctly.
        if (last != null && now - last < MIN_RENDER_INTERVAL_NANOS) {
            return true;
        }
        this.lastNavigation.put(playerId, now);
        return false;
    }

    /**
     * Bases are shared by all players and stay until the next refresh.
     */
    void forget(UUID playerId) {
        this.prefs.remove(playerId);
        this.views.remove(playerId);
        this.lastNavigation.remove(playerId);
    }
}
