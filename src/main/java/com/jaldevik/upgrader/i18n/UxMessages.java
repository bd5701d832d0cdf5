/*
 * Registers the Spanish and English text for the upgrade screen's extras. These are the on/off
 * words, the bet-changed and risky-roll confirmation prompts, the chance breakdown, the luck boost
 * toggle, the amount step and min/max buttons, and the skip-animation toggle. Every key goes into
 * both maps with the same brace placeholders, so either language exposes the same substitution
 * fields. No state is kept, and the method only writes into the maps it is given, overwriting
 * earlier values under the same keys.
 */
package com.jaldevik.upgrader.i18n;

import java.util.Map;

public final class UxMessages {

    /**
     * The sole constructor is private, which keeps this a static-only holder.
     */
    private UxMessages() {
    }

    /**
     * Both maps must be non-null and writable. A put that throws stops registration partway,
     * leaving the keys before it in place and the keys after it absent.
     */
    public static void register(Map<String, String> es, Map<String, String> en) {
        // ux.on and ux.off are bare words without & codes or placeholders. Several later lines in
        // this method take a {status} placeholder.
        es.put("ux.on", "activado");
        es.put("ux.off", "desactivado");
        en.put("ux.on", "enabled");
        en.put("ux.off", "disabled");

        es.put("ux.bet-changed", "&eLa apuesta o la probabilidad ha cambiado. Revisa el menu y pulsa otra vez para girar.");
        es.put("ux.click-again", "&7Revisa la nueva probabilidad y pulsa otra vez para girar.");
        en.put("ux.bet-changed", "&eYour offer or its chance has changed. Check the menu and click again to roll.");
        en.put("ux.click-again", "&7Check the new chance and click again to roll.");

        // In the confirm group, {seconds} appears in confirm-lore-1 and confirm-armed, and {value}
        // appears in the two reason lines. confirm-reason-low appends the % sign itself, so its
        // value is written without one, while confirm-reason-value adds no unit.
        es.put("ux.confirm-name", "&6&lSEGURO? &eClick otra vez para girar");
        es.put("ux.confirm-lore-1", "&7Vuelve a pulsar antes de &f{seconds}s&7 para confirmar.");
        es.put("ux.confirm-reason-low", "&cProbabilidad baja: &f{value}%");
        es.put("ux.confirm-reason-value", "&cApuesta de mucho valor: &f{value}");
        es.put("ux.confirm-lore-cancel", "&8Si cambias la apuesta, se cancela.");
        es.put("ux.confirm-armed", "&6Apuesta arriesgada. Pulsa otra vez el mismo boton antes de &f{seconds}s&6 para girar.");
        en.put("ux.confirm-name", "&6&lSURE? &eClick again to roll");
        en.put("ux.confirm-lore-1", "&7Click again within &f{seconds}s&7 to confirm.");
        en.put("ux.confirm-reason-low", "&cLow chance: &f{value}%");
        en.put("ux.confirm-reason-value", "&cHigh-value offer: &f{value}");
        en.put("ux.confirm-lore-cancel", "&8Changing the offer cancels it.");
        en.put("ux.confirm-armed", "&6Risky upgrade. Click the same button again within &f{seconds}s&6 to roll.");

        es.put("ux.breakdown-title", "&8--- Desglose ---");
        es.put("ux.breakdown-input", "&7Valor de la apuesta: &f{value}");
        es.put("ux.breakdown-target", "&7Valor del objetivo: &f{value} &8({amount}x)");
        es.put("ux.breakdown-limits", "&7Limites: &f{min}% &7- &f{max}%");
        es.put("ux.breakdown-capped", "&e(La probabilidad ya esta en el maximo)");
        // chance-with ends in {state}. Each of the four boost-state-* strings brings its own &
        // code and parentheses, so each state phrase is complete on its own.
        es.put("ux.chance-without", "&7Sin potenciador: &f{value}%");
        es.put("ux.chance-with", "&7Con potenciador: &f{value}% {state}");
        es.put("ux.boost-state-active", "&a(se usara)");
        es.put("ux.boost-state-off", "&8(desactivado)");
        es.put("ux.boost-state-empty", "&8(sin cargas)");
        es.put("ux.boost-state-useless", "&e(no aporta, no se gasta)");
        es.put("ux.selector-too-low", "&cBajo el minimo ({min}%)");
        es.put("ux.selector-boosted", "&8(incluye potenciador)");
        en.put("ux.breakdown-title", "&8--- Breakdown ---");
        en.put("ux.breakdown-input", "&7Offer value: &f{value}");
        en.put("ux.breakdown-target", "&7Target value: &f{value} &8({amount}x)");
        en.put("ux.breakdown-limits", "&7Limits: &f{min}% &7- &f{max}%");
        en.put("ux.breakdown-capped", "&e(The chance is already at the maximum)");
        en.put("ux.chance-without", "&7Without boost: &f{value}%");
        en.put("ux.chance-with", "&7With boost: &f{value}% {state}");
        en.put("ux.boost-state-active", "&a(will be used)");
        en.put("ux.boost-state-off", "&8(disabled)");
        en.put("ux.boost-state-empty", "&8(no charges)");
        en.put("ux.boost-state-useless", "&e(no effect, not spent)");
        en.put("ux.selector-too-low", "&cBelow the minimum ({min}%)");
        en.put("ux.selector-boosted", "&8(boost included)");

        es.put("ux.boost-name", "&aPotenciador de suerte: &f{status}");
        // The +18% relative and +3% flat figures are fixed text in both languages, and nothing in
        // this method ties them to a computed value. They have to be edited by hand in both maps
        // if the numbers they describe change.
        es.put("ux.boost-lore-effect", "&7Sube la probabilidad hasta +18% relativo (max +3% plano).");
        es.put("ux.boost-lore-only-useful", "&8Solo gasta una carga si sube la probabilidad.");
        es.put("ux.boost-lore-useless", "&eAhora no aporta: no se gastara.");
        es.put("ux.boost-lore-empty", "&8Sin cargas. Compralas en tu perfil.");
        es.put("ux.boost-lore-toggle", "&7Click: activar/desactivar");
        es.put("ux.boost-toggled", "&ePotenciador de suerte: &f{status}&e.");
        es.put("ux.boost-not-used", "&7No se gasto la carga de suerte: la probabilidad ya estaba en el maximo.");
        en.put("ux.boost-name", "&aLuck boost: &f{status}");
        en.put("ux.boost-lore-effect", "&7Raises the chance up to +18% relative (max +3% flat).");
        en.put("ux.boost-lore-only-useful", "&8A charge is only spent if it raises the chance.");
        en.put("ux.boost-lore-useless", "&eNo effect right now: it will not be spent.");
        en.put("ux.boost-lore-empty", "&8No charges. Buy them in your profile.");
        en.put("ux.boost-lore-toggle", "&7Click: enable/disable");
        en.put("ux.boost-toggled", "&eLuck boost: &f{status}&e.");
        en.put("ux.boost-not-used", "&7Your luck charge was not spent: the chance was already at the maximum.");

        es.put("ux.click-step", "&7Click: &f{step}");
        // right-click-ten names its step of 10 in fixed text rather than through a placeholder,
        // unlike click-step, which uses {step}.
        es.put("ux.right-click-ten", "&8Click derecho (Java): 10");
        es.put("ux.step-name", "&bPaso de cantidad: &f{step}");
        es.put("ux.step-lore-1", "&7Cuanto suman o restan los botones +/-.");
        es.put("ux.step-lore-2", "&7Click: cambiar ({steps})");
        es.put("ux.min-name", "&eCantidad minima");
        es.put("ux.min-lore-1", "&7Pone la cantidad mas baja posible: &f{amount}");
        es.put("ux.min-lore-2", "&8En Java tambien: click central o Q en Cantidad.");
        es.put("ux.min-set", "&eCantidad puesta al minimo: &f{amount}&e.");
        es.put("ux.max-name", "&6Ajustar al maximo permitido");
        // max-lore-1 and max-lore-2 form one sentence split over two lines in both languages, so a
        // wording change has to touch both keys in each map.
        es.put("ux.max-lore-1", "&7Pone la cantidad mas alta cuya");
        es.put("ux.max-lore-2", "&7probabilidad no baja del minimo (&f{min}%&7).");
        es.put("ux.max-set", "&aCantidad ajustada a &f{amount}&a (probabilidad &f{chance}%&a).");
        // In max-none, {amount} is the minimum amount and {min} is the percentage floor, whereas
        // in max-set {amount} is the adjusted amount and {chance} is the resulting percentage.
        es.put("ux.max-none", "&cNi con la cantidad minima ({amount}) llegas al minimo de {min}%. Apuesta mas valor.");
        en.put("ux.click-step", "&7Click: &f{step}");
        en.put("ux.right-click-ten", "&8Right click (Java): 10");
        en.put("ux.step-name", "&bAmount step: &f{step}");
        en.put("ux.step-lore-1", "&7How much the +/- buttons add or remove.");
        en.put("ux.step-lore-2", "&7Click: change ({steps})");
        en.put("ux.min-name", "&eMinimum amount");
        en.put("ux.min-lore-1", "&7Sets the lowest possible amount: &f{amount}");
        en.put("ux.min-lore-2", "&8On Java also: middle click or Q on Amount.");
        en.put("ux.min-set", "&eAmount set to the minimum: &f{amount}&e.");
        en.put("ux.max-name", "&6Set to the highest allowed");
        en.put("ux.max-lore-1", "&7Sets the highest amount whose");
        en.put("ux.max-lore-2", "&7chance stays above the minimum (&f{min}%&7).");
        en.put("ux.max-set", "&aAmount set to &f{amount}&a (chance &f{chance}%&a).");
        en.put("ux.max-none", "&cEven the minimum amount ({amount}) is below the {min}% minimum. Offer more value.");

        // The skip group has the same shape as the boost group: a name, a status line with
        // {status}, a lore line, a toggle hint and a toggled message.
        es.put("ux.skip-name", "&bSaltar animacion");
        es.put("ux.skip-status", "&7Estado: &f{status}");
        es.put("ux.skip-lore", "&7El resultado sale al instante.");
        es.put("ux.skip-toggle", "&7Click: activar/desactivar");
        es.put("ux.skip-toggled", "&eSaltar animacion: &f{status}&e.");
        en.put("ux.skip-name", "&bSkip animation");
        en.put("ux.skip-status", "&7Status: &f{status}");
        en.put("ux.skip-lore", "&7The result shows up instantly.");
        en.put("ux.skip-toggle", "&7Click: enable/disable");
        en.put("ux.skip-toggled", "&eSkip animation: &f{status}&e.");
    }
}
