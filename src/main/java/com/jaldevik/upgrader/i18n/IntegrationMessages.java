/*
 * Registers, in both languages, three messages tied to things outside the upgrade itself: an
 * attempt cancelled by another plugin, a newer-version notice and a rare-win announcement.
 */
package com.jaldevik.upgrader.i18n;

import java.util.Map;

/** Integration messages: cancellation by another plugin, update notice,
    Discord rare-win announcement. */
public final class IntegrationMessages {

    private IntegrationMessages() {
    }

    public static void register(Map<String, String> es, Map<String, String> en) {
        // Attempt cancelled by another plugin.
        es.put("attempt-cancelled", "&cOtro plugin ha cancelado este intento. No has perdido nada.");
        en.put("attempt-cancelled", "&cAnother plugin cancelled this attempt. You did not lose anything.");

        // New version available notice.
        es.put("update-available", "&eHay una version nueva de Upgrader: &f{latest} &7(tienes {current})&e. Descarga: &b{url}");
        en.put("update-available", "&eA new Upgrader version is available: &f{latest} &7(you have {current})&e. Download: &b{url}");

        // Discord rare-win announcement.
        es.put("discord-rare-win", ":tada: **{player}** consiguio **{amount}x {item}** apostando {input} con solo **{probability}%** de probabilidad!");
        en.put("discord-rare-win", ":tada: **{player}** won **{amount}x {item}** upgrading {input} with only **{probability}%** chance!");
    }
}
