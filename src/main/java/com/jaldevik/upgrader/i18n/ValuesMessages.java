/*
 * Supplies the Spanish and English text for the value command. This covers its usage line, the
 * unknown-material error and its report lines: unit and total value, value source and recipe
 * depth, target rarity, request cost, availability and the chance for the held item. The
 * value-source-* and value-rarity-* entries are bare labels with no & codes, while the
 * value-source and value-rarity lines provide the {source} and {origin} slots.
 */
package com.jaldevik.upgrader.i18n;

import java.util.Map;

public final class ValuesMessages {

    /**
     * Private sole constructor, so the class is used only through its static method.
     */
    private ValuesMessages() {
    }

    /**
     * This method has the same contract as the other register methods in this package: both maps
     * are written key by key with put, replacing any earlier text under the same key.
     */
    public static void register(Map<String, String> es, Map<String, String> en) {
        // The usage line spells out the command text and its material and amount arguments
        // literally. Renaming either one means editing both language entries.
        es.put("value-usage", "&eUso: &f/up value <material> [cantidad]");
        es.put("value-unknown", "&cMaterial desconocido: &f{input}");
        es.put("value-header", "&6Valor de &f{item} &7({id})");
        es.put("value-unit", "&7Valor unitario: &f{value} &8| &7x{amount} = &f{total}");
        es.put("value-source", "&7Origen: &f{source} &8| &7profundidad de receta: &f{depth}");
        es.put("value-detail-recipe", "&7Receta: &f{recipe}");
        es.put("value-detail-derived", "&7Equivale a: &f{base}");
        es.put("value-rarity", "&7Rareza como objetivo: &fx{rarity} &7({origin})");
        es.put("value-target-cost", "&7Coste de pedir &f{amount}&7: &f{cost}");
        es.put("value-not-available", "&eEste objeto no esta disponible en el Upgrader (bloqueado o filtrado).");
        // value-hand and value-hand-too-low share {amount}, {hand}, {input} and {output}. The
        // first adds {chance}% and the second adds {min}%, so the two differ only in which
        // percentage slot they fill.
        es.put("value-hand", "&7Con lo que tienes en la mano (&f{amount}x {hand}&7): &a{chance}% &7(apuesta {input} / objetivo {output})");
        es.put("value-hand-too-low", "&7Con lo que tienes en la mano (&f{amount}x {hand}&7): &cpor debajo del minimo ({min}%) &7(apuesta {input} / objetivo {output})");
        es.put("value-source-table", "tabla por defecto");
        // value-source-config and value-source-override are identical in both maps, as is
        // value-rarity-config, because they name files and a config key that are left
        // untranslated.
        es.put("value-source-config", "values.yml");
        es.put("value-source-override", "difficulty-overrides (config.yml)");
        es.put("value-source-recipe", "receta");
        es.put("value-source-derived", "equivalencia");
        es.put("value-source-family", "valor por familia");
        es.put("value-source-fallback", "desconocido (valor de reserva)");
        es.put("value-rarity-config", "target-rarity-multipliers");
        es.put("value-rarity-default", "por defecto");
        es.put("value-rarity-unknown", "objeto sin valor conocido");
        en.put("value-usage", "&eUsage: &f/up value <material> [amount]");
        en.put("value-unknown", "&cUnknown material: &f{input}");
        en.put("value-header", "&6Value of &f{item} &7({id})");
        en.put("value-unit", "&7Unit value: &f{value} &8| &7x{amount} = &f{total}");
        en.put("value-source", "&7Source: &f{source} &8| &7recipe depth: &f{depth}");
        en.put("value-detail-recipe", "&7Recipe: &f{recipe}");
        en.put("value-detail-derived", "&7Same as: &f{base}");
        en.put("value-rarity", "&7Target rarity: &fx{rarity} &7({origin})");
        en.put("value-target-cost", "&7Cost of requesting &f{amount}&7: &f{cost}");
        en.put("value-not-available", "&eThis item is not available in the Upgrader (blocked or filtered).");
        en.put("value-hand", "&7With the item in your hand (&f{amount}x {hand}&7): &a{chance}% &7(offer {input} / target {output})");
        en.put("value-hand-too-low", "&7With the item in your hand (&f{amount}x {hand}&7): &cbelow the minimum ({min}%) &7(offer {input} / target {output})");
        en.put("value-source-table", "default table");
        en.put("value-source-config", "values.yml");
        en.put("value-source-override", "difficulty-overrides (config.yml)");
        en.put("value-source-recipe", "recipe");
        en.put("value-source-derived", "equivalent item");
        en.put("value-source-family", "item family value");
        en.put("value-source-fallback", "unknown (fallback value)");
        en.put("value-rarity-config", "target-rarity-multipliers");
        en.put("value-rarity-default", "default");
        en.put("value-rarity-unknown", "item without known value");
    }
}
