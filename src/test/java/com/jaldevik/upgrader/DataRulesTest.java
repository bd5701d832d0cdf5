/*
 * Tests the rules the data jobs rest on, on the plugin as the stand-in server enables it: which
 * migration steps apply to which config-version and when the file is left alone, the validator's
 * types, ranges and the value each warning says is used, how full and delta rescue files merge,
 * and that an interrupted roll is returned once per attempt id.
 */
package com.jaldevik.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.upgrader.config.ConfigMigrator;
import com.jaldevik.upgrader.config.ConfigValidator;
import com.jaldevik.upgrader.data.PendingDeliveryStore;
import com.jaldevik.upgrader.settings.PlayerSettingsStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test calls the stores and static helpers of the enabled plugin directly, not through
 * commands.
 */
class DataRulesTest {

    private static final UUID ANN = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID BOB = UUID.fromString("00000000-0000-0000-0000-00000000000b");

    @Test
    void migrationAddsTheStepsAboveTheFilesVersionAndLeavesBadFilesAlone(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir)) {
            Path file = dir.resolve("config.yml");
            String current = Files.readString(file);
            // Drops two sections, the indented limits block and the luck-boost section. Each regex
            // lazily matches from its heading comment to the first blank line.
            String old = current.replaceAll("(?s)  # Request limits\\..*?\n\n", "\n")
                    .replaceAll("(?s)# Luck charges that raise.*?\n\n", "");

            // A failed backup, a newer version and a broken file: nothing is written.
            Files.writeString(dir.resolve("backups"), "");
            // Three cases: the old text with a failing backup, version 4 above the known one, and
            // the old text with broken YAML. In each, migrate returns false and the file is
            // untouched.
            for (String text : List.of(old, current.replace("config-version: 3", "config-version: 4"), old + "x: [\n")) {
                Files.writeString(file, text);
                assertFalse(ConfigMigrator.migrate(s.plugin()));
                assertEquals(text, Files.readString(file));
            }
            // Removing the blocking file lets backups work again.
            Files.delete(dir.resolve("backups"));

            // From version 2 only the keys of version 3 come back.
            Files.writeString(file, old.replace("config-version: 3", "config-version: 2"));
            assertTrue(ConfigMigrator.migrate(s.plugin()));
            String migrated = Files.readString(file);
            assertTrue(migrated.contains("\n# Luck charges that raise the chance of one roll.\nluck-boost:\n  # Turn luck charges on.\n"));
            // The limits block belongs to the version-2 step, so starting from version 2 it stays
            // missing.
            assertFalse(migrated.contains("limits:"));

            // A version that is not a number counts as 1: the keys of version 2 come back too.
            Files.writeString(file, old.replace("config-version: 3", "config-version: abc"));
            assertTrue(ConfigMigrator.migrate(s.plugin()));
            assertTrue(Files.readString(file).contains("\n  limits:\n    # Worker threads.\n    threads: 2\n"));
            // The file is now current, so a second run has nothing to do and returns false.
            assertFalse(ConfigMigrator.migrate(s.plugin()));
        }
    }

    @Test
    void theValidatorReportsEachBadTypeAndRangeWithTheValueUsed(@TempDir Path dir) throws Exception {
        List<String> warned;
        try (TestServer s = new TestServer(dir)) {
            // The in-memory config is edited and validated directly, with no reload in between.
            FileConfiguration config = s.plugin().getConfig();
            config.set("language", "e$");
            config.set("cooldown-seconds", -5);
            config.set("max-recursion-depth", 99);
            config.set("selector-page-size", 5.0);
            config.set("blocked-items", "DIAMOND");
            config.set("allowed-items", List.of("diamond", "NOT_A_THING"));
            config.set("telemetry.endpoint", "ftp://x");
            config.set("safety.death-offer", " Keep ");
            config.set("safety.allowed-gamemodes", List.of(" creative ", "flying"));
            config.set("sounds.enabled", "true");
            config.set("rare-win.threshold", Double.NaN);
            config.set("animation.min-delay-ticks", 10);
            config.set("animation.max-delay-ticks", 5);
            // The enable-time lines are cleared, so only this call's warnings are compared.
            s.logged.clear();
            // Thirteen keys are set but only 11 warnings come out. " Keep " and " creative " pass,
            // and the min/max delay pair gives a single warning.
            assertEquals(11, ConfigValidator.validate(s.plugin()));
            warned = List.copyOf(s.logged);
        }
        // Warnings either name the value that will be used or, as for max-recursion-depth and
        // rare-win.threshold, only ask for a check. The string "true" is rejected because the key
        // needs a boolean.
        assertEquals(List.of(
                "[config.yml] 'language' no es un codigo de idioma valido (valor actual: \"e$\"); se usara ingles.",
                "[config.yml] 'cooldown-seconds' esta fuera de rango [0, 3600] (valor actual: -5); se usara 0.",
                "[config.yml] 'max-recursion-depth' esta fuera de rango [1, 32] (valor actual: 99); revisalo.",
                "[config.yml] 'selector-page-size' debe ser un numero entero (valor actual: 5.0); se usara el valor por defecto 45.",
                "[config.yml] 'blocked-items' debe ser una lista de objetos (- NOMBRE) (valor actual: \"DIAMOND\");"
                        + " se usara el valor por defecto [].",
                "[config.yml] 'allowed-items' contiene objetos que no existen en esta version y se ignoran: NOT_A_THING.",
                "[config.yml] 'telemetry.endpoint' no parece una URL (debe empezar por http:// o https://): \"ftp://x\".",
                "[config.yml] 'safety.allowed-gamemodes' tiene un modo de juego desconocido: \"flying\""
                        + " (usa SURVIVAL, ADVENTURE, CREATIVE o SPECTATOR).",
                "[config.yml] 'sounds.enabled' debe ser true o false (valor actual: \"true\"); se usara el valor por defecto true.",
                "[config.yml] 'rare-win.threshold' esta fuera de rango [0.0, 1.0] (valor actual: NaN); revisalo.",
                "[config.yml] 'animation.max-delay-ticks' (5) es menor que 'animation.min-delay-ticks' (10); se usara 10.",
                "[config.yml] 11 aviso(s). El plugin sigue funcionando con los valores indicados; corrige el fichero y usa /up reload."),
                warned);
    }

    @Test
    void rescueFilesMergeInNameOrderFullReplacingAndDeltaAdding(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // The main file holds one STONE for Ann.
            Files.writeString(dir.resolve("pending-deliveries.yml"), "players:\n  " + ANN + ":\n" + stack("  ", "STONE", 1)
                    + "names:\n  " + ANN + ": Ann\n");
            // This full rescue file replaces everything before it, so Ann's stone is gone. Bob
            // gets 2 dirt, and r1 is marked resolved.
            Files.writeString(dir.resolve("pending-deliveries.rescue-1.yml"), "rescue-mode: full\nplayers:\n  " + BOB + ":\n"
                    + stack("  ", "DIRT", 2) + "names:\n  " + BOB + ": Bob\nresolved-attempts:\n  r1: 1\n");
            // This delta file adds 3 dirt for Bob, giving 2 + 3 = 5. It also adds one diamond for
            // Ann in group sky and renames Bob to Bo.
            Files.writeString(dir.resolve("pending-deliveries.rescue-2.yml"), "rescue-mode: delta\nplayers:\n  " + BOB + ":\n"
                    + stack("  ", "DIRT", 3) + "groups:\n  sky:\n    " + ANN + ":\n" + stack("    ", "DIAMOND", 1)
                    + "names:\n  " + BOB + ": Bo\n");
            // This file does not parse, so its merge is skipped.
            Files.writeString(dir.resolve("pending-deliveries.rescue-3.yml"), "players: [\n");
            PendingDeliveryStore pending = s.plugin().pendingDeliveries();
            pending.reload();

            assertEquals(0, pending.amount(ANN));
            assertEquals(1, pending.amount(ANN, "sky"));
            assertEquals(5, pending.amount(BOB));
            assertEquals("Bo", pending.knownName(BOB));
            assertTrue(pending.isResolved("r1"));
            // The merged pending-deliveries.yml does not carry the rescue-mode key.
            assertFalse(Files.readString(dir.resolve("pending-deliveries.yml")).contains("rescue-mode"));
            // The unreadable one stays for a look by hand; the others are marked imported.
            List<String> left = List.of(dir.toFile().list((folder, name) -> name.startsWith("pending-deliveries.rescue-")));
            assertEquals(3, left.size());
            assertTrue(left.contains("pending-deliveries.rescue-3.yml"));
            assertEquals(2, left.stream().filter(name -> name.contains(".yml.imported-")).count());
        }
    }

    @Test
    void anInterruptedRollIsReturnedOncePerAttemptId(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir)) {
            PendingDeliveryStore pending = s.plugin().pendingDeliveries();
            PlayerSettingsStore settings = s.plugin().playerSettingsStore();
            // r1 and r2 are Ann's, and r3 names a player that is not a UUID.
            Files.writeString(dir.resolve("inflight.yml"), "attempts:\n" + entry("r1", "sky", "DIAMOND", 4)
                    + entry("r2", "default", "DIRT", 9) + "  r3:\n    player: nobody\n");
            // r2 ended, but its removal never reached inflight.yml.
            pending.markResolved("r2");
            // A boost marker on r1 gives the luck charge back when r1 is recovered.
            settings.markInflightBoost(ANN, "r1");
            // The file must be loaded before recoverOrphans can see its entries.
            s.plugin().inflight().load();
            s.plugin().inflight().recoverOrphans();

            assertEquals(4, pending.amount(ANN, "sky"));
            assertEquals(0, pending.amount(ANN));
            // The single luck charge comes back from r1's marker.
            assertEquals(1, settings.luckBoosts(ANN));
            // An entry without a valid player stays for a look by hand; markers of removed ids go.
            assertEquals("attempts:\n  r3:\n    player: nobody\n", Files.readString(dir.resolve("inflight.yml")));
            // Once r2's entry is gone, its marker goes as well.
            assertFalse(pending.isResolved("r2"));

            List<ItemStack> refund = List.of(new ItemStack(Material.DIAMOND, 4));
            assertTrue(pending.addForAttempt(ANN, "Ann", refund, "r4", "sky"));
            assertTrue(pending.addForAttempt(ANN, "Ann", refund, "r4", "sky"));
            // The 4 from r1 plus the 4 from r4 added once gives 8. The second call for r4 returns
            // true but adds nothing.
            assertEquals(8, pending.amount(ANN, "sky"));
        }
    }

    /** A YAML list holding one item stack, at the indent of its key. */
    private static String stack(String indent, String type, int amount) {
        // The "==" key is Bukkit's type marker, which lets the YAML load back as an ItemStack.
        return indent + "- ==: org.bukkit.inventory.ItemStack\n" + indent + "  type: " + type + "\n"
                + indent + "  amount: " + amount + "\n";
    }

    /** An inflight.yml entry of Ann's. */
    private static String entry(String id, String group, String type, int amount) {
        // Entries sit under attempts at two spaces, with the stack list indented under inputs.
        return "  " + id + ":\n    player: " + ANN + "\n    name: Ann\n    group: " + group + "\n    inputs:\n"
                + stack("    ", type, amount);
    }
}
