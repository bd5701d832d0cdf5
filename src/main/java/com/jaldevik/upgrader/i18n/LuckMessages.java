/*
 * Registers Spanish and English texts for the luck-charge boost, the partial refund after a losing
 * streak, and the /up audit report of expected value. The audit texts describe a whole run. It
 * starts with a busy or running line, then shows a header and explanation. Next come farm, book
 * and stats sections of rows with optional suggestion lines. It ends with either an ok or a bad
 * summary, and failures and skipped entries are reported on their own lines.
 */
package com.jaldevik.upgrader.i18n;

import java.util.Map;

/** Luck boost texts, loss protection message and /up audit (expected value report). */
public final class LuckMessages {

    private LuckMessages() {
    }

    /**
     * Every key is put into es here and then, in one later block, into en with the same
     * placeholders. Keys already present in either map are replaced.
     */
    public static void register(Map<String, String> es, Map<String, String> en) {
        // Luck boost effect, cost and charge rules.
        es.put("luck.effect", "&7Siguiente intento: hasta &f+{relative}%&7 relativo, max &f+{flat}%&7 plano.");
        es.put("luck.toggle-effect", "&7Sube la probabilidad hasta +{relative}% relativo (max +{flat}% plano).");
        es.put("luck.cost", "&7Click: comprar por &f{cost}x {item}&7.");
        es.put("luck.buy-disabled", "&8La compra de cargas esta desactivada.");
        es.put("luck.disabled", "&8El potenciador de suerte esta desactivado en este servidor.");
        // Three earn variants take {wins}, {losses} or both, so each line only shows the counters
        // it is built for.
        es.put("luck.earn-both", "&8Ganas 1 carga cada {wins} victorias o {losses} derrotas.");
        es.put("luck.earn-wins", "&8Ganas 1 carga cada {wins} victorias.");
        es.put("luck.earn-losses", "&8Ganas 1 carga cada {losses} derrotas.");
        // luck.earn-min and both not-counted lines share the {value} placeholder for the minimum
        // offer value.
        es.put("luck.earn-min", "&8Solo cuentan las apuestas de al menos {value} de valor.");
        es.put("luck.cap", "&8Maximo: {max} cargas.");
        // Differs from luck.cap by its red colour code and reuses the same {max}.
        es.put("luck.cap-full", "&cYa tienes el maximo de cargas de suerte ({max}).");
        // Offers below the minimum value count neither for luck charges nor for the ranking.
        es.put("luck.not-counted-charges", "&8Apuesta de menos de {value}: no da progreso de cargas de suerte.");
        es.put("luck.not-counted-ranking", "&8Apuesta de menos de {value}: no cuenta para el ranking semanal.");
        // Consecutive-loss protection.
        es.put("loss.protected-partial", "&eProteccion tras &f{losses} &ederrotas seguidas: se te devuelve parte de la apuesta (&f{refund}&e de &f{total}&e de valor, como mucho lo que ya perdiste).");
        // /up audit.
        es.put("help-audit", "&f/up audit &7- busca apuestas granjeables con valor esperado > 1 (solo informa).");
        // As the text states, only one audit runs at a time.
        es.put("audit.busy", "&eYa hay una auditoria en marcha; espera a que termine.");
        es.put("audit.running", "&7Calculando el valor esperado de &f{pairs}&7 parejas...");
        es.put("audit.failed", "&cLa auditoria fallo: {error}");
        es.put("audit.header", "&6Upgrader: auditoria de valor esperado");
        // By the formula stated here, a 50% chance at a prize worth 300 for an offer costing 100
        // gives EV 0.5 x 300 / 100 = 1.5, above a {warn} of 1.
        es.put("audit.explain", "&7EV = probabilidad x valor del premio / coste de la apuesta. Con EV > {warn} el jugador gana de media y puede repetirlo.");
        es.put("audit.formula", "&7Con los valores de la tabla la formula no pasa de EV &f{ev}&7: el riesgo esta en lo que se consigue mas barato que su valor (granjas, aldeanos).");
        // Names the config key formula.block-below-min, so the text must be kept in step with that
        // key's name.
        es.put("audit.formula-unbounded", "&cformula.block-below-min es false: el EV no tiene limite (pedir objetos muy caros sale a cuenta).");
        // The section headers name their cost sources (audit.farm-costs, emerald prices and
        // stats.yml), so renaming those keys or files leaves these texts out of date.
        es.put("audit.section-farm", "&eMateriales de granja &7(coste de audit.farm-costs, peor objetivo):");
        es.put("audit.section-books", "&eLibros de aldeano &7(coste en esmeraldas, peor objetivo):");
        es.put("audit.section-stats", "&eParejas mas jugadas &7(stats.yml):");
        es.put("audit.stats-empty", "&8No hay parejas en stats.yml (stats.max-pairs: 0 o aun nadie ha jugado).");
        // row and row-stats both start with an uncoloured {mark}. row carries bet, amount and cost
        // for formula pairs; row-stats carries attempt and win counts for played pairs.
        es.put("audit.row", "{mark} &f{input} &7-> &f{target}&7: EV &f{ev} &7(apostando {bet} y pidiendo {amount}: {chance}%, coste {cost})");
        es.put("audit.row-stats", "{mark} &f{input} &7-> &f{target}&7: EV &f{ev} &7({chance}%, {attempts} intentos, {wins} ganados)");
        es.put("audit.row-none", "&8- {input}: ningun objetivo alcanzable.");
        // This line and the suggest lines start with four spaces so they sit indented under a row.
        es.put("audit.more-targets", "&7    y otros &f{count}&7 objetivos con EV demasiado alto.");
        // Each suggestion names the setting to edit and shows {current} beside the proposed
        // {value}. suggest-none covers a material with no automatic proposal.
        es.put("audit.suggest-value", "&7    Sugerencia: en values.yml, &fvalues: {material}: {value} &7(ahora {current}).");
        es.put("audit.suggest-enchant", "&7    Sugerencia: &fformula.enchantment-multiplier: {value} &7(ahora {current}; cambia todos los encantamientos).");
        es.put("audit.suggest-rarity", "&7    Sugerencia: &ftarget-rarity-multipliers: {material}: {value} &7(ahora {current}).");
        es.put("audit.suggest-none", "&7    Sin sugerencia automatica: revisa los valores de {material}.");
        es.put("audit.skipped", "&8Entradas de audit ignoradas (no existen): {items}");
        es.put("audit.summary-ok", "&aNinguna de las {pairs} parejas revisadas pasa de EV {warn}.");
        es.put("audit.summary-bad", "&c{bad}&7 de &f{pairs}&7 parejas pasan de EV {warn}. Es solo un informe: no se ha cambiado ningun fichero.");
        // The English block mirrors the Spanish one key for key, in the same order.
        en.put("luck.effect", "&7Next roll: up to &f+{relative}%&7 relative, max &f+{flat}%&7 flat.");
        en.put("luck.toggle-effect", "&7Raises the chance up to +{relative}% relative (max +{flat}% flat).");
        en.put("luck.cost", "&7Click: buy for &f{cost}x {item}&7.");
        en.put("luck.buy-disabled", "&8Buying charges is disabled.");
        en.put("luck.disabled", "&8The luck boost is disabled on this server.");
        en.put("luck.earn-both", "&8Earn 1 charge every {wins} wins or {losses} losses.");
        en.put("luck.earn-wins", "&8Earn 1 charge every {wins} wins.");
        en.put("luck.earn-losses", "&8Earn 1 charge every {losses} losses.");
        en.put("luck.earn-min", "&8Only offers worth at least {value} count.");
        en.put("luck.cap", "&8Maximum: {max} charges.");
        en.put("luck.cap-full", "&cYou already have the maximum luck charges ({max}).");
        // Offers below the minimum value count neither for luck charges nor for the ranking.
        en.put("luck.not-counted-charges", "&8Offer worth less than {value}: no luck charge progress.");
        en.put("luck.not-counted-ranking", "&8Offer worth less than {value}: does not count for the weekly ranking.");
        // Consecutive-loss protection.
        en.put("loss.protected-partial", "&eProtection after &f{losses} &econsecutive losses: part of your offer was returned (&f{refund}&e of &f{total}&e value, at most what you already lost).");
        // /up audit.
        en.put("help-audit", "&f/up audit &7- finds farmable offers with expected value > 1 (report only).");
        en.put("audit.busy", "&eAn audit is already running; wait for it to finish.");
        en.put("audit.running", "&7Calculating the expected value of &f{pairs}&7 pairs...");
        en.put("audit.failed", "&cThe audit failed: {error}");
        en.put("audit.header", "&6Upgrader: expected value audit");
        en.put("audit.explain", "&7EV = chance x prize value / offer cost. With EV > {warn} the player wins on average and can repeat it.");
        en.put("audit.formula", "&7With the table values the formula never goes above EV &f{ev}&7: the risk is in items that are cheaper to get than their value (farms, villagers).");
        en.put("audit.formula-unbounded", "&cformula.block-below-min is false: EV has no limit (asking for very expensive items pays off).");
        en.put("audit.section-farm", "&eFarm materials &7(cost from audit.farm-costs, worst target):");
        en.put("audit.section-books", "&eVillager books &7(emerald cost, worst target):");
        en.put("audit.section-stats", "&eMost played pairs &7(stats.yml):");
        en.put("audit.stats-empty", "&8No pairs in stats.yml (stats.max-pairs: 0 or nobody has played yet).");
        en.put("audit.row", "{mark} &f{input} &7-> &f{target}&7: EV &f{ev} &7(offering {bet} and asking for {amount}: {chance}%, cost {cost})");
        en.put("audit.row-stats", "{mark} &f{input} &7-> &f{target}&7: EV &f{ev} &7({chance}%, {attempts} attempts, {wins} won)");
        en.put("audit.row-none", "&8- {input}: no reachable target.");
        en.put("audit.more-targets", "&7    and &f{count}&7 more targets with too high EV.");
        en.put("audit.suggest-value", "&7    Suggestion: in values.yml, &fvalues: {material}: {value} &7(now {current}).");
        en.put("audit.suggest-enchant", "&7    Suggestion: &fformula.enchantment-multiplier: {value} &7(now {current}; changes every enchantment).");
        en.put("audit.suggest-rarity", "&7    Suggestion: &ftarget-rarity-multipliers: {material}: {value} &7(now {current}).");
        en.put("audit.suggest-none", "&7    No automatic suggestion: check the values of {material}.");
        en.put("audit.skipped", "&8Ignored audit entries (they do not exist): {items}");
        en.put("audit.summary-ok", "&aNone of the {pairs} checked pairs goes above EV {warn}.");
        en.put("audit.summary-bad", "&c{bad}&7 of &f{pairs}&7 pairs go above EV {warn}. This is only a report: no file was changed.");
    }
}
