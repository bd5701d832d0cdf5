/*
 * Checks stats.yml on disk: data written through YamlEmitter and SafeYaml.write reads back the
 * same through SafeYaml.loadChecked and StatsData.fromYaml (texts YAML would retype included),
 * and a file that cannot be parsed is reported not writable (so it is left as it was) and locked,
 * and unlocked once it reads again.
 */
package com.jaldevik.upgrader.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.upgrader.data.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatsFileTest {

    /**
     * An anonymous logger whose parent handlers are turned off in the static block, so whatever
     * loadChecked logs about the broken file stays out of the test output.
     */
    private static final Logger LOG = Logger.getAnonymousLogger();

    static {
        LOG.setUseParentHandlers(false);
    }

    @Test
    void saveThenLoadGivesTheSameStats(@TempDir Path dir) throws IOException {
        // The data fills each part of the tree: totals, a pair with enchantments, a player with
        // wins and history, a season and extra root values.
        StatsData data = new StatsData();
        data.totalAttempts = 3;
        data.totalExpected = 0.75;
        StatsData.PairStat pair = new StatsData.PairStat();
        pair.input = "DIAMOND";
        pair.inputEnchantments = new LinkedHashMap<>();
        pair.inputEnchantments.put("minecraft:sharpness", 5);
        pair.output = "NETHERITE_INGOT";
        pair.attempts = 3;
        pair.lastProbability = 0.25;
        // "yes", "on", "10" and the strings "1.0" and "null" are texts YAML would read as
        // booleans, numbers or null, so the round trip shows they are written quoted.
        pair.lastPlayer = "yes";
        pair.lastUpdated = 1_700_000_000_000L;
        data.pairs.put("DIAMOND>NETHERITE_INGOT", pair);
        StatsData.PlayerStat player = new StatsData.PlayerStat();
        player.name = "on";
        player.wins.put("high", 1L);
        player.bestWinProbability = 0.25;
        player.bestWinOutput = "1x NETHERITE_INGOT";
        player.history.add(new StatsData.HistoryEntry("1700000000000", 1_700_000_000_000L, true, "DIAMOND", null,
                "NETHERITE_INGOT", "1x NETHERITE_INGOT", "0.250", "12:00", null));
        UUID id = UUID.fromString("00000000-0000-0000-0000-000000000001");
        data.players.put(id, player);
        StatsData.Season season = new StatsData.Season();
        season.players.put(id, new StatsData.SeasonEntry());
        data.seasons.put("10", season);
        data.extraRoot.put("kept", List.of("1.0", "null", 2));

        File file = dir.resolve("stats.yml").toFile();
        String text = YamlEmitter.emit(data.toTree());
        SafeYaml.write(file, text);
        SafeYaml.LoadResult load = SafeYaml.loadChecked(file, LOG);
        assertTrue(load.writable());
        // fromYaml reports through this one-element array whether it migrated anything; data just
        // emitted must leave it false.
        boolean[] migrated = {false};
        StatsData back = StatsData.fromYaml(load.config(), migrated);

        assertFalse(migrated[0]);
        // Comparing the re-emitted text checks every field the tree carries, and their order, in
        // one assertion.
        assertEquals(text, YamlEmitter.emit(back.toTree()));
    }

    @Test
    void unreadableFileIsLockedAndLeftAsItWas(@TempDir Path dir) throws IOException {
        File file = dir.resolve("stats.yml").toFile();
        // The unclosed "[" makes the file unparseable.
        String broken = "totals: [1\nplayers: {}\n";
        Files.writeString(file.toPath(), broken);

        SafeYaml.LoadResult load = SafeYaml.loadChecked(file, LOG);
        assertFalse(load.writable());
        // The lock is looked up through a separately built File for the same path, so it must not
        // depend on the File instance.
        assertTrue(SafeYaml.isLocked(new File(dir.toFile(), "stats.yml")));

        // Once the file parses again, loadChecked reports it writable and lifts the lock.
        Files.writeString(file.toPath(), "totals: {}\n");
        assertTrue(SafeYaml.loadChecked(file, LOG).writable());
        assertFalse(SafeYaml.isLocked(file));
    }
}
