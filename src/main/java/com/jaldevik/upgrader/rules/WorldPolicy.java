/*
 * Decides whether a player may use the Upgrader in their world and game mode, which death
 * behaviour applies, and which world group a world belongs to, reading safety.* from the live
 * config on every call. denyReason returns a message key instead of a boolean so checkUse can show
 * the exact reason through sendDenied.
 */
package com.jaldevik.upgrader.rules;

import com.jaldevik.upgrader.UpgraderPlugin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Reglas de uso por mundo, modo de juego y grupo de mundos, leidas de {@code safety.*}.
 */
public final class WorldPolicy {

    public static final String DEFAULT_GROUP = "default";
    public static final String BYPASS_PERMISSION = "upgrader.bypass.world-rules";

    public enum DeathOffer { DROP, KEEP }

    private final UpgraderPlugin plugin;

    public WorldPolicy(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    public DeathOffer deathOffer() {
        String value = plugin.getConfig().getString("safety.death-offer", "drop");
        // Only keep, in any case and with surrounding spaces ignored, selects KEEP; a missing,
        // blank or misspelt value gives DROP.
        return value != null && "keep".equalsIgnoreCase(value.trim())
                ? DeathOffer.KEEP : DeathOffer.DROP;
    }

    public String denyReason(Player player) {
        // Bypass is checked first and the world before the game mode, so a bypassed player is
        // never denied and a disabled world reports the world key even in a blocked mode.
        if (player == null || player.hasPermission(BYPASS_PERMISSION)) return null;
        if (isDisabledWorld(player.getWorld())) return "rules.world-disabled";
        if (!isAllowed(player.getGameMode())) return "rules.gamemode-blocked";
        return null;
    }

    public boolean checkUse(Player player) {
        String denial = denyReason(player);
        if (denial == null) return true;
        sendDenied(player, denial);
        return false;
    }

    public void sendDenied(Player player, String key) {
        // The gamemode placeholder is always filled, lowercased as in survival, even for the world
        // message.
        plugin.messages().send(player, key, Map.of("gamemode", gameModeName(player.getGameMode())));
    }

    /** Un whitelist vacío significa “cualquier modo”. Evita bloquear todo por una clave vacía. */
    public boolean isAllowed(GameMode gameMode) {
        List<String> allowed = plugin.getConfig().getStringList("safety.allowed-gamemodes");
        // A null game mode is allowed as well.
        if (allowed.isEmpty() || gameMode == null) return true;
        for (String value : allowed) {
            // A list holding survival allows SURVIVAL but not CREATIVE; entries are trimmed and
            // compared case-insensitively.
            if (value != null && value.trim().equalsIgnoreCase(gameMode.name())) return true;
        }
        return false;
    }

    public boolean isDisabledWorld(World world) {
        if (world == null) return false;
        for (String name : plugin.getConfig().getStringList("safety.disabled-worlds")) {
            if (name != null && name.trim().equalsIgnoreCase(world.getName())) return true;
        }
        return false;
    }

    public String group(Location location) {
        return location == null ? DEFAULT_GROUP : group(location.getWorld());
    }

    public String group(World world) {
        if (world == null) return DEFAULT_GROUP;
        ConfigurationSection groups = plugin.getConfig()
                .getConfigurationSection("safety.world-groups");
        if (groups == null) return DEFAULT_GROUP;
        // Groups are scanned in key order and the first list naming the world wins, so a world
        // listed twice lands in the earlier group.
        for (String group : groups.getKeys(false)) {
            for (String name : groups.getStringList(group)) {
                if (name != null && name.trim().equalsIgnoreCase(world.getName())) {
                    // The key is normalized before returning, so a group named My Group! comes
                    // back as my_group_.
                    return normalizeGroup(group);
                }
            }
        }
        return DEFAULT_GROUP;
    }

    public static String normalizeGroup(String raw) {
        if (raw == null) return DEFAULT_GROUP;
        // Every character outside a-z, 0-9, _ and - becomes _; blank input normalizes to default.
        String clean = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        return clean.isEmpty() ? DEFAULT_GROUP : clean;
    }

    public static boolean isDefaultGroup(String raw) {
        // Compares after normalizing, so DEFAULT and " default " both count.
        return DEFAULT_GROUP.equals(normalizeGroup(raw));
    }

    private static String gameModeName(GameMode gameMode) {
        return gameMode == null ? "?" : gameMode.name().toLowerCase(Locale.ROOT);
    }
}
