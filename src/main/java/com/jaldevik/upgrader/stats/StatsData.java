/*
 * Holds upgrade statistics in memory and converts them to and from a YAML configuration tree.
 * fromYaml reads global totals, counters for each item pair, player records with win history, and
 * player entries for each season. It sets the first slot of the migrated array when it meets a
 * legacy layout or fills in a missing best win. toTree writes everything back as nested
 * LinkedHashMaps stamped with the current format version. At every level, keys that are not
 * recognised are kept in extra maps as plain maps and lists and are written back after the known
 * fields, so unknown data survives a load and save.
 */
package com.jaldevik.upgrader.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

final class StatsData {
    /**
     * Written as format-version on every save; when a file's version is lower, or missing and read
     * as 1, and the file has players, loading sets the migrated flag.
     */
    static final int FORMAT_VERSION = 2;
    long totalAttempts;
    long totalSuccesses;
    double totalExpected;
    /**
     * Unknown keys under totals; null when the section had none or was missing.
     */
    Map<String, Object> totalsExtra;
    /**
     * Insertion order matters: fromYaml fills it with the oldest lastUpdated first, and toTree
     * writes pairs in this order.
     */
    final LinkedHashMap<String, PairStat> pairs = new LinkedHashMap<>();
    /**
     * HashMap, so players are written in no particular order.
     */
    final Map<UUID, PlayerStat> players = new HashMap<>();
    /**
     * Sorted by season key as a string, so seasons load and save in natural string order, e.g.
     * "10" before "9".
     */
    final TreeMap<String, Season> seasons = new TreeMap<>();
    /**
     * Root entries whose keys are outside ROOT_KEYS, kept as plain values and appended on save.
     */
    final Map<String, Object> extraRoot = new LinkedHashMap<>();
    /**
     * Player entries whose key is not a UUID or whose value is not a section, kept verbatim
     * instead of being dropped.
     */
    final Map<String, Object> extraPlayers = new LinkedHashMap<>();
    final Map<String, Object> extraSeasons = new LinkedHashMap<>();

    /**
     * Gives the copy new maps filled with copied PairStat, PlayerStat and Season objects, so
     * counter changes on the copy do not reach the original; totalsExtra and the values inside the
     * extra maps stay shared with the original.
     */
    StatsData deepCopy() {
        StatsData copy = new StatsData();
        copy.totalAttempts = totalAttempts;
        copy.totalSuccesses = totalSuccesses;
        copy.totalExpected = totalExpected;
        copy.totalsExtra = totalsExtra;
        for (var entry : pairs.entrySet()) copy.pairs.put(entry.getKey(), entry.getValue().copy());
        for (var entry : players.entrySet()) copy.players.put(entry.getKey(), entry.getValue().copy());
        for (var entry : seasons.entrySet()) copy.seasons.put(entry.getKey(), entry.getValue().copy());
        copy.extraRoot.putAll(extraRoot);
        copy.extraPlayers.putAll(extraPlayers);
        copy.extraSeasons.putAll(extraSeasons);
        return copy;
    }

    static final class PairStat {
        String input;
        int inputAmount;
        Map<String, Object> inputEnchantments;
        String output;
        int outputAmount;
        Map<String, Object> outputEnchantments;
        long attempts;
        long successes;
        double expected;
        double lastProbability;
        String lastPlayer;
        String lastSource;
        long lastUpdated;
        Map<String, Object> extra;

        /**
         * Field-by-field copy; the enchantment maps and extra are the same instances as in the
         * original.
         */
        PairStat copy() {
            PairStat copy = new PairStat();
            copy.input = this.input;
            copy.inputAmount = this.inputAmount;
            copy.inputEnchantments = this.inputEnchantments;
            copy.output = this.output;
            copy.outputAmount = this.outputAmount;
            copy.outputEnchantments = this.outputEnchantments;
            copy.attempts = this.attempts;
            copy.successes = this.successes;
            copy.expected = this.expected;
            copy.lastProbability = this.lastProbability;
            copy.lastPlayer = this.lastPlayer;
            copy.lastSource = this.lastSource;
            copy.lastUpdated = this.lastUpdated;
            copy.extra = this.extra;
            return copy;
        }

        /**
         * Success ratio, or 0 when there are no attempts, which avoids dividing by zero; e.g. 3
         * successes in 4 attempts gives 0.75. toTree writes it as actual-rate, and fromYaml
         * ignores that key because PAIR_KEYS lists it as known.
         */
        double actualRate() {
            return this.attempts <= 0 ? 0.0D : (double) this.successes / (double) this.attempts;
        }
    }

    static final class PlayerStat {
        String name;
        long attempts;
        /**
         * Win counts keyed by risk name; a legacy scalar wins value is loaded under the key total.
         */
        final LinkedHashMap<String, Long> wins = new LinkedHashMap<>();
        long losses;
        long consecutiveLosses;
        String lastRisk;
        long lastUpdated;
        double bestWinProbability;
        String bestWinOutput;
        String bestWinInput;
        /**
         * Kept in ascending millis order, with key order as a tiebreak, after loading.
         */
        final ArrayList<HistoryEntry> history = new ArrayList<>();
        Map<String, Object> extra;

        /**
         * Returns 0 for a risk with no recorded wins instead of unboxing a null.
         */
        long wins(String risk) {
            Long value = wins.get(risk);
            return value == null ? 0L : value;
        }

        /**
         * Latest of lastUpdated and the millis of the last history entry; this finds the newest
         * entry only while history keeps the ascending order readPlayer leaves it in. An entry
         * whose key was not numeric has millis 0 and cannot raise the result.
         */
        long lastActivity() {
            long activity = lastUpdated;
            if (!history.isEmpty()) activity = Math.max(activity, history.get(history.size() - 1).millis());
            return activity;
        }

        /**
         * wins and history get new containers, but the HistoryEntry extras and extra stay shared.
         */
        PlayerStat copy() {
            PlayerStat copy = new PlayerStat();
            copy.name = name;
            copy.attempts = attempts;
            copy.wins.putAll(wins);
            copy.losses = losses;
            copy.consecutiveLosses = consecutiveLosses;
            copy.lastRisk = lastRisk;
            copy.lastUpdated = lastUpdated;
            copy.bestWinProbability = bestWinProbability;
            copy.bestWinOutput = bestWinOutput;
            copy.bestWinInput = bestWinInput;
            copy.history.addAll(history);
            copy.extra = extra;
            return copy;
        }
    }

    /**
     * key is the history section name, kept so the entry is written back under the same name;
     * millis is that key parsed as a number, or 0 when it is not one. probability holds a
     * percentage as text.
     */
    record HistoryEntry(String key, long millis, boolean success, String input, String inputSummary, String output,
                        String outputSummary, String probability, String time, Map<String, Object> extra) {
    }

    /**
     * One season's entries for each player; extraPlayers holds entries whose key was not a UUID or
     * whose value was not a section, and stays null until such an entry is found.
     */
    static final class Season {
        final Map<UUID, SeasonEntry> players = new HashMap<>();
        Map<String, Object> extra;
        Map<String, Object> extraPlayers;

        /**
         * New players map with copied entries; extra and extraPlayers are shared with the
         * original.
         */
        Season copy() {
            Season copy = new Season();
            for (var entry : players.entrySet()) copy.players.put(entry.getKey(), entry.getValue().copy());
            copy.extra = extra;
            copy.extraPlayers = extraPlayers;
            return copy;
        }
    }

    static final class SeasonEntry {
        String name;
        long attempts;
        long wins;
        long losses;
        double bestWinProbability;
        String bestWinOutput;
        String bestWinInput;
        double score;
        long lastUpdated;
        Map<String, Object> extra;

        /**
         * A best win counts only when its probability is positive and its output is not blank; the
         * backfill in fromYaml skips season entries that fail this.
         */
        boolean hasBest() {
            return bestWinProbability > 0.0D && bestWinOutput != null && !bestWinOutput.isBlank();
        }

        SeasonEntry copy() {
            SeasonEntry copy = new SeasonEntry();
            copy.name = name;
            copy.attempts = attempts;
            copy.wins = wins;
            copy.losses = losses;
            copy.bestWinProbability = bestWinProbability;
            copy.bestWinOutput = bestWinOutput;
            copy.bestWinInput = bestWinInput;
            copy.score = score;
            copy.lastUpdated = lastUpdated;
            copy.extra = extra;
            return copy;
        }
    }

    /**
     * Keys handled explicitly at each level; extras collects every other key so it can be written
     * back.
     */
    private static final Set<String> ROOT_KEYS = Set.of("format-version", "totals", "pairs", "players", "seasons");
    private static final Set<String> TOTAL_KEYS = Set.of("attempts", "successes", "expected-successes");
    private static final Set<String> PAIR_KEYS = Set.of("input", "input-amount", "input-enchantments", "output",
            "output-amount", "output-enchantments", "attempts", "successes", "expected-successes", "last-probability",
            "actual-rate", "last-player", "last-source", "last-updated");
    private static final Set<String> PLAYER_KEYS = Set.of("name", "attempts", "wins", "losses", "consecutive-losses",
            "last-risk", "last-updated", "best-win-probability", "best-win-output", "best-win-input", "history");
    private static final Set<String> HISTORY_KEYS = Set.of("success", "input", "input-summary", "output",
            "output-summary", "probability", "time");
    private static final Set<String> SEASON_KEYS = Set.of("players");
    private static final Set<String> SEASON_PLAYER_KEYS = Set.of("name", "attempts", "wins", "losses",
            "best-win-probability", "best-win-output", "best-win-input", "score", "last-updated");

    /**
     * Builds a StatsData from a root section and returns empty data for null. migrated must have
     * at least one slot; it is only ever set to true, never cleared, and reports a legacy wins
     * layout, an old format version, or a backfilled best win.
     */
    static StatsData fromYaml(ConfigurationSection root, boolean[] migrated) {
        StatsData data = new StatsData();
        if (root == null) return data;

        ConfigurationSection totals = root.getConfigurationSection("totals");
        if (totals != null) {
            data.totalAttempts = totals.getLong("attempts", 0);
            data.totalSuccesses = totals.getLong("successes", 0);
            data.totalExpected = totals.getDouble("expected-successes", 0.0D);
            // getLong and getDouble fall back to 0 for missing values, and unknown totals keys are
            // preserved.
            data.totalsExtra = extras(totals, TOTAL_KEYS);
        }

        ConfigurationSection pairs = root.getConfigurationSection("pairs");
        if (pairs != null) {
            List<Map.Entry<String, PairStat>> loaded = new ArrayList<>();
            for (String key : pairs.getKeys(false)) {
                ConfigurationSection section = pairs.getConfigurationSection(key);
                if (section == null) continue;
                PairStat pair = new PairStat();
                // A missing input or output becomes an empty string, and amounts default to 1.
                pair.input = section.getString("input", "");
                pair.inputAmount = section.getInt("input-amount", 1);
                // plainMap normalises enchantments, so a missing or non-map value becomes an empty
                // map.
                pair.inputEnchantments = plainMap(section.get("input-enchantments"));
                pair.output = section.getString("output", "");
                pair.outputAmount = section.getInt("output-amount", 1);
                pair.outputEnchantments = plainMap(section.get("output-enchantments"));
                pair.attempts = section.getLong("attempts", 0);
                pair.successes = section.getLong("successes", 0);
                pair.expected = section.getDouble("expected-successes", 0.0D);
                pair.lastProbability = section.getDouble("last-probability", 0.0D);
                // last-player and last-source stay null when absent, and toTree then omits them.
                pair.lastPlayer = section.getString("last-player");
                pair.lastSource = section.getString("last-source");
                pair.lastUpdated = section.getLong("last-updated", 0);
                pair.extra = extras(section, PAIR_KEYS);
                loaded.add(Map.entry(key, pair));
            }
            // List.sort is stable, so pairs with equal lastUpdated keep the file's key order; e.g.
            // times 300, 100, 200 end up in the LinkedHashMap as 100, 200, 300.
            loaded.sort(Comparator.comparingLong(entry -> entry.getValue().lastUpdated));
            for (var entry : loaded) data.pairs.put(entry.getKey(), entry.getValue());
        }

        ConfigurationSection players = root.getConfigurationSection("players");
        if (players != null) {
            for (String key : players.getKeys(false)) {
                // A key that is not a UUID, or a value that is not a section, is not treated as a
                // player; it goes to extraPlayers.
                UUID uuid = parseUuid(key);
                ConfigurationSection section = players.getConfigurationSection(key);
                if (uuid == null || section == null) {
                    data.extraPlayers.put(key, plain(players.get(key)));
                    continue;
                }
                data.players.put(uuid, readPlayer(section, migrated));
            }
        }

        ConfigurationSection seasons = root.getConfigurationSection("seasons");
        if (seasons != null) {
            for (String key : seasons.getKeys(false)) {
                ConfigurationSection seasonSection = seasons.getConfigurationSection(key);
                if (seasonSection == null) {
                    data.extraSeasons.put(key, plain(seasons.get(key)));
                    continue;
                }
                Season season = new Season();
                // extras excludes only players, so every other key at season level is preserved.
                season.extra = extras(seasonSection, SEASON_KEYS);
                ConfigurationSection seasonPlayers = seasonSection.getConfigurationSection("players");
                if (seasonPlayers != null) {
                    for (String playerKey : seasonPlayers.getKeys(false)) {
                        UUID uuid = parseUuid(playerKey);
                        ConfigurationSection section = seasonPlayers.getConfigurationSection(playerKey);
                        if (uuid == null || section == null) {
                            // Created lazily, so seasons without stray entries keep extraPlayers
                            // null.
                            if (season.extraPlayers == null) season.extraPlayers = new LinkedHashMap<>();
                            season.extraPlayers.put(playerKey, plain(seasonPlayers.get(playerKey)));
                            continue;
                        }
                        season.players.put(uuid, readSeasonEntry(section));
                    }
                }
                data.seasons.put(key, season);
            }
        }

        // Top-level keys that are not recognised are stored so toTree can append them after the
        // known sections.
        for (String key : root.getKeys(false)) {
            if (!ROOT_KEYS.contains(key)) data.extraRoot.put(key, plain(root.get(key)));
        }

        // Fills in a missing best win for each player from season entries and successful history,
        // keeping the lowest positive probability found; players that already have a stored best
        // are skipped.
        for (var entry : data.players.entrySet()) {
            PlayerStat player = entry.getValue();
            if (player.bestWinProbability > 0.0D) continue;
            for (Season season : data.seasons.values()) {
                SeasonEntry seasonEntry = season.players.get(entry.getKey());
                if (seasonEntry == null || !seasonEntry.hasBest()) continue;
                // The first candidate is taken unconditionally; later candidates replace it only
                // when lower, so the least likely recorded win is kept.
                if (player.bestWinProbability <= 0.0D || seasonEntry.bestWinProbability < player.bestWinProbability) {
                    player.bestWinProbability = seasonEntry.bestWinProbability;
                    player.bestWinOutput = seasonEntry.bestWinOutput;
                    player.bestWinInput = seasonEntry.bestWinInput;
                }
            }
            for (HistoryEntry history : player.history) {
                if (!history.success()) continue;
                // The history text is a percentage and is divided by 100; e.g. "2,5" parses as 2.5
                // and becomes 0.025. Unparseable or zero values give 0 and are skipped.
                double probability = parseDouble(history.probability()) / 100.0D;
                if (probability <= 0.0D) continue;
                if (player.bestWinProbability <= 0.0D || probability < player.bestWinProbability) {
                    player.bestWinProbability = probability;
                    player.bestWinOutput = history.outputSummary();
                    player.bestWinInput = history.inputSummary();
                }
            }
            // Any backfilled best win marks the data as migrated, since the stored player record
            // lacked one.
            if (player.bestWinProbability > 0.0D) migrated[0] = true;
        }

        // An older or missing format-version counts as a migration only when there is player data.
        if (root.getInt("format-version", 1) < FORMAT_VERSION && !data.players.isEmpty()) migrated[0] = true;
        return data;
    }

    /**
     * Reads one player; the migrated array is the same one passed to fromYaml.
     */
    private static PlayerStat readPlayer(ConfigurationSection section, boolean[] migrated) {
        PlayerStat player = new PlayerStat();
        player.name = section.getString("name");
        player.attempts = section.getLong("attempts", 0);

        ConfigurationSection wins = section.getConfigurationSection("wins");
        // Current layout: wins is a section mapping each risk to a count.
        if (wins != null) {
            for (String risk : wins.getKeys(false)) player.wins.put(risk, wins.getLong(risk, 0));
        } else if (section.isSet("wins")) {
            player.wins.put("total", section.getLong("wins", 0));
            migrated[0] = true;
        }
        player.losses = section.getLong("losses", 0);
        player.consecutiveLosses = section.getLong("consecutive-losses", 0);
        player.lastRisk = section.getString("last-risk");
        player.lastUpdated = section.getLong("last-updated", 0);
        player.bestWinProbability = section.getDouble("best-win-probability", 0.0D);
        player.bestWinOutput = section.getString("best-win-output");
        player.bestWinInput = section.getString("best-win-input");

        ConfigurationSection history = section.getConfigurationSection("history");
        if (history != null) {
            for (String key : history.getKeys(false)) {
                ConfigurationSection entry = history.getConfigurationSection(key);
                if (entry == null) continue;
                // input-summary has no default and stays null when absent, unlike the other text
                // fields; toTree then omits it.
                player.history.add(new HistoryEntry(
                        key, parseLong(key), entry.getBoolean("success", false),
                        entry.getString("input", ""), entry.getString("input-summary"),
                        entry.getString("output", ""), entry.getString("output-summary", ""),
                        entry.getString("probability", "0.000"), entry.getString("time", ""),
                        extras(entry, HISTORY_KEYS)));
            }
            // Ordered by parsed time, with the key string as tiebreak, so entries with non-numeric
            // keys (millis 0) come first in a stable order.
            player.history.sort((first, second) -> {
                int compare = Long.compare(first.millis(), second.millis());
                return compare != 0 ? compare : first.key().compareTo(second.key());
            });
        }
        // Unknown player keys are preserved for toTree.
        player.extra = extras(section, PLAYER_KEYS);
        return player;
    }

    /**
     * Reads one player's entry for a season, defaulting numbers to 0 and text to null, and keeps
     * unknown keys.
     */
    private static SeasonEntry readSeasonEntry(ConfigurationSection section) {
        SeasonEntry entry = new SeasonEntry();
        entry.name = section.getString("name");
        entry.attempts = section.getLong("attempts", 0);
        entry.wins = section.getLong("wins", 0);
        entry.losses = section.getLong("losses", 0);
        entry.bestWinProbability = section.getDouble("best-win-probability", 0.0D);
        entry.bestWinOutput = section.getString("best-win-output");
        entry.bestWinInput = section.getString("best-win-input");
        entry.score = section.getDouble("score", 0.0D);
        entry.lastUpdated = section.getLong("last-updated", 0);
        entry.extra = extras(section, SEASON_PLAYER_KEYS);
        return entry;
    }

    /**
     * Builds a tree of LinkedHashMaps in a fixed key order. Known fields are written first, and
     * extras are added with putIfAbsent, so an extra can never overwrite a known field.
     */
    Map<String, Object> toTree() {
        Map<String, Object> root = new LinkedHashMap<>();
        // Always the current version, so a file loaded in an older format is written in the
        // current one.
        root.put("format-version", FORMAT_VERSION);

        Map<String, Object> totals = new LinkedHashMap<>();
        totals.put("attempts", totalAttempts);
        totals.put("successes", totalSuccesses);
        totals.put("expected-successes", totalExpected);
        addExtras(totals, totalsExtra);
        root.put("totals", totals);

        Map<String, Object> pairsOut = new LinkedHashMap<>();
        for (var entry : pairs.entrySet()) {
            PairStat pair = entry.getValue();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("input", nn(pair.input));
            out.put("input-amount", pair.inputAmount);
            // Null enchantments become an empty map, matching what fromYaml produces.
            out.put("input-enchantments", pair.inputEnchantments == null ? new LinkedHashMap<>() : pair.inputEnchantments);
            out.put("output", nn(pair.output));
            out.put("output-amount", pair.outputAmount);
            out.put("output-enchantments", pair.outputEnchantments == null ? new LinkedHashMap<>() : pair.outputEnchantments);
            out.put("attempts", pair.attempts);
            out.put("successes", pair.successes);
            out.put("expected-successes", pair.expected);
            out.put("last-probability", pair.lastProbability);
            // Derived again on each save from attempts and successes.
            out.put("actual-rate", pair.actualRate());
            putIfNotNull(out, "last-player", pair.lastPlayer);
            putIfNotNull(out, "last-source", pair.lastSource);
            out.put("last-updated", pair.lastUpdated);
            addExtras(out, pair.extra);
            pairsOut.put(entry.getKey(), out);
        }
        root.put("pairs", pairsOut);

        Map<String, Object> playersOut = new LinkedHashMap<>();
        for (var entry : players.entrySet()) {
            PlayerStat player = entry.getValue();
            Map<String, Object> out = new LinkedHashMap<>();
            putIfNotNull(out, "name", player.name);
            out.put("attempts", player.attempts);
            // Copied so the written tree does not alias the live wins map.
            out.put("wins", new LinkedHashMap<>(player.wins));
            out.put("losses", player.losses);
            out.put("consecutive-losses", player.consecutiveLosses);
            putIfNotNull(out, "last-risk", player.lastRisk);
            out.put("last-updated", player.lastUpdated);
            // Best-win fields are written only when the probability is positive, since 0 means no
            // best win.
            if (player.bestWinProbability > 0.0D) {
                out.put("best-win-probability", player.bestWinProbability);
                putIfNotNull(out, "best-win-output", player.bestWinOutput);
                putIfNotNull(out, "best-win-input", player.bestWinInput);
            }
            if (!player.history.isEmpty()) {
                Map<String, Object> history = new LinkedHashMap<>();
                for (HistoryEntry entryValue : player.history) {
                    Map<String, Object> historyOut = new LinkedHashMap<>();
                    historyOut.put("success", entryValue.success());
                    historyOut.put("input", nn(entryValue.input()));
                    putIfNotNull(historyOut, "input-summary", entryValue.inputSummary());
                    historyOut.put("output", nn(entryValue.output()));
                    historyOut.put("output-summary", nn(entryValue.outputSummary()));
                    historyOut.put("probability", nn(entryValue.probability()));
                    historyOut.put("time", nn(entryValue.time()));
                    addExtras(historyOut, entryValue.extra());
                    // Written under the original key, so keys round-trip even when they were not
                    // numeric.
                    history.put(entryValue.key(), historyOut);
                }
                out.put("history", history);
            }
            addExtras(out, player.extra);
            // UUIDs are written in their lowercase string form.
            playersOut.put(entry.getKey().toString(), out);
        }
        // Stray entries are added after the real players and cannot replace one with the same key.
        for (var extra : extraPlayers.entrySet()) playersOut.putIfAbsent(extra.getKey(), extra.getValue());
        root.put("players", playersOut);

        Map<String, Object> seasonsOut = new LinkedHashMap<>();
        for (var entry : seasons.entrySet()) {
            Season season = entry.getValue();
            Map<String, Object> seasonPlayersOut = new LinkedHashMap<>();
            for (var playerEntry : season.players.entrySet()) {
                SeasonEntry player = playerEntry.getValue();
                Map<String, Object> out = new LinkedHashMap<>();
                putIfNotNull(out, "name", player.name);
                out.put("attempts", player.attempts);
                out.put("wins", player.wins);
                out.put("losses", player.losses);
                if (player.bestWinProbability > 0.0D) {
                    out.put("best-win-probability", player.bestWinProbability);
                    putIfNotNull(out, "best-win-output", player.bestWinOutput);
                    putIfNotNull(out, "best-win-input", player.bestWinInput);
                }
                out.put("score", player.score);
                out.put("last-updated", player.lastUpdated);
                addExtras(out, player.extra);
                seasonPlayersOut.put(playerEntry.getKey().toString(), out);
            }
            if (season.extraPlayers != null) {
                for (var extra : season.extraPlayers.entrySet()) seasonPlayersOut.putIfAbsent(extra.getKey(), extra.getValue());
            }
            Map<String, Object> seasonOut = new LinkedHashMap<>();
            seasonOut.put("players", seasonPlayersOut);
            addExtras(seasonOut, season.extra);
            seasonsOut.put(entry.getKey(), seasonOut);
        }
        // Unknown season entries follow the loaded seasons and never replace one.
        for (var extra : extraSeasons.entrySet()) seasonsOut.putIfAbsent(extra.getKey(), extra.getValue());
        root.put("seasons", seasonsOut);

        for (var entry : extraRoot.entrySet()) root.putIfAbsent(entry.getKey(), entry.getValue());
        return root;
    }

    /**
     * Collects the keys outside knownKeys in section order, converted with plain; returns null
     * rather than an empty map when there are none, and addExtras accepts that.
     */
    static Map<String, Object> extras(ConfigurationSection section, Set<String> knownKeys) {
        Map<String, Object> extra = null;
        for (String key : section.getKeys(false)) {
            if (knownKeys.contains(key)) continue;
            if (extra == null) extra = new LinkedHashMap<>();
            extra.put(key, plain(section.get(key)));
        }
        return extra;
    }

    /**
     * Recursively turns sections and maps into LinkedHashMaps with string keys, and collections
     * into lists, so preserved values hold no live configuration objects. Map keys pass through
     * String.valueOf, so keys 1 and "1" collide and the later one wins. Other values, including
     * null, are returned unchanged.
     */
    static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) map.put(key, plain(section.get(key)));
            return map;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (var entry : map.entrySet()) copy.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            return copy;
        }
        if (value instanceof Collection<?> collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : collection) list.add(plain(item));
            return list;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> plainMap(Object value) {
        // Anything that does not convert to a map, such as null or a list, yields a new empty map.
        return plain(value) instanceof Map<?, ?> map ? (Map<String, Object>) map : new LinkedHashMap<>();
    }

    /**
     * putIfAbsent keeps values already written, and a null extra does nothing.
     */
    private static void addExtras(Map<String, Object> out, Map<String, Object> extra) {
        if (extra == null) return;
        for (var entry : extra.entrySet()) out.putIfAbsent(entry.getKey(), entry.getValue());
    }

    /**
     * Omits the key rather than writing a null value.
     */
    private static void putIfNotNull(Map<String, Object> out, String key, Object value) {
        if (value != null) out.put(key, value);
    }

    /**
     * Maps null to an empty string for fields that are always written.
     */
    private static String nn(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns null instead of throwing for a malformed UUID; callers send such keys to the extra
     * maps.
     */
    static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Catching RuntimeException covers both non-numeric text and null, and both give 0;
     * surrounding spaces are trimmed, e.g. " 42 " gives 42.
     */
    static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /**
     * Accepts a comma as the decimal separator, e.g. "12,5" gives 12.5; null or unparseable text
     * gives 0.
     */
    static double parseDouble(String value) {
        try {
            return value == null ? 0.0D : Double.parseDouble(value.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return 0.0D;
        }
    }
}
