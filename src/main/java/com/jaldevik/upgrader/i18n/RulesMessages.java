/*
 * Registers Spanish and English texts for the Upgrader item itself and for the world and game-mode
 * rules around it. These cover the item being blocked as an ingredient, disabled worlds, blocked
 * game modes, the menu closing on a change, pending items kept per world group, and offer items
 * dropped on death.
 */
package com.jaldevik.upgrader.i18n;

import java.util.Map;

/** Upgrader item, world/gamemode rules, menu close on world or game mode change,
    cross-world delivery notices, death-drop notice. */
public final class RulesMessages {

    private RulesMessages() {
    }

    public static void register(Map<String, String> es, Map<String, String> en) {
        // The Upgrader item name and lore.
        es.put("upgrader-item.name", "&6\ud83c\udfb0 Upgrader");
        es.put("upgrader-item.lore-1", "&7Click derecho para abrir el Upgrader.");
        es.put("upgrader-item.lore-2", "");
        en.put("upgrader-item.name", "&6\ud83c\udfb0 Upgrader");
        en.put("upgrader-item.lore-1", "&7Right-click to open the Upgrader.");
        en.put("upgrader-item.lore-2", "");

        // The Upgrader item cannot be used as an ingredient.
        es.put("rules.item-not-ingredient", "&cEl objeto Upgrader no se puede usar para fabricar, reparar ni intercambiar.");
        en.put("rules.item-not-ingredient", "&cThe Upgrader item cannot be used to craft, repair or trade.");

        // World/gamemode rules and menu close on change.
        es.put("rules.world-disabled", "&cEl Upgrader esta desactivado en este mundo.");
        // {gamemode} sits inside the sentence in both languages.
        es.put("rules.gamemode-blocked", "&cNo puedes usar el Upgrader en modo &f{gamemode}&c.");
        // States that the offer went back to the inventory, whereas rules.death-dropped says the
        // offer items fell to the ground with the inventory.
        es.put("rules.menu-closed", "&eSe ha cerrado el Upgrader al cambiar de mundo o de modo de juego. Tu apuesta ha vuelto a tu inventario.");
        en.put("rules.world-disabled", "&cThe Upgrader is disabled in this world.");
        en.put("rules.gamemode-blocked", "&cYou cannot use the Upgrader in &f{gamemode}&c mode.");
        en.put("rules.menu-closed", "&eThe Upgrader was closed because you changed world or game mode. Your offer is back in your inventory.");

        // Pending items waiting in another world group.
        es.put("rules.pending-other-group", "&eTienes &f{amount}&e objeto(s) pendientes del Upgrader en otros mundos (&f{groups}&e). Recogelos alli con &f/up claim&e.");
        es.put("rules.attempt-elsewhere", "&eTu intento termino mientras estabas en otro mundo: &f{amount}&e objeto(s) te esperan en el mundo donde giraste (&f/up claim&e alli).");
        en.put("rules.pending-other-group", "&eYou have &f{amount}&e pending Upgrader item(s) in other worlds (&f{groups}&e). Collect them there with &f/up claim&e.");
        en.put("rules.attempt-elsewhere", "&eYour attempt finished while you were in another world: &f{amount}&e item(s) are waiting in the world where you rolled (&f/up claim&e there).");

        // Offer items dropped with the rest of the inventory on death.
        es.put("rules.death-dropped", "&eHas muerto con &f{amount}&e objeto(s) en la apuesta del Upgrader: han caido al suelo con el resto de tu inventario.");
        en.put("rules.death-dropped", "&eYou died with &f{amount}&e item(s) in your Upgrader offer: they dropped with the rest of your inventory.");
    }
}
