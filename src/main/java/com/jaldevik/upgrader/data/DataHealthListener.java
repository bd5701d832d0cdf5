/*
 * Tells administrators which data files are failing to save. It asks each of the three stores for
 * its problem, collects the file names that are not null, and sends one message per file. On join,
 * a player who passes the permission check gets the same report 60 ticks later, about three
 * seconds at the normal 20 ticks per second. The static methods let other code, such as a command,
 * send the report to any sender.
 */
package com.jaldevik.upgrader.data;

import com.jaldevik.upgrader.Permissions;
import com.jaldevik.upgrader.UpgraderPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Avisa a los administradores cuando un archivo de datos no se puede guardar.
 * Al entrar, el aviso llega con unos segundos de retraso.
 */
public final class DataHealthListener implements Listener {

    private final UpgraderPlugin plugin;

    public DataHealthListener(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Players without an admin permission are skipped before anything is scheduled.
        if (!canSee(player)) {
            return;
        }
        UUID playerId = player.getUniqueId();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player is looked up again by UUID when the task runs, so someone who left during
            // the delay gets nothing and no old Player object is kept.
            Player online = Bukkit.getPlayer(playerId);
            if (online != null && online.isOnline()) {
                notify(plugin, online);
            }
        }, 60L);
    }

    /**
     * Avisa de cada archivo con problemas. Devuelve {@code true} si hay
     * alguno.
     */
    public static boolean notify(UpgraderPlugin plugin, CommandSender recipient) {
        List<String> problems = problems(plugin);
        for (String file : problems) {
            plugin.messages().send(recipient, "data-problem-admin", Map.of("file", file));
        }
        return !problems.isEmpty();
    }

    /** Archivos de datos que no representan el estado real en disco. */
    public static List<String> problems(UpgraderPlugin plugin) {
        List<String> problems = new ArrayList<>();
        // Each store may still be unset; a null store counts as having no problem, so the list
        // holds at most three names.
        add(problems, plugin.pendingDeliveries() == null ? null : plugin.pendingDeliveries().problem());
        add(problems, plugin.inflight() == null ? null : plugin.inflight().problem());
        add(problems, plugin.playerSettingsStore() == null ? null : plugin.playerSettingsStore().problem());
        return problems;
    }

    private static boolean canSee(CommandSender sender) {
        return Permissions.anyAdmin(sender) || sender.hasPermission("upgrader.admin.pending");
    }

    private static void add(List<String> problems, String problem) {
        if (problem != null) {
            problems.add(problem);
        }
    }
}
