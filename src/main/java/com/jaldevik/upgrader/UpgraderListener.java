/*
 * Reacts to player events. A right-click while holding an upgrader item opens the main GUI.
 * Joining schedules pending-delivery handling after 40 ticks, and respawning auto-claims pending
 * items after 2 ticks when config allows it. The scheduled tasks capture only the UUID and look
 * the player up again when they run, so a player who has left by then is skipped.
 */
package com.jaldevik.upgrader;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;

public final class UpgraderListener implements Listener {

    private final UpgraderPlugin plugin;

    public UpgraderListener(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        // Left clicks and physical actions are ignored.
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        ItemStack item = event.getItem();
        if (!plugin.upgraderItem().isUpgrader(item)) {
            return;
        }
        // Without permission the event is left uncancelled; only the message is sent.
        if (!event.getPlayer().hasPermission("upgrader.use")) {
            plugin.messages().send(event.getPlayer(), "no-permission");
            return;
        }
        // Suppress the item's normal use and open the GUI instead.
        event.setCancelled(true);
        plugin.upgraderGui().openMain(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Handle pending deliveries shortly after the player joins.
        Bukkit.getScheduler().runTaskLater(plugin, () -> deliverPending(uuid), 40L);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Auto-claim defaults to true when the config key is missing, and nothing is scheduled
        // unless deliveries are pending.
        if (plugin.getConfig().getBoolean("item-delivery.auto-claim", true)
                && plugin.itemDelivery().hasPending(uuid)) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Player online = Bukkit.getPlayer(uuid);
                if (online != null) {
                    // The claim flag is false here, unlike the true passed by the claim
                    // subcommand.
                    plugin.itemDelivery().claim(online, false);
                }
            }, 2L);
        }
    }

    private void deliverPending(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        // The player may have disconnected during the 40-tick delay.
        if (player == null || !player.isOnline()) {
            return;
        }
        plugin.itemDelivery().onJoin(player);
    }
}
