/*
 * Defines the read-only statistics queries that integrations make with a player UUID, plus a
 * season leaderboard returned as TopEntry records; forPlugin supplies the store-backed
 * implementation.
 */
package com.jaldevik.upgrader.integrations;

import com.jaldevik.upgrader.UpgraderPlugin;

import java.util.List;
import java.util.OptionalDouble;
import java.util.UUID;

/**
 * Read-only views over the plugin's statistics for the integrations, such as the
 * PlaceholderAPI expansion.
 */
public interface StatsReader {

    static StatsReader forPlugin(UpgraderPlugin plugin) {
        return new StoreStatsReader(plugin);
    }

    /** Lifetime wins. */
    long wins(UUID playerId);

    /**
     * Lifetime losses and attempts, looked up by player UUID.
     */
    long losses(UUID playerId);

    long attempts(UUID playerId);

    /** Probability of the player's best-ever win, empty when none was recorded. */
    OptionalDouble bestWinProbability(UUID playerId);

    /** Wins within the current season. */
    long seasonWins(UUID playerId);

    /** Current season rank. */
    int seasonRank(UUID playerId);

    /** Stored luck charges. */
    int luckCharges(UUID playerId);

    /** Top entries of the current season. */
    List<TopEntry> seasonTop(int limit);

    /** Season ranking score; 0 unless overridden. */
    default double seasonScore(UUID playerId) {
        return 0.0D;
    }

    /** Milliseconds until the current season ends; 0 unless overridden. */
    default long seasonEndsInMillis() {
        return 0L;
    }

    /**
     * uuid is a string and may be empty when the store has no player id; score is 0 when built
     * with the three-argument constructor.
     */
    record TopEntry(String uuid, String name, long wins, double score) {

        /** Entry without a score. */
        public TopEntry(String uuid, String name, long wins) {
            this(uuid, name, wins, 0.0D);
        }
    }
}
