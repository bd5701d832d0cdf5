/*
 * Creates the four integration objects once and drives their lifecycle. enable registers this
 * class and the Discord webhook as listeners and starts each integration. reload re-applies the
 * config without registering listeners again, and disable stops everything. It also tells admin
 * players about a pending update shortly after they join.
 */
package com.jaldevik.upgrader.integrations;

import com.jaldevik.upgrader.Permissions;
import com.jaldevik.upgrader.UpgraderPlugin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Owns the optional integrations: the Discord webhook, the PlaceholderAPI hook
 * and the update checker.
 */
public final class IntegrationManager implements Listener {

    private final UpgraderPlugin plugin;
    private final StatsReader stats;
    private final PlaceholderHook placeholders;
    private final UpdateChecker updateChecker;
    private final DiscordWebhook discord;

    public IntegrationManager(UpgraderPlugin plugin) {
        this.plugin = plugin;
        this.stats = StatsReader.forPlugin(plugin);
        this.placeholders = new PlaceholderHook(plugin);
        this.updateChecker = new UpdateChecker(plugin);
        this.discord = new DiscordWebhook(plugin);
    }

    /** Registers the listeners and starts the integrations. */
    public void enable() {
        // Listeners are registered only here; reload does not repeat this.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        Bukkit.getPluginManager().registerEvents(discord, plugin);
        // Until this runs the Discord settings are null and nothing is sent.
        discord.reload();
        placeholders.enable(stats);
        updateChecker.start();
    }

    /** Re-reads the config so the integrations pick up the new values. */
    public void reload() {
        discord.reload();
        // Unlike enable, reload can also unhook PlaceholderAPI when the option is switched off;
        // enable does nothing if it is already hooked.
        if (plugin.getConfig().getBoolean("placeholderapi.enabled", true)) {
            placeholders.enable(stats);
        } else {
            placeholders.disable();
        }
        // start cancels the previous schedule first, so calling it on every reload does not stack
        // timers.
        updateChecker.start();
    }

    /** Stops every integration. */
    public void disable() {
        updateChecker.stop();
        // Can block for up to three seconds while queued Discord posts finish.
        discord.shutdown();
        placeholders.disable();
    }

    public StatsReader stats() {
        return stats;
    }

    public boolean placeholderApiHooked() {
        return placeholders.hooked();
    }

    /** The newer version tag, or null when up-to-date or the check is off. */
    public String availableUpdate() {
        return updateChecker.availableUpdate();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Checked at join so nothing is scheduled for non-admins; notifyIfNeeded repeats the
        // checks when the task runs.
        if (updateChecker.availableUpdate() == null || !Permissions.anyAdmin(event.getPlayer())) {
            return;
        }
        // Only the UUID is captured. The task looks the player up again and gets null if they left
        // during the 60-tick delay, which notifyIfNeeded ignores.
        UUID playerId = event.getPlayer().getUniqueId();
        // Notify three seconds after joining.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player player = Bukkit.getPlayer(playerId);
            updateChecker.notifyIfNeeded(player);
        }, 60L);
    }
}
