/*
 * Fills the Spanish and English message maps with the stats summary line and the last-week ranking
 * lines. register writes the same keys into both maps, so each key has one text per language. A
 * put for a key already present replaces the earlier text.
 */
package com.jaldevik.upgrader.i18n;

import java.util.Map;

/** Stats summary and last week's ranking messages. */
public final class DataMessages {

    /**
     * Private, so the class only serves as a holder for its static register method.
     */
    private DataMessages() {
    }

    public static void register(Map<String, String> es, Map<String, String> en) {
        // Stats summary.
        es.put("stats-summary", "&bUpgrader stats: &7intentos=&f{attempts}&7, exitos=&f{successes}&7, esperados=&f{expected}&7, ratio real=&f{rate}%&7, jugadores=&f{players}");
        en.put("stats-summary", "&bUpgrader stats: &7attempts=&f{attempts}&7, successes=&f{successes}&7, expected=&f{expected}&7, actual rate=&f{rate}%&7, players=&f{players}");

        // Last week's ranking.
        es.put("ranking-header-last", "&6Ranking de la semana pasada &7({season})");
        en.put("ranking-header-last", "&6Last week's Upgrader ranking &7({season})");
        es.put("ranking-row-score", "&e#{rank} &f{player} &7- puntos: &a{score} &7| victorias: &f{wins} &7| intentos: &f{attempts} &7| mejor: &f{best}");
        en.put("ranking-row-score", "&e#{rank} &f{player} &7- score: &a{score} &7| wins: &f{wins} &7| attempts: &f{attempts} &7| best: &f{best}");
        es.put("ranking-empty-last", "&7No hay datos de la semana pasada.");
        en.put("ranking-empty-last", "&7There is no data for last week.");
    }
}
