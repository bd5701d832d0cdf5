/*
 * Tracks a single PlaceholderAPI registration: enable registers at most once, disable unregisters
 * and forgets it, and hooked reports whether one is held.
 */
package com.jaldevik.upgrader.integrations;

import com.jaldevik.upgrader.UpgraderPlugin;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Registers the Upgrader expansion with PlaceholderAPI when it is installed and
 * enabled. The expansion class is referenced only after PlaceholderAPI has been
 * found. Failures are logged as warnings and the plugin keeps running without
 * placeholders.
 */
final class PlaceholderHook {

    private final UpgraderPlugin plugin;

    /** The registered expansion when hooked, null otherwise. Never cast eagerly. */
    private Object expansion;

    PlaceholderHook(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    void enable(StatsReader reader) {
        // A non-null expansion means it is already registered, so the repeated enable calls from
        // reload do nothing.
        if (expansion != null || !plugin.getConfig().getBoolean("placeholderapi.enabled", true)) {
            return;
        }
        Plugin placeholderApi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        // A PlaceholderAPI that is present but disabled is treated like a missing one.
        if (placeholderApi == null || !placeholderApi.isEnabled()) {
            return;
        }
        try {
            // registerFor may return null when registration is refused; the hook then stays
            // unhooked and a later enable tries again.
            expansion = UpgraderExpansion.registerFor(plugin, reader);
            if (expansion != null) {
                plugin.getLogger().info("PlaceholderAPI detectado: placeholders %upgrader_...% registrados.");
            } else {
                plugin.getLogger().warning("PlaceholderAPI no acepto la expansion de Upgrader.");
            }
        } catch (LinkageError | RuntimeException exception) {
            // LinkageError covers PlaceholderAPI classes failing to load at runtime; the field is
            // reset so hooked reports false.
            expansion = null;
            plugin.getLogger().warning("No se pudo enganchar con PlaceholderAPI: " + exception);
        }
    }

    void disable() {
        if (expansion == null) {
            return;
        }
        try {
            UpgraderExpansion.unregisterQuietly(expansion);
        } catch (LinkageError | RuntimeException ignored) {
            // best-effort: a failed unregister is ignored
        }
        // Cleared even when unregistering threw, so a later enable registers afresh.
        expansion = null;
    }

    boolean hooked() {
        return expansion != null;
    }
}
