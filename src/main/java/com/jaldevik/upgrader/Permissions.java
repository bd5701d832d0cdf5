/*
 * Collects the permission node strings used by the plugin's commands and a helper that tells
 * whether a sender holds any of the broader admin nodes.
 */
package com.jaldevik.upgrader;

import org.bukkit.command.CommandSender;

public final class Permissions {
    public static final String USE = "upgrader.use";
    public static final String TOP = "upgrader.top";
    public static final String STATS = "upgrader.stats";
    public static final String STATUS = "upgrader.status";

    public static final String ADMIN = "upgrader.admin";
    public static final String ADMIN_GIVE = "upgrader.admin.give";
    public static final String ADMIN_RELOAD = "upgrader.admin.reload";
    public static final String ADMIN_ITEMS = "upgrader.admin.items";
    public static final String ADMIN_LANGUAGE = "upgrader.admin.language";
    public static final String ADMIN_SETTINGS = "upgrader.admin.settings";
    public static final String ADMIN_PENDING = "upgrader.admin.pending";

    private Permissions() {
    }

    /**
     * True when the sender has the general admin node or the items, language, settings or reload
     * node; ADMIN_GIVE and ADMIN_PENDING are not among the nodes checked here.
     */
    public static boolean anyAdmin(CommandSender sender) {
        return sender.hasPermission(ADMIN)
                || sender.hasPermission(ADMIN_ITEMS)
                || sender.hasPermission(ADMIN_LANGUAGE)
                || sender.hasPermission(ADMIN_SETTINGS)
                || sender.hasPermission(ADMIN_RELOAD);
    }
}
