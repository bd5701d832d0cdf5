/*
 * Fills two caller-supplied maps, one Spanish and one English, with the text for a blocked target
 * and for the target selector's sort, hide, minimum-multiplier, filter and no-results controls.
 * Both maps receive the same keys, so a key found in one language is also found in the other. The
 * class holds no state, and all its effect goes through the maps passed in.
 */
package com.jaldevik.upgrader.i18n;

import java.util.Map;

public final class TargetMessages {

    /**
     * The only constructor is private, so the class cannot be instantiated from outside and is
     * used only through its static method.
     */
    private TargetMessages() {
    }

    /**
     * Every entry is written with Map.put, so a key already in either map is replaced by the text
     * here. A null map throws NullPointerException and an unmodifiable map throws
     * UnsupportedOperationException, and either one stops all later keys from being written.
     */
    public static void register(Map<String, String> es, Map<String, String> en) {
        es.put("target-blocked", "&cEse objetivo ya no esta permitido en este servidor. Elige otro.");
        en.put("target-blocked", "&cThat target is no longer allowed on this server. Choose another one.");

        // sort-name carries a {mode} slot, while the three sort-mode-* values are bare phrases
        // with no & codes, unlike the full display lines around them.
        es.put("selector.sort-name", "&bOrden: &f{mode}");
        es.put("selector.sort-mode-name", "nombre (A-Z)");
        es.put("selector.sort-mode-chance", "probabilidad (mayor primero)");
        es.put("selector.sort-mode-multiplier", "multiplicador (mayor primero)");
        es.put("selector.sort-lore", "&7Click para cambiar el orden.");
        en.put("selector.sort-name", "&bOrder: &f{mode}");
        en.put("selector.sort-mode-name", "name (A-Z)");
        en.put("selector.sort-mode-chance", "chance (highest first)");
        en.put("selector.sort-mode-multiplier", "multiplier (highest first)");
        en.put("selector.sort-lore", "&7Click to change the order.");

        es.put("selector.needs-input", "&8Pon objetos en la apuesta para usarlo.");
        en.put("selector.needs-input", "&8Put items in your offer to use it.");
        es.put("selector.hide-name", "&bOcultar imposibles: &f{status}");
        es.put("selector.hide-lore", "&7Oculta los objetivos por debajo de la probabilidad minima.");
        en.put("selector.hide-name", "&bHide impossible: &f{status}");
        en.put("selector.hide-lore", "&7Hides targets below the minimum chance.");

        es.put("selector.min-multiplier-name", "&bMultiplicador minimo: &f{value}");
        es.put("selector.min-multiplier-off", "sin limite");
        es.put("selector.min-multiplier-lore", "&7Click: sin limite, x2, x5, x10.");
        en.put("selector.min-multiplier-name", "&bMinimum multiplier: &f{value}");
        en.put("selector.min-multiplier-off", "any");
        en.put("selector.min-multiplier-lore", "&7Click: any, x2, x5, x10.");

        es.put("selector.multiplier", "&7Multiplicador: &f{value}");
        en.put("selector.multiplier", "&7Multiplier: &f{value}");

        es.put("selector.filter-name", "&eFiltro: &f{filter}");
        es.put("selector.filter-lore", "&7Click para quitar el filtro.");
        es.put("selector.filter-cleared", "&7Filtro quitado.");
        en.put("selector.filter-name", "&eFilter: &f{filter}");
        en.put("selector.filter-lore", "&7Click to clear the filter.");
        en.put("selector.filter-cleared", "&7Filter cleared.");

        // The four no-results hints are keyed by filter, hide, multiplier and category. Only
        // no-results-filter takes a placeholder, {filter}, which has the same name as the one in
        // filter-name.
        es.put("selector.no-results-name", "&cSin resultados");
        es.put("selector.no-results-filter", "&7Prueba a quitar el filtro &f{filter}&7.");
        es.put("selector.no-results-hide", "&7Desactiva Ocultar imposibles o apuesta mas valor.");
        es.put("selector.no-results-multiplier", "&7Baja el multiplicador minimo.");
        es.put("selector.no-results-category", "&7Prueba con otra categoria.");
        en.put("selector.no-results-name", "&cNo results");
        en.put("selector.no-results-filter", "&7Try clearing the filter &f{filter}&7.");
        en.put("selector.no-results-hide", "&7Turn off Hide impossible or offer more value.");
        en.put("selector.no-results-multiplier", "&7Lower the minimum multiplier.");
        en.put("selector.no-results-category", "&7Try another category.");
    }
}
