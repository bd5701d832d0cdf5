/*
 * Books console-command rewards for the top ranks of each closed season and runs them once the
 * player is online. start() loads season-rewards.yml, listens for joins and runs tick() once a
 * minute; tick() first books a newly closed season under pending.<uuid>.<season>, then delivers
 * every online player's book. Delivery removes the entries and saves before dispatching commands.
 * Whenever a save fails, data is swapped back to a snapshot copy so memory never holds state that
 * the file lacks.
 */
package com.jaldevik.upgrader.stats;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.data.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Pays out the seasonal leaderboard when a season closes.
 * <p>
 * Rewards are booked per player in season-rewards.yml when the season rolls
 * over, and delivered once that player is online.
 */
public final class SeasonRewards implements Listener {
    /**
     * 20 * 60 = 1200 ticks, one minute at the server's 20 ticks per second.
     */
    private static final long CHECK_TICKS = 20L * 60L;
    /**
     * 60 ticks, about three seconds after the join.
     */
    private static final long JOIN_DELAY_TICKS = 60L;
    /**
     * Upper bound for rank rules, and so for the number of entries requested from seasonTop.
     */
    private static final int MAX_RANK = 100;

    /**
     * Matches a key like "3" or " 4 - 10 ", one to three digits per number.
     */
    private static final Pattern SINGLE = Pattern.compile("\\s*(\\d{1,3})\\s*");
    private static final Pattern RANGE = Pattern.compile("\\s*(\\d{1,3})\\s*-\\s*(\\d{1,3})\\s*");
    /** Characters stripped from player names before they go into a command line. */
    private static final Pattern SAFE_NAME = Pattern.compile("[^A-Za-z0-9_.*-]");

    private final UpgraderPlugin plugin;
    private File file;
    /**
     * Only assigned by reload(); until then the season check, delivery and join handler all return
     * early.
     */
    private YamlConfiguration data;
    /** Whether season-rewards.yml was readable at the last reload. */
    private boolean writable;

    public SeasonRewards(UpgraderPlugin plugin) { this.plugin = plugin; }

    /**
     * Loads before registering the listener so onJoin sees the book; the first tick runs after 200
     * ticks.
     */
    public void start() {
        reload();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Periodic so a season ends with rewards ready, not with the next join.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L * 10L, CHECK_TICKS);
    }

    /**
     * A non-writable file leaves checkSeasonClosed and run doing nothing until the next reload.
     * ranks(true) is called here only to log invalid rank keys once per load.
     */
    public void reload() {
        file = new File(plugin.getDataFolder(), "season-rewards.yml");
        SafeYaml.LoadResult load = SafeYaml.loadChecked(file, plugin.getLogger());
        data = load.config();
        writable = load.writable();
        if (!writable) plugin.getLogger().warning("season-rewards.yml no se pudo leer: los premios de temporada quedan en pausa hasta /up reload.");
        ranks(true);
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("season-rewards.enabled", false);
    }

    /** Highest rewarded position, or 0 when season rewards are disabled. */
    public int rewardedPositions() {
        // With rank keys "1" and "4-10" this returns 10.
        if (!enabled()) return 0;
        int highest = 0;
        for (RankRule rule : ranks(false)) highest = Math.max(highest, rule.to());
        return highest;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Only checks that the player has a book; run() checks writability and the section again
        // at delivery time.
        if (data == null || !data.isConfigurationSection("pending." + id)) return;
        // Deliver a little after the join instead of during the event.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Resolved again by id because the player may have left during the delay.
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.isOnline()) deliver(player);
        }, JOIN_DELAY_TICKS);
    }

    private void tick() {
        try {
            checkSeasonClosed();
            // Keys, not Player objects: a reward can wait across many restarts.
            ConfigurationSection pending = data == null ? null : data.getConfigurationSection("pending");
            if (pending != null) {
                // The keys are copied because run() removes sections from this tree while the loop
                // is going.
                for (String key : new ArrayList<>(pending.getKeys(false))) {
                    Player player = playerByKey(key);
                    if (player != null) deliver(player);
                }
            }
        } catch (RuntimeException ex) {
            // A failing reward must never break the timer the next season depends on.
            plugin.getLogger().warning("Error en los premios de temporada: " + ex);
        }
    }

    private void checkSeasonClosed() {
        if (data == null || !writable) return;
        StatsStore stats = plugin.statsStore();
        if (stats == null) return;
        // Wait while stats.yml is locked.
        if (SafeYaml.isLocked(new File(plugin.getDataFolder(), "stats.yml"))) return;

        String closed = stats.previousSeasonKey();
        String last = data.getString("last-rewarded-season", "");
        // A season counts as new only if its key sorts after the stored one as a string; equal or
        // earlier keys stop here.
        if (!last.isEmpty() && last.compareTo(closed) >= 0) return;

        if (!enabled()) {
            // Disabling the rewards must also retire the seasons it never paid,
            // or ENABLING them later would back-pay every old season at once.
            if (!last.isEmpty()) {
                // An empty marker stays empty, so the first-season rule below still applies once
                // rewards are enabled.
                data.set("last-rewarded-season", closed);
                save();
            }
            return;
        }

        // The first season seen by the plugin is a reference point, not a prize:
        // paying it would hand out a trophy for whatever happened before it was
        // installed. Rewards start with the next season actually played.
        if (last.isEmpty()) {
            data.set("last-rewarded-season", closed);
            save();
            return;
        }

        List<RankRule> rules = ranks(false);
        int depth = 0;
        // The deepest rewarded rank decides how many entries seasonTop is asked for.
        for (RankRule rule : rules) depth = Math.max(depth, rule.to());

        // Defaults to 1 win, floored at 0.
        long minWins = Math.max(0, plugin.getConfig().getLong("season-rewards.min-wins", 1));
        // Snapshot first so a failed save can restore the previous state.
        YamlConfiguration snapshot = copy();
        if (snapshot == null) return;

        int eligible = 0;
        for (StatsStore.RankingEntry entry : stats.seasonTop(closed, depth)) {
            // Skipped players keep their slot: ranks come from the stats entry, so nobody below
            // them moves up.
            if (entry.wins() < minWins || entry.playerId() == null) continue;

            List<String> commands = new ArrayList<>();
            for (RankRule rule : rules) {
                // A rank covered by several rules gets every matching rule's commands, in rule
                // order.
                if (entry.rank() < rule.from() || entry.rank() > rule.to()) continue;
                for (String command : rule.commands()) {
                    commands.add(fill(command, entry, closed));
                }
            }
            if (commands.isEmpty()) continue;

            // Keyed by season, so several unclaimed seasons for one player can coexist.
            String path = "pending." + entry.playerId() + "." + closed;
            data.set(path + ".rank", entry.rank());
            data.set(path + ".commands", commands);
            eligible++;
        }

        // Mark the season handled only after every reward is in memory: a save
        // failure must not leave a season marked paid with rewards unwritten.
        data.set("last-rewarded-season", closed);
        if (!save()) {
            data = snapshot; // resync so a later join cannot deliver rewards that were never durable
            return;
        }

        plugin.getLogger().info("Premios de la temporada " + closed + " preparados para "
                + eligible + " jugador(es).");

        // With queue-offline disabled, the rewards of offline players run right
        // away instead of waiting for their next join.
        if (!plugin.getConfig().getBoolean("season-rewards.queue-offline", true)) {
            // Offline players are run with no one to notify; online ones are left for the next
            // tick or join.
            runOfflineNow();
        }
    }

    private void runOfflineNow() {
        ConfigurationSection pending = data.getConfigurationSection("pending");
        if (pending == null) return;
        for (String key : new ArrayList<>(pending.getKeys(false))) {
            // Any key that does not resolve to an online player is run here, including keys that
            // are not valid UUIDs.
            if (playerByKey(key) == null) run(key, null);
        }
    }

    private void deliver(Player player) {
        run(player.getUniqueId().toString(), player);
    }

    /**
     * Runs the booked rewards of one player key, after removing them from the
     * file. Announces them when the player is online.
     */
    private void run(String key, Player online) {
        // An unreadable file delivers nothing, so entries are never removed from a book that
        // cannot be saved.
        if (data == null || !writable) return;
        ConfigurationSection section = data.getConfigurationSection("pending." + key);
        if (section == null) return;

        // Remove before running: a crash mid-delivery can lose a prize but can
        // never pay one twice.
        YamlConfiguration snapshot = copy();
        if (snapshot == null) return;
        List<Reward> rewards = new ArrayList<>();
        // Collected before the section is deleted below, since it is gone afterwards.
        for (String season : section.getKeys(false)) {
            rewards.add(new Reward(season, section.getInt(season + ".rank"),
                    section.getStringList(season + ".commands")));
        }
        data.set("pending." + key, null);
        if (!save()) { data = snapshot; return; } // keep the live book in sync with the file

        for (Reward reward : rewards) {
            for (String command : reward.commands()) {
                try {
                    // A failing command is logged and the rest still run; the entry is already
                    // removed, so it is not retried.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                } catch (RuntimeException ex) {
                    plugin.getLogger().warning("Comando de premio de temporada fallido ("
                            + command + "): " + ex);
                }
            }
            // One message per season, sent only if the player is still online after the commands.
            if (online != null && online.isOnline()) {
                plugin.messages().send(online, "season.reward-received",
                        Map.of("season", reward.season(), "rank", Integer.toString(reward.rank())));
            }
        }
    }

    private String fill(String command, StatsStore.RankingEntry entry, String season) {
        // Names go into console commands, so anything outside the allowed
        // characters is dropped.
        String name = entry.name() == null ? "" : SAFE_NAME.matcher(entry.name()).replaceAll("");
        // Example: "Bob!" becomes "Bob"; a name stripped to nothing falls back to the player's
        // UUID.
        if (name.isEmpty()) name = entry.playerId().toString();

        // A leading slash is dropped, since console dispatch takes the command without it.
        String line = command.startsWith("/") ? command.substring(1) : command;
        return line
                .replace("{player}", name)
                .replace("{uuid}", entry.playerId().toString())
                .replace("{rank}", Integer.toString(entry.rank()))
                .replace("{season}", season)
                .replace("{wins}", Long.toString(entry.wins()))
                .replace("{score}", entry.scoreText());
    }

    /** Parsed from config each call so {@code /up reload} applies new ranks. */
    private List<RankRule> ranks(boolean warnInvalid) {
        // Keys such as "0", "101" or "10-4" fail the checks below and are skipped; a rule whose
        // commands are all blank is dropped without a warning.
        List<RankRule> out = new ArrayList<>();
        ConfigurationSection ranks = plugin.getConfig().getConfigurationSection("season-rewards.ranks");
        if (ranks == null) return out;

        for (String key : ranks.getKeys(false)) {
            int from;
            int to;
            Matcher single = SINGLE.matcher(key);
            Matcher range = RANGE.matcher(key);
            if (single.matches()) {
                from = Integer.parseInt(single.group(1));
                to = from;
            } else if (range.matches()) {
                from = Integer.parseInt(range.group(1));
                to = Integer.parseInt(range.group(2));
            } else {
                if (warnInvalid) plugin.getLogger().warning(
                        "season-rewards.ranks: '" + key + "' no es un puesto (1) ni un rango (4-10); se ignora.");
                continue;
            }
            if (from < 1 || to < from || to > MAX_RANK) {
                if (warnInvalid) plugin.getLogger().warning(
                        "season-rewards.ranks: '" + key + "' esta fuera de 1-" + MAX_RANK + "; se ignora.");
                continue;
            }

            List<String> commands = new ArrayList<>();
            for (String command : ranks.getStringList(key)) {
                if (command != null && !command.isBlank()) commands.add(command.trim());
            }
            if (!commands.isEmpty()) out.add(new RankRule(from, to, commands));
        }
        return out;
    }

    /**
     * A key that is not a UUID yields null instead of throwing.
     */
    private Player playerByKey(String key) {
        try {
            UUID id = UUID.fromString(key);
            Player player = Bukkit.getPlayer(id);
            return player != null && player.isOnline() ? player : null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * A deep copy made by a serialize-and-parse round trip, so later set() calls on data leave it
     * unchanged; null makes the caller stop before editing anything.
     */
    private YamlConfiguration copy() {
        YamlConfiguration dup = SafeYaml.newConfig();
        try {
            dup.loadFromString(data.saveToString());
            return dup;
        } catch (InvalidConfigurationException ex) {
            plugin.getLogger().warning("No se pudo copiar season-rewards.yml en memoria: " + ex.getMessage());
            return null;
        }
    }

    /**
     * True only when SafeYaml.write returned without an IOException; callers roll data back to
     * their snapshot on false.
     */
    private boolean save() {
        try {
            SafeYaml.write(file, data.saveToString());
            return true;
        } catch (IOException ex) {
            plugin.getLogger().warning("No se pudo guardar season-rewards.yml (" + ex.getMessage() + "); se reintentara.");
            return false;
        }
    }

    /**
     * from and to are inclusive ranks.
     */
    private record RankRule(int from, int to, List<String> commands) {}
    private record Reward(String season, int rank, List<String> commands) {}
}
