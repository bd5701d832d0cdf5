/*
 * Registers Spanish and English texts for attempts that cannot be saved, the claim cooldown and
 * claim save trouble, the admin notice about a data file, and the /up pending command. Here each
 * key goes into es and en back to back, so a missing language entry stands out at once. The
 * pending texts cover usage, a list with header, lines, overflow and an empty case, delivery to a
 * player who is online and alive, and a clear that asks for confirmation.
 */
package com.jaldevik.upgrader.i18n;

import java.util.Map;

/** Save failures, claim cooldown, data problem notice and /up pending messages. */
public final class RecoveryMessages {

    private RecoveryMessages() {
    }

    public static void register(Map<String, String> es, Map<String, String> en) {
        // Save failures and claim cooldown.
        es.put("attempt-unsafe", "&cAhora mismo no se puede guardar el intento en disco, asi que no se ha girado y conservas tu apuesta. Avisa a un administrador.");
        en.put("attempt-unsafe", "&cThe attempt cannot be saved to disk right now, so nothing was spun and you keep your offer. Please tell an administrator.");
        es.put("claim-cooldown", "&7Espera un momento antes de volver a usar &f/up claim&7.");
        en.put("claim-cooldown", "&7Wait a moment before using &f/up claim&7 again.");
        // Says the pending items stay stored, unlike attempt-unsafe, which is about an attempt
        // that never ran.
        es.put("claim-unsafe", "&cAhora mismo no se pueden guardar las entregas pendientes. Siguen a salvo; prueba otra vez en unos segundos.");
        en.put("claim-unsafe", "&cPending deliveries cannot be saved right now. They are still safe; try again in a few seconds.");
        // Data file problem notice for admins.
        es.put("data-problem-admin", "&c[Upgrader] &f{file}&c no se puede leer o guardar. Los datos siguen en memoria y se reintenta; revisa el disco y los permisos y usa &f/up reload&c.");
        en.put("data-problem-admin", "&c[Upgrader] &f{file}&c cannot be read or saved. The data is kept in memory and retried; check the disk and permissions and use &f/up reload&c.");
        // /up pending.
        es.put("help-pending", "&f/up pending <jugador> [list|give [grupo|all]|clear] &7- ver, entregar o borrar sus entregas pendientes (todos los grupos de mundos).");
        en.put("help-pending", "&f/up pending <player> [list|give [group|all]|clear] &7- view, deliver or delete their pending deliveries (all world groups).");
        // Usage shows clear confirm, while help-pending shows plain clear.
        es.put("pending-usage", "&eUso: &f/up pending <jugador> [list | give [grupo|all] | clear confirm]");
        en.put("pending-usage", "&eUsage: &f/up pending <player> [list | give [group|all] | clear confirm]");
        es.put("pending-list-header", "&6Entregas pendientes de &f{player}&6: &f{amount}&6 objeto(s).");
        en.put("pending-list-header", "&6Pending deliveries of &f{player}&6: &f{amount}&6 item(s).");
        // The same in both languages; {group} comes before each amount and item.
        es.put("pending-list-line", "&7- &8[{group}] &f{amount}x &e{item}");
        en.put("pending-list-line", "&7- &8[{group}] &f{amount}x &e{item}");
        // {count} stands for the entries beyond those listed.
        es.put("pending-list-more", "&7... y {count} mas.");
        en.put("pending-list-more", "&7... and {count} more.");
        es.put("pending-list-empty", "&7{player} no tiene entregas pendientes.");
        en.put("pending-list-empty", "&7{player} has no pending deliveries.");
        es.put("pending-give-offline", "&c{player} no esta conectado. Se le entregara al entrar (o con /up claim).");
        en.put("pending-give-offline", "&c{player} is offline. They get it on join (or with /up claim).");
        es.put("pending-give-dead", "&c{player} esta muerto; prueba cuando reaparezca.");
        en.put("pending-give-dead", "&c{player} is dead; try again after they respawn.");
        es.put("pending-given", "&aEntregados &f{delivered}&a objeto(s) a &f{player}&a (grupo: &f{groups}&a). Siguen pendientes: &f{remaining}&a.");
        en.put("pending-given", "&aDelivered &f{delivered}&a item(s) to &f{player}&a (group: &f{groups}&a). Still pending: &f{remaining}&a.");
        // {player} appears twice: once in the warning and once inside the command the admin has to
        // type.
        es.put("pending-clear-confirm", "&cEsto borra para siempre &f{amount}&c objeto(s) pendientes de &f{player}&c en todos los grupos de mundos. Para confirmar: &f/up pending {player} clear confirm");
        en.put("pending-clear-confirm", "&cThis permanently deletes &f{amount}&c pending item(s) of &f{player}&c in every world group. To confirm: &f/up pending {player} clear confirm");
        es.put("pending-cleared", "&aBorrados &f{amount}&a objeto(s) pendientes de &f{player}&a.");
        en.put("pending-cleared", "&aDeleted &f{amount}&a pending item(s) of &f{player}&a.");
    }
}
