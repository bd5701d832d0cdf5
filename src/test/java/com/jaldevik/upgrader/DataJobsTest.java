/*
 * Tests the jobs on the plugin's files through the plugin on the stand-in server: config.yml
 * migrated, validated and edited from the admin menu with its comments, values.yml and the
 * overrides read on reload, stats, player settings and pending items saved and loaded back (and
 * kept by a reload right after a periodic flush, unreadable files left alone, their pending items
 * rescued), a roll cut off by a crash returned, a roll running at stop refunded, a file that
 * cannot be saved warned about and retried by the periodic flush, and the two public events seen
 * by a listener of another plugin.
 */
package com.jaldevik.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.upgrader.event.UpgradeAttemptEvent;
import com.jaldevik.upgrader.event.UpgradeResultEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets its own temporary folder, so no file written in one test can reach another. The
 * tests that start a second TestServer reuse the same folder, so that server reads back what the
 * first one left.
 */
class DataJobsTest {

    /**
     * A fixed id for a player who never joins, so settings can be changed by id alone.
     */
    private static final UUID ANN = UUID.fromString("00000000-0000-0000-0000-00000000000a");

    @Test
    void anOldConfigIsMigratedOnReloadWithABackup(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir)) {
            Path file = dir.resolve("config.yml");
            // Builds a version-1 file by dropping the config-version line, which the log then
            // reports as version 1. The cooldown changes to 7 so the test can see that user values
            // survive migration. The regex lazily removes the whole section from its heading
            // comment up to the first blank line.
            String old = Files.readString(file).replace("config-version: 3\n", "")
                    .replace("cooldown-seconds: 3", "cooldown-seconds: 7")
                    .replaceAll("(?s)# Discord notice of rare wins\\.\n.*?\n\n", "");
            Files.writeString(file, old);
            s.run("up reload");

            String now = Files.readString(file);
            // The missing section comes back in its place with its heading comment and key
            // comments.
            assertTrue(now.contains("\n# Discord notice of rare wins.\ndiscord:\n  # Webhook URL"));
            assertTrue(now.contains("\ncooldown-seconds: 7\n") && now.contains("\nconfig-version: 3\n"));
            // Exactly one backup is made, named after the old version, and it holds the
            // pre-migration text unchanged.
            File[] backups = dir.resolve("backups").toFile().listFiles();
            assertEquals(1, backups.length);
            assertTrue(backups[0].getName().startsWith("config-v1-"));
            assertEquals(old, Files.readString(backups[0].toPath()));
            assertTrue(s.logged.stream().anyMatch(line -> line.startsWith("config.yml actualizado de la version 1 a la 3")
                    && line.endsWith("Claves anadidas: discord")));
        }
    }

    @Test
    void configMistakesAreWarnedOnceEachOnEnableAndReload(@TempDir Path dir) throws Exception {
        // The bad values are written before the server starts, so both enable and the later reload
        // validate them.
        config(dir, "max-output-amount: 64", "max-output-amount: 100", "language: es", "language: xx");
        try (TestServer s = new TestServer(dir)) {
            s.run("up reload");
            // Two means one warning on enable and one on reload. The summary line counts the two
            // warnings of each pass.
            assertEquals(2, count(s, "[config.yml] 'max-output-amount' esta fuera de rango [1, 64] (valor actual: 100); se usara 64."));
            assertEquals(2, count(s, "[config.yml] 'language: xx' no esta incluido y no existe lang/xx.yml; se usara ingles."
                    + " Crea la traduccion con /up lang export en xx."));
            assertEquals(2, count(s, "[config.yml] 2 aviso(s). El plugin sigue funcionando con los valores indicados;"
                    + " corrige el fichero y usa /up reload."));
        }
    }

    @Test
    void adminMenuChangesAreWrittenToConfigYmlWithItsComments(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Steve", "op Steve", "give Steve DIAMOND 1", "as Steve up admin", "click Steve 31");
            Path file = dir.resolve("config.yml");
            String text = Files.readString(file);
            // After the admin menu click, DIAMOND is under blocked-items, and the comment above
            // the key is still there.
            assertTrue(text.contains("\n# Items that never work as input or target (material names).\nblocked-items:\n- DIAMOND\n"));

            // A file broken meanwhile is left as it is; the change stays in memory.
            Files.writeString(file, text + "broken: [\n");
            s.run("click Steve 51");
            assertTrue(s.sent("Steve").contains("[Upgrader] Cambio aplicado, pero config.yml tiene errores y no se pudo guardar. Mira la consola."));
            // The file that no longer parses keeps exactly the text written to it, while the
            // in-memory config already shows sounds.enabled as false.
            assertEquals(text + "broken: [\n", Files.readString(file));
            assertFalse(s.plugin().getConfig().getBoolean("sounds.enabled", true));
        }
    }

    @Test
    void valuesYmlAndTheOverridesChangeValuesAndChancesOnReload(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Steve", "op Steve", "give Steve DIRT 64");
            // DIRT gets a value of 100, and an unknown material is added so the warning for it can
            // be checked.
            edit(dir.resolve("values.yml"), "values: {}", "values:\n  DIRT: 100\n  NOT_A_THING: 5");
            edit(dir.resolve("config.yml"), "target-rarity-multipliers: {}", "target-rarity-multipliers:\n  DIAMOND: 3.0");
            s.run("up reload", "up value dirt", "as Steve up value diamond");

            assertTrue(s.console().containsAll(List.of("Valor unitario: 100 | x1 = 100", "Origen: values.yml | profundidad de receta: 0")));
            // The stake is 64 × 100 = 6400. The target is diamond's unit value of 3560 × 3 from
            // the override, which is 10680.
            assertTrue(s.sent("Steve").containsAll(List.of("[Upgrader] Rareza como objetivo: x3.00 (target-rarity-multipliers)",
                    "[Upgrader] Con lo que tienes en la mano (64x Dirt): 11.353% (apuesta 6400 / objetivo 10680)")));
            // The unknown material is logged once and otherwise ignored.
            assertEquals(1, count(s, "[valores] values.yml: material desconocido 'NOT_A_THING' (se ignora)."));
        }
    }

    @Test
    void statsSettingsAndPendingItemsAreSavedAndLoadedBack(@TempDir Path dir) throws Exception {
        // No edits, so the roll needs no confirmation or cooldown and 64 diamonds always win.
        config(dir);
        try (TestServer s = new TestServer(dir)) {
            s.run("join Steve", "join Alex", "give Steve DIAMOND 64");
            // While the stake sits in the menu, 2304 = 36 × 64 dirt fills the inventory. The won
            // block then shows up in pending-deliveries.yml.
            roll(s, "Steve", "diamond_block", "give Steve DIRT 2304");
            // Alex's menu clicks end with his fireworks turned off. The 600 ticks let the periodic
            // flush run.
            s.run("as Alex up", "click Alex 49", "click Alex 24", "click Alex 48").tick(600);
            // The periodic flush hands stats and settings to the DataWriter thread.
            assertTrue(waitFor(dir.resolve("stats.yml"), "  attempts: 1\n  successes: 1\n"));
            assertTrue(waitFor(dir.resolve("player-settings.yml"), "fireworks: false"));
            assertTrue(waitFor(dir.resolve("pending-deliveries.yml"), "type: DIAMOND_BLOCK"));
        }
        // A second server on the same folder must load what the first one saved.
        try (TestServer s = new TestServer(dir)) {
            s.run("up stats", "up pending Steve", "join Alex");
            // One attempt with a chance of 1 gives expected=1.000 and a real ratio of 100%.
            assertTrue(s.console().contains("Upgrader stats: intentos=1, exitos=1, esperados=1.000, ratio real=100.000%, jugadores=1"));
            assertTrue(s.console().contains("- [default] 1x Diamond Block"));
            assertFalse(s.plugin().playerSettingsStore().fireworksEnabled(s.player("Alex").getUniqueId()));
        }
    }

    @Test
    void aReloadRightAfterAPeriodicFlushKeepsWhatTheFlushHandedOn(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // The writer thread is held for a second, so the periodic flush's writes are still
            // queued when the reload starts.
            CountDownLatch started = new CountDownLatch(1);
            // This task blocks the writer thread. The latch confirms it is running before anything
            // else is queued behind it.
            s.plugin().dataWriter().call(() -> {
                started.countDown();
                Thread.sleep(1000);
                return true;
            }, false, 1, "hold");
            assertTrue(started.await(10, TimeUnit.SECONDS));
            s.plugin().statsStore().record("Steve",
                    s.plugin().probabilityEngine().calculate(Material.DIAMOND, Material.DIAMOND_BLOCK), true, "test");
            s.plugin().playerSettingsStore().toggleFireworks(ANN);
            // The flush queues its writes behind the held task, and the reload runs at once. The
            // stats and the setting must still be there after the reload.
            s.tick(100).run("up reload", "up stats");
            assertTrue(s.console().get(s.console().size() - 1).startsWith("Upgrader stats: intentos=1, exitos=1,"));
            assertFalse(s.plugin().playerSettingsStore().fireworksEnabled(ANN));
        }
    }

    @Test
    void unreadableFilesAreLeftAloneAndPendingItemsGoToARescueFile(@TempDir Path dir) throws Exception {
        config(dir);
        List<String> files = List.of("stats.yml", "player-settings.yml", "pending-deliveries.yml");
        // An unclosed flow list makes each file fail to parse.
        for (String name : files) {
            Files.writeString(dir.resolve(name), "players: [\n");
        }
        try (TestServer s = new TestServer(dir)) {
            s.run("join Steve", "join Alex", "give Steve DIAMOND 64");
            roll(s, "Steve", "diamond_block", "give Steve DIRT 2304");
            // A reload and a periodic flush both run while the files are unreadable, and closing
            // the server stops the plugin.
            s.run("as Alex up", "click Alex 49", "click Alex 24", "up reload").tick(600);
        }
        for (String name : files) {
            // None of the unreadable files has been overwritten.
            assertEquals("players: [\n", Files.readString(dir.resolve(name)));
        }
        File[] rescues = dir.toFile().listFiles((folder, name) -> name.startsWith("pending-deliveries.rescue-"));
        assertEquals(1, rescues.length);
        // Exactly one rescue file is written, marked as a delta merge.
        assertTrue(Files.readString(rescues[0].toPath()).endsWith("rescue-mode: delta\n"));

        // With a readable pending file, the next start imports the rescue file and renames it with
        // an imported- suffix.
        Files.writeString(dir.resolve("pending-deliveries.yml"), "players: {}\n");
        try (TestServer s = new TestServer(dir)) {
            s.run("up pending Steve");
            assertTrue(s.console().contains("- [default] 1x Diamond Block"));
            assertEquals(1, dir.toFile().list((folder, name) -> name.startsWith(rescues[0].getName() + ".imported-")).length);
        }
    }

    @Test
    void aRollCutOffByACrashComesBackAsPendingItems(@TempDir Path dir) throws Exception {
        config(dir);
        // This server is never closed, so onDisable cannot refund the roll.
        TestServer crashed = new TestServer(dir);
        crashed.run("join Steve", "give Steve DIAMOND 64");
        roll(crashed, "Steve", "diamond_block");
        // While the roll runs, inflight.yml records the 64 staked diamonds.
        assertTrue(Files.readString(dir.resolve("inflight.yml")).contains("type: DIAMOND\n      amount: 64"));
        // Killed: onDisable never runs; only what lives in the process goes with it: the listeners,
        // the placeholders held by PlaceholderAPI and the open ports.
        HandlerList.unregisterAll(crashed.plugin());
        crashed.plugin().integrations().disable();
        crashed.server.outside().stop();

        try (TestServer s = new TestServer(dir)) {
            // The 40 ticks after the join give the recovered stake time to go back into slot 0.
            s.run("join Steve").tick(40);
            assertEquals(new ItemStack(Material.DIAMOND, 64), s.player("Steve").getInventory().getItem(0));
            // Recovery at start leaves the file empty, unlike a normal stop, which writes an empty
            // attempts map.
            assertEquals("", Files.readString(dir.resolve("inflight.yml")));
        }
    }

    @Test
    void rollsInProgressAtStopAreRefunded(@TempDir Path dir) throws Exception {
        config(dir);
        // This server is closed by hand in the middle of both rolls, so onDisable runs.
        TestServer s = new TestServer(dir);
        s.run("join Steve", "join Alex", "give Steve DIAMOND 64", "give Alex GOLD_INGOT 64");
        roll(s, "Steve", "diamond_block");
        roll(s, "Alex", "iron_ingot");
        // Alex leaves before the stop, so his stake cannot be handed back and goes to
        // pending-deliveries.yml instead.
        s.run("quit Alex");
        s.close();

        assertTrue(s.sent("Steve").contains("[Upgrader] El servidor se reinicio durante tu intento: tu apuesta ha sido devuelta."));
        assertEquals(new ItemStack(Material.DIAMOND, 64), s.player("Steve").getInventory().getItem(0));
        assertTrue(Files.readString(dir.resolve("pending-deliveries.yml")).contains("type: GOLD_INGOT\n    amount: 64"));
        // No attempt is left recorded after the refunds.
        assertEquals("attempts: {}\n", Files.readString(dir.resolve("inflight.yml")));
    }

    @Test
    void aFileThatCannotBeSavedIsWarnedOnceAMinuteAndRetriedByTheFlush(@TempDir Path dir) throws Exception {
        config(dir);
        try (TestServer s = new TestServer(dir)) {
            // A folder with something in it where inflight.yml should be: every write fails.
            Path inflight = dir.resolve("inflight.yml");
            Files.deleteIfExists(inflight);
            // A folder that is not empty cannot be replaced by a file, so every write of
            // inflight.yml fails.
            Files.createDirectories(inflight.resolve("in-the-way"));
            s.run("join Steve", "give Steve DIAMOND 64");
            roll(s, "Steve", "diamond_block");
            // The second try is 100 ticks (about 5 s) after the first. Both tries warn Steve, but
            // the log line appears once because less than a minute has passed.
            s.tick(100).run("click Steve 39");
            assertEquals(2, s.sent("Steve").stream().filter(line -> line.contains("no se puede guardar el intento")).count());
            assertEquals(1, s.logged.stream().filter(line -> line.startsWith("No se pudo guardar inflight.yml")).count());

            Files.delete(inflight.resolve("in-the-way"));
            Files.delete(inflight);
            // Once the path is free, the next periodic flush writes inflight.yml again.
            s.tick(100);
            assertTrue(Files.isRegularFile(inflight));
        }
    }

    @Test
    void listenersCanCancelOrMoveARollAndSeeEachResult(@TempDir Path dir) throws Exception {
        config(dir);
        try (TestServer s = new TestServer(dir)) {
            List<String> results = new ArrayList<>();
            // A one-element array lets the listener read values the test sets later. An empty
            // string means do not cancel, and null or any other text means cancel.
            String[] cancel = {""};
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void attempt(UpgradeAttemptEvent event) {
                    event.setCancelled(cancel[0] == null || !cancel[0].isEmpty());
                    event.setCancelMessage(cancel[0]);
                    // The chance is set below range on every attempt. The result event later shows
                    // it as 0.0.
                    event.setProbability(-1);
                }

                @EventHandler
                public void result(UpgradeResultEvent event) {
                    results.add(event.getPlayerName() + " " + event.isSuccess() + " " + event.getProbability());
                }
            }, s.plugin());
            s.run("join Steve", "give Steve DIAMOND 64");
            cancel[0] = "x";
            roll(s, "Steve", "diamond_block");
            cancel[0] = null;
            s.run("click Steve 39");
            // Both tries are cancelled, null included. Across them Steve sees exactly these two
            // lines.
            assertEquals(List.of("x", "[Upgrader] Otro plugin ha cancelado este intento. No has perdido nada."), s.sent("Steve"));
            // The stake stays in the menu slot where roll placed it.
            assertEquals(new ItemStack(Material.DIAMOND, 64), s.player("Steve").getOpenInventory().getTopInventory().getItem(19));

            // Not cancelled: the chance is moved to the bottom of its window, 0, so the roll fails.
            cancel[0] = "";
            s.run("click Steve 39").tick(600);
            // Only the uncancelled roll fires a result event.
            assertEquals(List.of("Steve false 0.0"), results);
        }
    }

    /** Lines the plugin logged that equal the text. */
    private static long count(TestServer s, String text) {
        return s.logged.stream().filter(text::equals).count();
    }

    /**
     * Writes the bundled config.yml with each pair of texts replaced, where rolls need no
     * confirmation nor cooldown and a chance may be anything from 0 to 1, so 64 diamonds always
     * win a diamond block.
     */
    static void config(Path dir, String... edits) throws IOException {
        Path file = dir.resolve("config.yml");
        // Starts from the bundled default each time, so earlier tests or runs leave nothing
        // behind.
        Files.write(file, TestServer.class.getResourceAsStream("/config.yml").readAllBytes());
        edit(file, "cooldown-seconds: 3", "cooldown-seconds: 0", "min-probability: 0.001", "min-probability: 0.0",
                "max-probability: 0.7", "max-probability: 1.0", "below-probability: 0.05", "below-probability: 0.0",
                "min-input-value: 200000", "min-input-value: 0");
        edit(file, edits);
    }

    static void edit(Path file, String... edits) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        // Edits come in old/new pairs, and an odd count throws. String.replace changes every
        // occurrence, and a text that is not found changes nothing without any error.
        for (int i = 0; i < edits.length; i += 2) {
            text = text.replace(edits[i], edits[i + 1]);
        }
        Files.writeString(file, text);
    }

    /** NAME stakes the stack in the first slot, the other lines run, then TARGET is picked and TRY clicked. */
    static void roll(TestServer s, String name, String target, String... meanwhile) {
        // The meanwhile lines run after the stake is placed and before a target is chosen, so they
        // happen while the stake sits in the menu.
        s.run("as " + name + " up", "click " + name + " 81", "click " + name + " 19").run(meanwhile);
        // The search narrows the list so the target is the first entry.
        s.run("as " + name + " up search " + target, "click " + name + " 0", "click " + name + " 39");
    }

    /** Waits up to five seconds for the DataWriter thread to put the text into the file. */
    static boolean waitFor(Path file, String text) throws Exception {
        // 100 tries × 50 ms gives the five-second limit.
        for (int i = 0; i < 100; i++) {
            if (Files.isRegularFile(file) && Files.readString(file).contains(text)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
