/*
 * Registers Spanish and English texts for items that could not be handed over and wait as pending
 * deliveries until /up claim. It also covers offers refused because a container holds items or the
 * item is custom. Spanish and English are written as two matching blocks.
 */
package com.jaldevik.upgrader.i18n;

import java.util.Map;

/** Pending-delivery messages (/up claim, full inventory) and rejected inputs. */
public final class SafetyMessages {

    private SafetyMessages() {
    }

    public static void register(Map<String, String> es, Map<String, String> en) {
        // Pending deliveries when the inventory is full, collected with /up claim;
        // filled containers and custom items are rejected as input.
        es.put("delivery-pending", "&eNo cabia todo en tu inventario: &f{amount}&e objeto(s) quedan pendientes. Usa &f/up claim&e para recogerlos.");
        es.put("delivery-pending-dead", "&eTus objetos del Upgrader (&f{amount}&e) se han guardado como entrega pendiente. Se entregan al reaparecer o con &f/up claim&e.");
        // pending-remaining is for a claim that leaves items behind, and pending-notice for items
        // already waiting. claim-empty and claim-dead cover having nothing to claim and being
        // dead.
        es.put("pending-remaining", "&eTe quedan &f{amount}&e objeto(s) pendientes del Upgrader. Libera espacio y usa &f/up claim&e.");
        es.put("pending-notice", "&eTienes &f{amount}&e objeto(s) pendientes del Upgrader. Usa &f/up claim&e para recogerlos.");
        es.put("claim-empty", "&7No tienes objetos pendientes del Upgrader.");
        es.put("claim-dead", "&cNo puedes recoger objetos mientras estas muerto.");
        // Neither refusal takes a placeholder.
        es.put("input-filled-container", "&cNo puedes apostar contenedores con objetos dentro (cajas de shulker, sacos...). Vacialos primero.");
        es.put("input-custom-item", "&cLos objetos personalizados de otros plugins no pueden usarse en el Upgrader.");
        en.put("delivery-pending", "&eYour inventory could not fit everything: &f{amount}&e item(s) are pending. Use &f/up claim&e to collect them.");
        en.put("delivery-pending-dead", "&eYour Upgrader items (&f{amount}&e) were saved as a pending delivery. You get them on respawn or with &f/up claim&e.");
        en.put("pending-remaining", "&eYou still have &f{amount}&e pending Upgrader item(s). Free some space and use &f/up claim&e.");
        en.put("pending-notice", "&eYou have &f{amount}&e pending Upgrader item(s). Use &f/up claim&e to collect them.");
        en.put("claim-empty", "&7You have no pending Upgrader items.");
        en.put("claim-dead", "&cYou cannot collect items while dead.");
        en.put("input-filled-container", "&cYou cannot offer containers with items inside (shulker boxes, bundles...). Empty them first.");
        en.put("input-custom-item", "&cCustom items from other plugins cannot be used in the Upgrader.");
    }
}
