/*
 * Assigns a unit value to every item id by turning recipes into compiled specs and lowering prices
 * over repeated passes until nothing changes. compute seeds values from direct prices and family
 * values, builds specs only for items without a direct price, and runs relax. Items still unvalued
 * then get the fallback value, and relax runs again. relax calls tryRecipe, which reads and writes
 * the shared State arrays in place. Because a value only ever drops, the result does not depend on
 * the order of items, and cycles cannot loop forever.
 */
package com.jaldevik.upgrader.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tasador de ítems. No recorre recetas recursivamente; las compila en
 * especificaciones y resuelve los valores por relajación (estilo Bellman-Ford):
 * los precios de salida solo bajan, hasta alcanzar el punto fijo o agotar las
 * pasadas. Coste:
 * <pre>
 *   coste(salida) = min sobre recetas factibles de
 *       Σ (coste(ingrediente_i) - coste(resto_i)) / cantidadSalida × multiplicador,
 * </pre>
 * limitado por el valor bruto × recarga máxima y nunca por debajo del valor bruto.
 */
public final class ValueCalculator {

    /**
     * Marks an item that has no value yet; recipes that need such an item are skipped until it
     * gets one.
     */
    private static final double INF = Double.POSITIVE_INFINITY;
    /**
     * Floor applied to every stored value and net ingredient cost, so no item is ever worth zero
     * or less.
     */
    private static final double MIN_VALUE = 0.01;

    private ValueCalculator() {
    }

    /** Procedencia del valor de cada ítem. */
    public enum Source {
        TABLE,       // precio explícito en la tabla
        CONFIG,      // precio explícito en la configuración
        OVERRIDE,    // corrección manual
        RECIPE,      // derivado de su receta
        DERIVED,     // derivado del ítem base por sufijo
        FAMILY,      // valor de familia
        FALLBACK     // valor de fallback de config
    }

    /** Receta simplificada: un conjunto de IDs posibles por ingrediente. */
    public record Recipe(String output, int outputAmount, List<List<String>> ingredients, String kind) {}

    /**
     * maxMarkup below 1 acts as 1, maxDepth rejects derivations deeper than it, and maxPasses
     * bounds each relax call separately.
     */
    public record Settings(double recipeMultiplier, double storageMultiplier,
                           double maxMarkup, double fallbackValue, int maxDepth, int maxPasses) {}

    /** Ítem valorado. depth=0 → valor directo (tabla/config/familia/fallback);
     *  en otro caso, uno más que la mayor profundidad de los ingredientes usados.
     *  used lista los ingredientes elegidos para su valor. */
    public record Entry(String id, double value, Source source, int depth, String kind, int outputAmount,
                        List<String> used) {}

    /**
     * passes adds up both relax rounds when the fallback round runs; converged is false if either
     * round reached maxPasses.
     */
    public record Result(Map<String, Entry> entries, int passes, boolean converged) {}

    /** AND-OR: las ranuras sin ingrediente real descartan esa receta (no deben
     *  valorarse "gratis"). outputAmount ya llega saneado (>= 1). */
    private record Compiled(int[][] slots, int outputAmount, double multiplier, String kind,
                            int aliasBase, double aliasFactor, double aliasAdd) {}

    /**
     * Parallel arrays indexed by an item's position in items; remainder holds the index of the
     * item left over after crafting with that item, or -1.
     */
    private record State(double[] value, double[] raw, int[] depth, Source[] source,
                         String[] kind, int[] outAmount, List<List<String>> used,
                         List<String> items, int[] remainder) {}

    public static Result compute(List<String> ids,
                                Map<String, List<Recipe>> recipesById,
                                Map<String, Double> prices,
                                Map<String, Source> priceSources,
                                Map<String, Double> familyValues,
                                Map<String, DefaultValues.Derived> derivedById,
                                Settings settings) {
        // If ids has duplicates, the last position wins here, and earlier copies are never used as
        // ingredients.
        Map<String, Integer> indexById = new HashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            indexById.put(ids.get(i), i);
        }
        int n = ids.size();
        double[] value = new double[n];
        double[] raw = new double[n];
        int[] depth = new int[n];
        Source[] source = new Source[n];
        String[] kind = new String[n];
        int[] outAmount = new int[n];
        // Filled with empty lists so tryRecipe can set by index and items never valued by a recipe
        // report an empty used list.
        List<List<String>> used = new ArrayList<>(Collections.nCopies(n, List.of()));
        boolean[] known = new boolean[n];

        // 1) Semillas valoradas: precio directo > familia.
        for (int i = 0; i < n; i++) {
            String id = ids.get(i);
            Double direct = prices.get(id);
            // NaN, infinite and negative prices are ignored; a price of 0 is stored as 0.01.
            if (direct != null && Double.isFinite(direct) && direct >= 0) {
                value[i] = Math.max(MIN_VALUE, direct);
                raw[i] = value[i];
                source[i] = priceSources.getOrDefault(id, Source.TABLE);
                // Only direct prices are fixed; family and fallback seeds stay open, so a cheaper
                // recipe can still replace them.
                known[i] = true;
                continue;
            }
            Double family = familyValues.get(id);
            if (family != null) {
                value[i] = Math.max(MIN_VALUE, family);
                raw[i] = value[i];
                source[i] = Source.FAMILY;
                continue;
            }
            // Items with no price or family value start at INF and wait for a recipe to reach
            // them.
            value[i] = INF;
            raw[i] = INF;
        }

        // 2) Especificaciones compiladas: recetas reales + derivados por sufijo.
        //    Una receta con ALGUNA ranura imposible se descarta entera.
        List<List<Compiled>> recipeSpecs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            recipeSpecs.add(new ArrayList<>());
        }
        for (int i = 0; i < n; i++) {
            // Fixed items get no specs at all, so relax never touches them.
            if (known[i]) {
                continue;
            }
            String id = ids.get(i);
            for (Recipe recipe : recipesById.getOrDefault(id, List.of())) {
                // Recipes with no ingredients and recipes that break a storage block back into
                // pieces are never compiled.
                if (recipe.ingredients().isEmpty() || isStorageBlockUncraft(id, recipe)) {
                    continue;
                }
                int[][] slots = new int[recipe.ingredients().size()][];
                boolean ok = true;
                for (int s = 0; s < slots.length; s++) {
                    List<Integer> options = new ArrayList<>();
                    for (String ingredientId : recipe.ingredients().get(s)) {
                        Integer idx = indexById.get(ingredientId);
                        // Ids outside the list are dropped and repeated options are kept once.
                        if (idx != null && !options.contains(idx)) {
                            options.add(idx);
                        }
                    }
                    // One slot with no known item discards the whole recipe, instead of letting it
                    // count as free.
                    if (options.isEmpty()) {
                        ok = false;
                        break;
                    }
                    slots[s] = options.stream().mapToInt(Integer::intValue).toArray();
                }
                if (!ok) {
                    continue;
                }
                // 9-into-1 storage block recipes use the storage multiplier; all other recipes use
                // the recipe multiplier.
                double mult = isStorageBlockCraft(id, recipe)
                        ? settings.storageMultiplier() : settings.recipeMultiplier();
                recipeSpecs.get(i).add(new Compiled(slots, Math.max(1, recipe.outputAmount()),
                        mult, recipe.kind(), -1, 1.0, 0.0));
            }
            DefaultValues.Derived derived = derivedById.get(id);
            if (derived != null) {
                Integer base = indexById.get(derived.base());
                // Alias specs point at a single base item and carry the factor and addend that
                // tryRecipe applies instead of summing slots.
                if (base != null && base != i) { // guarda anti autoreferencia
                    recipeSpecs.get(i).add(new Compiled(new int[][]{{base}}, 1, 1.0,
                            "alias", base, derived.factor(), derived.add()));
                }
            }
        }
        // -1 means no remainder item, or one that is not in ids; tryRecipe then deducts nothing.
        int[] remainderIndex = new int[n];
        for (int i = 0; i < n; i++) {
            String remainderId = DefaultValues.remainder(ids.get(i));
            Integer idx = remainderId == null ? null : indexById.get(remainderId);
            remainderIndex[i] = idx == null ? -1 : idx;
        }

        State state = new State(value, raw, depth, source, kind, outAmount, used,
                ids, remainderIndex);
        int passes = relax(state, recipeSpecs, known, settings);
        // relax returns maxPasses when it stops while values are still changing, so any smaller
        // count means a fixed point was reached.
        boolean converged = passes < settings.maxPasses();

        // 3) Aún sin valor → fallback configurable (y se vuelve a propagar).
        boolean fallbackUsed = false;
        // Leftovers are items that no recipe could reach, for example because an ingredient was
        // itself unreachable or a cycle had no priced entry point.
        for (int i = 0; i < n; i++) {
            if (value[i] == INF) {
                value[i] = Math.max(MIN_VALUE, settings.fallbackValue());
                raw[i] = value[i];
                source[i] = Source.FALLBACK;
                fallbackUsed = true;
            }
        }
        if (fallbackUsed) {
            // With every value now finite, recipes that were blocked become feasible and may lower
            // fallback items or items that use them.
            int extra = relax(state, recipeSpecs, known, settings);
            passes += extra;
            converged = converged && extra < settings.maxPasses();
        }

        Map<String, Entry> entries = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            entries.put(ids.get(i), new Entry(ids.get(i), value[i], source[i],
                    depth[i], kind[i], outAmount[i], used.get(i)));
        }
        // Entries keep the order of ids, and the map cannot be changed by callers.
        return new Result(Collections.unmodifiableMap(entries), passes, converged);
    }

    /** Propaga costes hasta el punto fijo; devuelve las pasadas hechas (maxPasses si no converge). */
    private static int relax(State state, List<List<Compiled>> recipeSpecs,
                             boolean[] known, Settings settings) {
        int n = state.value().length;
        boolean changed = true;
        int pass = 0;
        // Each pass tries every spec of every open item; it stops after a pass that lowers nothing
        // or after maxPasses passes.
        while (changed && pass < settings.maxPasses()) {
            changed = false;
            pass++;
            for (int i = 0; i < n; i++) {
                if (known[i]) {
                    continue;
                }
                for (Compiled spec : recipeSpecs.get(i)) {
                    if (tryRecipe(state, i, spec, settings)) {
                        changed = true;
                    }
                }
            }
        }
        // Reporting maxPasses when still changing lets the caller tell a cut-off run from a
        // converged one.
        return changed ? settings.maxPasses() : pass;
    }

    /**
     * Intenta mejorar el coste de {@code result} con {@code spec}: cada ingrediente
     * aporta su MEJOR opción (mínimo coste neto tras descontar el valor del resto
     * que deja el crafteo).
     */
    private static boolean tryRecipe(State state, int result, Compiled spec, Settings settings) {
        double[] value = state.value();
        double[] raw = state.raw();
        double craftPer;
        double rawPer;
        int maxInputDepth;
        List<String> chosen = new ArrayList<>(spec.slots().length);
        if (spec.aliasBase() >= 0) {
            // Derivado del ítem base por sufijo: base × factor + suma.
            int base = spec.aliasBase();
            // An alias of an unvalued base stays unavailable until the base gets a value.
            if (value[base] == INF) {
                return false;
            }
            // Example: base 10, factor 2, add 1 gives 21 per unit; raw follows the same formula on
            // the base's raw value.
            craftPer = value[base] * spec.aliasFactor() + spec.aliasAdd();
            rawPer = raw[base] * spec.aliasFactor() + spec.aliasAdd();
            maxInputDepth = state.depth()[base];
            chosen.add(state.items().get(base));
        } else {
            double costSum = 0.0;
            double rawSum = 0.0;
            maxInputDepth = 0;
            for (int[] options : spec.slots()) {
                // El mínimo coste se ELIGE con valor saneado (>= 0,01): un descuento
                // enorme del resto no puede "liberar" un material y dejarlo a 0.
                double bestCost = INF;
                double bestRaw = INF;
                int bestSource = -1;
                for (int src : options) {
                    // An item is never its own ingredient, which stops a recipe from pricing an
                    // item from itself.
                    if (src == result || value[src] == INF) {
                        continue;
                    }
                    double craft = value[src];
                    double rawCraft = raw[src];
                    int remainder = state.remainder()[src];
                    // Example: an ingredient worth 10 that leaves a remainder worth 3 costs a net
                    // 7 for this slot.
                    if (remainder >= 0 && value[remainder] != INF) {
                        craft -= value[remainder];
                        rawCraft -= raw[remainder];
                    }
                    double net = Math.max(MIN_VALUE, craft);
                    // Raw is never above the chosen net cost and never below the floor.
                    double netRaw = Math.max(MIN_VALUE, Math.min(net, rawCraft));
                    if (net < bestCost) {
                        bestCost = net;
                        bestRaw = netRaw;
                        bestSource = src;
                    }
                }
                // Any unreachable slot makes the whole spec fail for this pass; a later pass can
                // succeed once the ingredient is valued.
                if (bestSource < 0) {
                    return false; // ranura sin ingrediente alcanzable: receta inviable por ahora
                }
                costSum += bestCost;
                rawSum += bestRaw;
                maxInputDepth = Math.max(maxInputDepth, state.depth()[bestSource]);
                chosen.add(state.items().get(bestSource));
            }

            // El lote produce outputAmount unidades. El precio por unidad aplica el
            // multiplicador, con techo en el valor bruto × recarga máxima y suelo
            // en el propio valor bruto.
            double craftCost = costSum / spec.outputAmount() * spec.multiplier();
            rawPer = rawSum / spec.outputAmount();
            // Example: slots costing 4 and 6, output 2, multiplier 1.5, maxMarkup 2: craftCost
            // 7.5, rawPer 5, cap 10, result 7.5; a multiplier below 1 is lifted back up to rawPer.
            craftPer = Math.max(Math.min(craftCost, rawPer * Math.max(1.0, settings.maxMarkup())), rawPer);
        }
        // Depth is one more than the deepest ingredient chosen; chains longer than maxDepth are
        // rejected even when they are cheaper.
        int newDepth = maxInputDepth + 1;
        if (newDepth > settings.maxDepth()) {
            return false;
        }
        double candidate = Math.max(MIN_VALUE, craftPer);
        // The relative margin ignores float noise so passes end; because INF times the factor is
        // still INF, any finite candidate replaces an unvalued item.
        if (candidate < value[result] * 0.999999999) { // tolerancia de punto flotante
            value[result] = candidate;
            // Raw never exceeds the stored value.
            raw[result] = Math.max(MIN_VALUE, Math.min(candidate, rawPer));
            state.depth()[result] = newDepth;
            state.source()[result] = spec.aliasBase() >= 0 ? Source.DERIVED : Source.RECIPE;
            state.kind()[result] = spec.kind();
            state.outAmount()[result] = spec.outputAmount();
            // An immutable copy is stored, so later attempts building a new chosen list cannot
            // change a recorded entry.
            state.used().set(result, List.copyOf(chosen));
            return true;
        }
        return false;
    }

    /** Bloque de almacenamiento: 9 ingredientes del mismo material dan 1 bloque. */
    static boolean isStorageBlockCraft(String id, Recipe recipe) {
        // Requires exactly 9 ingredient slots, one output and an id ending in _BLOCK; a single
        // matching ingredient in any slot is enough.
        if (recipe.outputAmount() != 1 || recipe.ingredients().size() != 9
                || !id.endsWith("_BLOCK")) {
            return false;
        }
        String base = id.substring(0, id.length() - "_BLOCK".length());
        // Example: IRON_BLOCK accepts IRON, IRON_INGOT, IRON_NUGGET or RAW_IRON as a matching
        // ingredient.
        Set<String> family = new HashSet<>(List.of(base, base + "_INGOT",
                base + "_NUGGET", "RAW_" + base));
        if ("LAPIS".equals(base)) {
            family.add("LAPIS_LAZULI");
        }
        for (List<String> slot : recipe.ingredients()) {
            for (String ingredient : slot) {
                if (family.contains(ingredient)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Descomposición de un bloque en piezas: tampoco vale su "receta invertida". */
    static boolean isStorageBlockUncraft(String id, Recipe recipe) {
        // Only one-slot recipes yielding at least 2 are checked, for example IRON_INGOT made as 9
        // from IRON_BLOCK.
        if (recipe.outputAmount() < 2 || recipe.ingredients().size() != 1) {
            return false;
        }
        Collection<String> bases = new ArrayList<>();
        bases.add(id);
        if (id.endsWith("_INGOT")) {
            bases.add(id.substring(0, id.length() - "_INGOT".length()));
        }
        if (id.endsWith("_NUGGET")) {
            bases.add(id.substring(0, id.length() - "_NUGGET".length()));
        }
        if (id.startsWith("RAW_")) {
            bases.add(id);
        }
        if ("LAPIS_LAZULI".equals(id)) {
            bases.add("LAPIS");
        }
        // Matches when any option of the single slot is one of the bases followed by _BLOCK.
        for (String ingredient : recipe.ingredients().get(0)) {
            for (String base : bases) {
                if (ingredient.equals(base + "_BLOCK")) {
                    return true;
                }
            }
        }
        return false;
    }
}
