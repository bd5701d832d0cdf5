/*
 * Adds the texts for repeating the last offer, the weekly ranking screen and the season reward
 * notice to the Spanish and English maps. Each section is written all-Spanish first, then
 * all-English. The season reward key sits between the two ranking-screen runs, but both languages
 * end up with the same set of keys.
 */
package com.jaldevik.upgrader.i18n;

import java.util.Map;

/** Attempt flow: repeat-offer button, weekly-ranking GUI, season reward notice. */
public final class FlowMessages {

    private FlowMessages() {
    }

    /**
     * Both maps are changed in place and nothing is returned. If en is null, the call fails only
     * after the first Spanish entry is already stored, leaving es partly filled.
     */
    public static void register(Map<String, String> es, Map<String, String> en) {
        // Repeat last offer button.
        es.put("flow.repeat-name", "&a&lREPETIR");
        es.put("flow.repeat-lore-1", "&7Vuelve a poner la misma apuesta");
        es.put("flow.repeat-lore-2", "&7desde tu inventario y gira.");
        // The roulette and slots lines share one prefix and differ only in the mode word.
        es.put("flow.repeat-mode-roulette", "&7Modo: &fruleta");
        es.put("flow.repeat-mode-slots", "&7Modo: &fslots");
        es.put("flow.repeat-lore-confirm", "&8Las apuestas arriesgadas siguen pidiendo confirmacion.");
        // Pairs with flow.repeat-lore-confirm: as these texts state, risky offers still need a
        // second click before the repeat goes ahead.
        es.put("flow.repeat-confirm", "&6Pulsa otra vez para confirmar.");
        es.put("flow.repeat-missing", "&cNo tienes en el inventario los mismos objetos para repetir: &f{summary}");
        en.put("flow.repeat-name", "&a&lREPEAT");
        en.put("flow.repeat-lore-1", "&7Puts the same offer back");
        en.put("flow.repeat-lore-2", "&7from your inventory and rolls.");
        en.put("flow.repeat-mode-roulette", "&7Mode: &froulette");
        en.put("flow.repeat-mode-slots", "&7Mode: &fslots");
        en.put("flow.repeat-lore-confirm", "&8Risky upgrades still ask for confirmation.");
        en.put("flow.repeat-confirm", "&6Click again to confirm.");
        en.put("flow.repeat-missing", "&cYou don't have the same items in your inventory to repeat: &f{summary}");

        // Weekly ranking GUI.
        es.put("gui.season-score", "&7Puntos: &f{score}");
        es.put("gui.season-mode-score", "&7Orden: &fpuntos &8(las victorias dificiles valen mas)");
        es.put("gui.season-your-score", "&7Tus puntos: &f{score}");
        es.put("gui.season-ends", "&7Cierra en: &f{time}");
        es.put("gui.season-rewards", "&6Premio para los &f{amount}&6 primeros al cerrar la semana.");
        // Season reward notice.
        es.put("season.reward-received", "&6Has recibido el premio de la temporada &f{season}&6 (puesto &f#{rank}&6).");
        en.put("gui.season-score", "&7Points: &f{score}");
        en.put("gui.season-mode-score", "&7Order: &fpoints &8(hard wins are worth more)");
        en.put("gui.season-your-score", "&7Your points: &f{score}");
        en.put("gui.season-ends", "&7Closes in: &f{time}");
        en.put("gui.season-rewards", "&6Rewards for the top &f{amount}&6 when the week closes.");
        en.put("season.reward-received", "&6You received the &f{season}&6 season reward (rank &f#{rank}&6).");
    }
}
