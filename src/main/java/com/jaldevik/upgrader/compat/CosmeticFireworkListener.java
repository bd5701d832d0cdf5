/*
 * Flags fireworks as cosmetic with a persistent byte tag and cancels any entity damage they cause.
 * The tag key is static and set only in the constructor, so until a listener has been constructed
 * mark does nothing and isCosmetic returns false. Lowest priority means the cancellation happens
 * before handlers at higher priorities run.
 */
package com.jaldevik.upgrader.compat;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class CosmeticFireworkListener implements Listener {

    private static volatile NamespacedKey key;

    public CosmeticFireworkListener(Plugin plugin) {
        key = new NamespacedKey(plugin, "cosmetic_firework");
    }

    public static void mark(Firework firework) {
        NamespacedKey k = key;
        if (firework == null || k == null) {
            return;
        }
        firework.getPersistentDataContainer().set(k, PersistentDataType.BYTE, (byte) 1);
    }

    public static boolean isCosmetic(Entity entity) {
        NamespacedKey k = key;
        if (k == null || !(entity instanceof Firework)) {
            return false;
        }
        // Only the tag's presence is tested; its byte value is never read.
        return entity.getPersistentDataContainer().has(k, PersistentDataType.BYTE);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (isCosmetic(event.getDamager())) {
            event.setCancelled(true);
        }
    }
}
