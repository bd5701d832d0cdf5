/*
 * Lets an admin inspect, hand over or discard the items queued for a player in the
 * pending-deliveries store. execute checks the permission and turns the player argument into a
 * UUID. It then dispatches on an optional action word, which defaults to listing. complete offers
 * tab suggestions for the same argument positions. All queued state lives in
 * plugin.pendingDeliveries(). give passes the actual handing over to
 * plugin.itemDelivery().claimGroup and afterwards rereads the store to report what is left.
 */
package com.jaldevik.upgrader;

import com.jaldevik.upgrader.data.ItemRegistry;
import com.jaldevik.upgrader.rules.WorldPolicy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Diagnóstico y recuperación administrativa de entregas pendientes. */
final class PendingAdminCommand {
    /**
     * Caps how many item lines list sends; items past the cap are only counted and reported in one
     * summary message.
     */
    private static final int MAX_LINES = 15;

    private PendingAdminCommand() {
    }

    static void execute(UpgraderPlugin plugin, CommandSender sender, String[] args) {
        if (!sender.hasPermission(Permissions.ADMIN_PENDING)) {
            plugin.messages().send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            plugin.messages().send(sender, "pending-usage");
            return;
        }

        UUID playerId = resolve(plugin, args[1]);
        if (playerId == null) {
            plugin.messages().send(sender, "player-not-found", Map.of("player", args[1]));
            return;
        }
        String playerName = displayName(plugin, playerId, args[1]);
        // args[1] is the player and args[2] the optional action, lowercased with Locale.ROOT so
        // matching does not depend on the server locale; English and Spanish aliases reach the
        // same handler.
        String action = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "list";
        switch (action) {
            case "list", "lista", "ver" -> list(plugin, sender, playerId, playerName);
            case "give", "dar", "entregar" -> give(plugin, sender, playerId, playerName,
                    args.length >= 4 ? args[3] : null);
            // clear only deletes when args[3] is a confirm word; without it the admin just gets a
            // prompt showing the amount.
            case "clear", "borrar" -> clear(plugin, sender, playerId, playerName,
                    args.length >= 4 && isConfirm(args[3]));
            default -> plugin.messages().send(sender, "pending-usage");
        }
    }

    /**
     * Suggestions depend on how many arguments are typed. Only the English action words are
     * offered, although the Spanish aliases are also accepted by execute.
     */
    static List<String> complete(UpgraderPlugin plugin, String[] args) {
        if (args.length == 2) {
            // LinkedHashSet drops names that are both online and cached, keeping online players
            // first.
            Set<String> names = new LinkedHashSet<>();
            for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
            names.addAll(plugin.pendingDeliveries().knownNames());
            return filter(new ArrayList<>(names), args[1]);
        }
        if (args.length == 3) return filter(List.of("list", "give", "clear"), args[2]);
        if (args.length == 4 && "clear".equalsIgnoreCase(args[2])) {
            return filter(List.of("confirm"), args[3]);
        }
        if (args.length == 4 && "give".equalsIgnoreCase(args[2])) {
            List<String> values = new ArrayList<>(List.of("all"));
            UUID target = resolve(plugin, args[1]);
            if (target != null) {
                // Adds only the groups in which this player currently has queued items.
                values.addAll(plugin.pendingDeliveries().amountsByGroup(target).keySet());
            }
            return filter(values, args[3]);
        }
        return List.of();
    }

    private static void list(UpgraderPlugin plugin, CommandSender sender, UUID playerId, String playerName) {
        Map<String, List<ItemStack>> groups = plugin.pendingDeliveries().peekByGroup(playerId);
        if (groups.isEmpty()) {
            plugin.messages().send(sender, "pending-list-empty", Map.of("player", playerName));
            return;
        }

        plugin.messages().send(sender, "pending-list-header",
                Map.of("player", playerName,
                        "amount", Integer.toString(plugin.pendingDeliveries().totalAmount(playerId))));
        String language = plugin.getConfig().getString("language", "es");
        int shown = 0;
        int hidden = 0;
        for (Map.Entry<String, List<ItemStack>> group : groups.entrySet()) {
            for (ItemStack item : group.getValue()) {
                // Past the cap, items are counted instead of sent; 20 queued items give 15 lines
                // plus one "more" message with count 5.
                if (shown >= MAX_LINES) {
                    hidden++;
                    continue;
                }
                plugin.messages().send(sender, "pending-list-line",
                        Map.of("amount", Integer.toString(item.getAmount()),
                                "item", itemName(item, language),
                                "group", group.getKey()));
                shown++;
            }
        }
        if (hidden > 0) {
            plugin.messages().send(sender, "pending-list-more",
                    Map.of("count", Integer.toString(hidden)));
        }
    }

    private static void give(UpgraderPlugin plugin, CommandSender sender, UUID playerId,
                             String playerName, String requestedGroup) {
        // The target must be online and alive because claimGroup works on a live Player.
        Player target = Bukkit.getPlayer(playerId);
        if (target == null || !target.isOnline()) {
            plugin.messages().send(sender, "pending-give-offline", Map.of("player", playerName));
            return;
        }
        if (target.isDead()) {
            plugin.messages().send(sender, "pending-give-dead", Map.of("player", playerName));
            return;
        }
        if (plugin.pendingDeliveries().totalAmount(playerId) <= 0) {
            plugin.messages().send(sender, "pending-list-empty", Map.of("player", playerName));
            return;
        }

        List<String> groups = new ArrayList<>();
        if (requestedGroup == null) {
            // With no group given, the group is taken from the world the target is standing in
            // through worldPolicy.
            groups.add(plugin.worldPolicy().group(target.getWorld()));
        } else if ("all".equalsIgnoreCase(requestedGroup) || "todos".equalsIgnoreCase(requestedGroup)) {
            groups.addAll(plugin.pendingDeliveries().amountsByGroup(playerId).keySet());
        } else {
            // The typed group is passed through WorldPolicy.normalizeGroup before the lookup.
            groups.add(WorldPolicy.normalizeGroup(requestedGroup));
        }

        int delivered = 0;
        // delivered is the sum of what claimGroup returns for each group.
        for (String group : groups) delivered += plugin.itemDelivery().claimGroup(target, group, false);
        // Read after claiming, so remaining counts whatever stayed queued, in these groups or
        // others.
        int remaining = plugin.pendingDeliveries().totalAmount(playerId);
        plugin.messages().send(sender, "pending-given", Map.of(
                "player", playerName,
                "delivered", Integer.toString(delivered),
                "remaining", Integer.toString(remaining),
                "groups", String.join(", ", groups)));
    }

    private static void clear(UpgraderPlugin plugin, CommandSender sender, UUID playerId,
                              String playerName, boolean confirmed) {
        // The total is checked first so that an empty queue reports empty instead of asking for
        // confirmation.
        int amount = plugin.pendingDeliveries().totalAmount(playerId);
        if (amount <= 0) {
            plugin.messages().send(sender, "pending-list-empty", Map.of("player", playerName));
            return;
        }
        if (!confirmed) {
            plugin.messages().send(sender, "pending-clear-confirm", Map.of(
                    "player", playerName,
                    "amount", Integer.toString(amount)));
            return;
        }
        // The count returned by the store is logged as a warning together with the sender's name
        // and the player's UUID.
        int cleared = plugin.pendingDeliveries().clear(playerId);
        plugin.getLogger().warning(sender.getName() + " ha borrado " + cleared
                + " objeto(s) pendientes de " + playerName + " (" + playerId + ").");
        plugin.messages().send(sender, "pending-cleared",
                Map.of("player", playerName, "amount", Integer.toString(cleared)));
        // A non-null problem() after clearing is shown to the admin with the file name it returns.
        if (plugin.pendingDeliveries().problem() != null) {
            plugin.messages().send(sender, "data-problem-admin",
                    Map.of("file", plugin.pendingDeliveries().problem()));
        }
    }

    /**
     * Tries in order the exact online name, the store's name cache, a case-insensitive scan of
     * offline players that skips null names, and finally parsing the input as a UUID. Returns null
     * when all of these fail.
     */
    private static UUID resolve(UpgraderPlugin plugin, String input) {
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) return online.getUniqueId();
        UUID cached = plugin.pendingDeliveries().findByName(input);
        if (cached != null) return cached;
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (player.getName() != null && player.getName().equalsIgnoreCase(input)) {
                return player.getUniqueId();
            }
        }
        try {
            return UUID.fromString(input);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Prefers the live name, then a non-blank cached name, and falls back to the text the admin
     * typed.
     */
    private static String displayName(UpgraderPlugin plugin, UUID playerId, String input) {
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) return online.getName();
        String cached = plugin.pendingDeliveries().knownName(playerId);
        return cached == null || cached.isBlank() ? input : cached;
    }

    /**
     * Uses the item's custom display name with colour codes stripped when it is non-blank;
     * otherwise it uses the registry name in the configured language.
     */
    private static String itemName(ItemStack item, String language) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            String custom = ChatColor.stripColor(meta.getDisplayName());
            if (custom != null && !custom.isBlank()) return custom;
        }
        return ItemRegistry.displayName(item.getType(), language);
    }

    private static boolean isConfirm(String value) {
        return "confirm".equalsIgnoreCase(value) || "confirmar".equalsIgnoreCase(value);
    }

    /**
     * Case-insensitive prefix match that keeps the original casing and order; an empty input
     * matches every value.
     */
    private static List<String> filter(List<String> values, String input) {
        String prefix = input.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(prefix)) matches.add(value);
        }
        return matches;
    }
}
