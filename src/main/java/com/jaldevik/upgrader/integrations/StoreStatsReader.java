/*
 * Answers each StatsReader query by calling the plugin's stats store or player-settings store at
 * the moment of the call, and keeps no state besides the plugin. It adapts store results to the
 * interface's types. A missing best win becomes an empty OptionalDouble, ranking entries become
 * TopEntry records, and a failing settings lookup becomes zero charges.
 */
package com.jaldevik.upgrader.integrations;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.stats.StatsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.UUID;

final class StoreStatsReader implements StatsReader {

    private final UpgraderPlugin plugin;

    StoreStatsReader(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public long wins(UUID playerId) {
        // The store is fetched from the plugin on every call, never cached, so each query uses
        // whatever store the plugin returns at that moment.
        return plugin.statsStore().playerTotalWins(playerId);
    }

    @Override
    public long losses(UUID playerId) {
        return plugin.statsStore().playerLosses(playerId);
    }

    @Override
    public long attempts(UUID playerId) {
        return plugin.statsStore().playerAttempts(playerId);
    }

    @Override
    public OptionalDouble bestWinProbability(UUID playerId) {
        StatsStore.BestWin best = plugin.statsStore().playerBestWin(playerId);
        // A null best win means none was recorded.
        return best == null ? OptionalDouble.empty() : OptionalDouble.of(best.probability());
    }

    @Override
    public long seasonWins(UUID playerId) {
        return plugin.statsStore().seasonWins(playerId);
    }

    @Override
    public int seasonRank(UUID playerId) {
        return plugin.statsStore().seasonRank(playerId);
    }

    @Override
    public int luckCharges(UUID playerId) {
        try {
            return plugin.playerSettingsStore().luckBoosts(playerId);
        } catch (RuntimeException exception) {
            // A failing settings store counts as no charges.
            return 0;
        }
    }

    @Override
    public double seasonScore(UUID playerId) {
        // Overrides the interface default of 0 with the store's value; seasonEndsInMillis does the
        // same.
        return plugin.statsStore().seasonScore(playerId);
    }

    @Override
    public long seasonEndsInMillis() {
        return plugin.statsStore().seasonEndsInMillis();
    }

    @Override
    public List<TopEntry> seasonTop(int limit) {
        List<TopEntry> top = new ArrayList<>();
        for (StatsStore.RankingEntry entry : plugin.statsStore().topSeason(limit)) {
            // A null player id becomes an empty string; order and count follow what topSeason
            // returns for the given limit.
            top.add(new TopEntry(entry.playerId() == null ? "" : entry.playerId().toString(),
                    entry.name(), entry.wins(), entry.score()));
        }
        return top;
    }
}
