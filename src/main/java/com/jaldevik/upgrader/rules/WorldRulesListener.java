/*
 * Closes the open Upgrader menu when a game-mode change or a cross-world teleport puts the player
 * outside the rules of WorldPolicy. Both handlers run at MONITOR and skip cancelled events, so
 * they react only to changes that go ahead and never alter them.
 */
package com.jaldevik.upgrader.rules;

import com.jaldevik.upgrader.UpgraderPlugin;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Cierra el menú cuando un cambio de modo de juego o de mundo deja de cumplir las reglas de
 * {@link WorldPolicy}. Los teletransportes dentro del mismo mundo no disparan nada.
 */
public final class WorldRulesListener implements Listener {

    private final UpgraderPlugin plugin;

    public WorldRulesListener(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        GameMode target = event.getNewGameMode();
        // The new mode is tested, not the current one, because the change has not been applied yet
        // when the event fires.
        if (player.hasPermission(WorldPolicy.BYPASS_PERMISSION)
                || plugin.worldPolicy().isAllowed(target)) {
            return;
        }
        closeMenu(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        World fromWorld = from == null ? null : from.getWorld();
        World toWorld = to == null ? null : to.getWorld();
        // A missing world on either end, or a move within one world, changes nothing.
        if (toWorld == null || fromWorld == null || fromWorld.equals(toWorld)) return;

        WorldPolicy policy = plugin.worldPolicy();
        boolean deniedTarget = !event.getPlayer().hasPermission(WorldPolicy.BYPASS_PERMISSION)
                && policy.isDisabledWorld(toWorld);
        // Crossing world groups closes the menu even for players holding the bypass permission,
        // which only skips the disabled-world check.
        boolean groupChanged = !policy.group(fromWorld).equals(policy.group(toWorld));
        if (deniedTarget || groupChanged) {
            closeMenu(event.getPlayer());
        }
    }

    private void closeMenu(Player player) {
        // The message is sent only when closeForRules reports true.
        if (plugin.upgraderGui().closeForRules(player)) {
            plugin.messages().send(player, "rules.menu-closed");
        }
    }
}
