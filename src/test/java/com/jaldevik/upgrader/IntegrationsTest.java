/*
 * Tests the integrations on the stand-in server against the loopback replacements of the outside
 * servers: the placeholders, the Discord notice of a win, the update notice, the season rewards and
 * the telemetry reports, each from config.yml and data files in to what players, files and the
 * replacements get out; then the rank ranges and the rarity limit those jobs rest on.
 */
package com.jaldevik.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.upgrader.event.UpgradeResultEvent;
import com.jaldevik.upgrader.integrations.IntegrationManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test writes config.yml into a fresh temporary directory, sometimes with stats.yml,
 * player-settings.yml or season-rewards.yml, then starts a TestServer on it. It drives the server
 * with player and console commands and ticks, and checks placeholder text, chat, log lines,
 * rewritten files or the bodies the loopback Discord and telemetry listeners caught. A test and
 * the after-each cleanup share the server field, which start sets and stop closes. Webhook posts,
 * the update check and telemetry finish on other threads, so the tests poll for them with await
 * instead of trusting a fixed number of ticks.
 */
class IntegrationsTest {

    /**
     * Fresh for each test; the tests rewrite config.yml and the data files here and then reload so
     * the plugin reads them again.
     */
    @TempDir
    Path dir;
    /**
     * Stays null in a test that never calls start, which is why stop checks it before closing.
     */
    private TestServer server;

    @BeforeEach
    void anyFreePorts() {
        // Port 0 asks for any free port, so a listener from one test cannot clash with the next;
        // the telemetry test overrides this with a port it must also name in its endpoint URL.
        System.setProperty("standin.discord.port", "0");
        System.setProperty("standin.telemetry.port", "0");
    }

    @AfterEach
    void stop() {
        // Closing stops the plugin, which the telemetry test relies on for its shutdown report;
        // the properties are cleared afterwards so none leak into the next test.
        if (server != null) {
            server.close();
        }
        System.clearProperty("standin.discord.port");
        System.clearProperty("standin.telemetry.port");
        System.clearProperty("standin.spiget.version");
    }

    @Test
    void placeholdersShowTheStatsAndAreUnhookedOnReload() throws Exception {
        start("");
        server.run("deop Steve", "deop Alex", "deop Bob");
        UUID steve = server.player("Steve").getUniqueId();
        // Steve's totals come from the players section and his weekly figures from the current
        // season key. Alex ranks first on 3 wins even though Steve's score of 12.5 is higher, so
        // the season rank follows wins, not score.
        Files.writeString(dir.resolve("stats.yml"), """
                format-version: 2
                players:
                  %1$s: {name: Steve, attempts: 8, wins: {total: 3}, losses: 5, best-win-probability: 0.0048, best-win-output: 1x diamond}
                seasons:
                  %3$s:
                    players:
                      %1$s: {name: Steve, attempts: 4, wins: 2, losses: 2, score: 12.5}
                      %2$s: {name: Alex, attempts: 3, wins: 3, losses: 0, score: 4.0}
                """.formatted(steve, server.player("Alex").getUniqueId(),
                server.plugin().statsStore().currentSeasonKey()));
        // Two stored luck boosts show up through the last placeholder, written in upper case, so
        // placeholder keys match whatever their case.
        Files.writeString(dir.resolve("player-settings.yml"), "players:\n  " + steve + ":\n    luck-boosts: 2\n");
        // The reload makes the plugin read the files just written over the state it loaded at
        // start.
        server.run("up reload");

        Player player = server.player("Steve");
        // Worked values: the win rate is 3 of 8 attempts, 37.5%; the best chance 0.0048 prints as
        // 0.480%, times 100 with three decimals; the season score 12.5 prints with two decimals.
        assertEquals("3 5 8 37.5% 0.480% 2 2 12.50 2", PlaceholderAPI.setPlaceholders(player,
                "%upgrader_wins% %upgrader_losses% %upgrader_attempts% %upgrader_winrate% %upgrader_best%"
                        + " %upgrader_season_wins% %upgrader_season_rank% %upgrader_season_score% %UPGRADER_LUCK_CHARGES%"));
        // Bob has no stats, so he gets a 0.0% rate instead of a division by zero, and dashes for
        // the best chance and the rank.
        assertEquals("0.0% - -", PlaceholderAPI.setPlaceholders(server.player("Bob"),
                "%upgrader_winrate% %upgrader_best% %upgrader_season_rank%"));
        // The podium and the season end need no player; a personal key without one is empty.
        assertEquals("Alex 3 4.00 - 0 0.00 %upgrader_top_0_name% %upgrader_top_x_wins% ",
                PlaceholderAPI.setPlaceholders(null, "%upgrader_top_1_name% %upgrader_top_1_wins% %upgrader_top_1_score%"
                        + " %upgrader_top_3_name% %upgrader_top_3_wins% %upgrader_top_3_score%"
                        + " %upgrader_top_0_name% %upgrader_top_x_wins% %upgrader_wins%"));
        // With only two season players, rank 3 reads as "- 0 0.00", while rank 0 and a non-numeric
        // rank stay unreplaced. The time until the season ends depends on the clock, so only its
        // shape is checked: days and hours, hours and minutes, or minutes alone.
        assertTrue(PlaceholderAPI.setPlaceholders(null, "%upgrader_season_ends%").matches("\\d+d \\d+h|\\d+h \\d+m|\\d+m"));

        // Writing only this section leaves every other setting at the bundled default; after the
        // reload the placeholder stays as literal text.
        config("placeholderapi:\n  enabled: false\n");
        server.run("up reload");
        assertEquals("%upgrader_wins%", PlaceholderAPI.setPlaceholders(player, "%upgrader_wins%"));
    }

    @Test
    void winIsPostedToTheDiscordWebhook() throws Exception {
        start("");
        // The list belongs to the loopback listener and fills from another thread, hence the await
        // below.
        List<String> posts = server.server.outside().discordBodies;
        // A chance held at 100% makes the roll a sure win.
        config(webhook() + "  min-rarity: any\nformula:\n  min-probability: 1.0\n  max-probability: 1.0\n");
        // The join, give, search and clicks make one roll of 64 iron ingots for gold ingots; the
        // 300 ticks give it time to play out before the post is awaited.
        server.run("up reload", "join Dev_1", "give Dev_1 IRON_INGOT 64", "as Dev_1 up search gold_ingot",
                "click Dev_1 0", "click Dev_1 81", "click Dev_1 19", "click Dev_1 39").tick(300);
        await(() -> !posts.isEmpty());
        // The player's name comes markdown-escaped (Dev\_1), JSON-escaped once more in the body.
        assertTrue(posts.get(0).contains("**Dev\\\\_1**"), posts.get(0));
        // An empty parse list means Discord pings nobody, even if a name or message held a
        // mention.
        assertTrue(posts.get(0).contains("\"allowed_mentions\":{\"parse\":[]}"), posts.get(0));
    }

    @Test
    void newerVersionIsWarnedAboutAndToldToAdminsWhoJoin() throws Exception {
        // Set before start so the first update check already sees a newer version than the running
        // one.
        System.setProperty("standin.spiget.version", "9.9.9");
        start("");
        IntegrationManager integrations = server.plugin().integrations();
        // The ticks let the scheduled check begin; its answer comes later, hence the await.
        server.tick(200);
        await(() -> integrations.availableUpdate() != null);
        // Only the operator is told of the update on join, the non-op gets nothing at all, and the
        // console warning appears exactly once.
        server.run("op Admin", "join Admin", "join Pleb").tick(60);
        assertTrue(server.sent("Admin").stream().anyMatch(message -> message.contains("9.9.9")));
        assertEquals(List.of(), server.sent("Pleb"));
        assertEquals(1, server.logged.stream().filter(message -> message.contains("9.9.9")).count());

        // Spiget now serves the running version: no update, no notice.
        System.setProperty("standin.spiget.version", server.plugin().getDescription().getVersion());
        // The reload runs the check again, which now finds the running version and clears the
        // stored update.
        server.run("up reload").tick(200);
        await(() -> integrations.availableUpdate() == null);
        server.run("op Admin2", "join Admin2").tick(60);
        assertEquals(List.of(), server.sent("Admin2"));
    }

    @Test
    void closedSeasonIsPaidOnceToOnlineWinnersAndOthersOnJoin() throws Exception {
        // Rank 1 gets a plain command; ranks 2 and 3 get one with a leading slash and {rank}
        // filled in, and the file shows that slash dropped. Steve, fourth, matches no key.
        start("season-rewards:\n  enabled: true\n  ranks:\n    \"1\": [\"give {player} DIAMOND 5\"]\n"
                + "    \"2-3\": [\"/give {player} EMERALD {rank}\"]\n");
        server.run("join Alex", "deop Carl", "deop Dana", "deop Steve");
        // The stats go into the season just before the current one, the closed season that is due
        // to be paid.
        String season = server.plugin().statsStore().previousSeasonKey();
        StringBuilder stats = new StringBuilder("format-version: 2\nseasons:\n  " + season + ":\n    players:\n");
        String[] names = {"Alex", "Carl", "Dana", "Steve"};
        // Wins fall 3, 2, 1, 0 with the index, so Alex, Carl, Dana and Steve rank first to fourth.
        for (int i = 0; i < names.length; i++) {
            stats.append("      ").append(server.player(names[i]).getUniqueId()).append(": {name: ").append(names[i])
                    .append(", attempts: 3, wins: ").append(3 - i).append(", losses: ").append(i).append("}\n");
        }
        Files.writeString(dir.resolve("stats.yml"), stats);
        // The week before the closed one was paid already.
        Files.writeString(dir.resolve("season-rewards.yml"), "last-rewarded-season: 2000-W01\n");
        // The reload finds the closed season unpaid. Alex is online and is paid and told at once,
        // while the offline Carl and Dana are queued in season-rewards.yml with their commands
        // already filled in.
        server.run("up reload").tick(200);

        assertTrue(server.sent("Alex").stream().anyMatch(message -> message.contains(season + " (puesto #1)")));
        String book = Files.readString(dir.resolve("season-rewards.yml"));
        assertTrue(book.startsWith("last-rewarded-season: " + season), book);
        assertTrue(book.contains("give Carl EMERALD 2") && book.contains("give Dana EMERALD 3"), book);
        // Steve earned nothing and Alex is already paid, so neither name is in the queue.
        assertFalse(book.contains("Alex") || book.contains("Steve"), book);

        // Carl's join pays his queued command; 1200 more ticks then pass, so any second payment
        // would show in the output.
        server.run("join Carl").tick(60 + 1200);
        String output = server.output();
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences; each payment appears exactly once.
        assertEquals(1, output.split("Gave 5 \\[DIAMOND\\] to Alex", -1).length - 1);
        assertEquals(1, output.split("Gave 2 \\[EMERALD\\] to Carl", -1).length - 1);
        // Once Carl is paid he leaves the queue, so a later join cannot pay him again.
        assertFalse(Files.readString(dir.resolve("season-rewards.yml")).contains("Carl"));
    }

    @Test
    void telemetryReportsStartAndShutdownAndStatusFollowsTheSettings() throws Exception {
        // The socket finds a free port and is closed at once, so the endpoint URL and the listener
        // property can share that number before start.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("standin.telemetry.port", Integer.toString(port));
        String telemetry = "telemetry:\n  endpoint: \"http://127.0.0.1:" + port + "/collect\"\n  server-id: s1\n";
        start(telemetry + "  enabled: true\n");
        List<String> reports = server.server.outside().telemetryReports;
        server.tick(1);
        await(() -> !reports.isEmpty());
        assertTrue(reports.get(0).startsWith("{\"event\":\"start\",\"server_id\":\"s1\",\"plugin\":\"Upgrader\""));
        // include-online-count is not set here, so the start report leaves the count out.
        assertFalse(reports.get(0).contains("online_players"));
        assertTrue(status().contains("Telemetria: ON"));

        // Disabled, but with an endpoint and server id set, reads as READY; enabled without them,
        // as next, reads as OFF.
        config(telemetry + "  enabled: false\n");
        assertTrue(status().contains("Telemetria: READY"));
        config("telemetry:\n  enabled: true\n");
        assertTrue(status().contains("Telemetria: OFF"));

        // A reload starts it again without a start report; the stop sends the shutdown report.
        config(telemetry + "  enabled: true\n  include-online-count: true\n");
        // Steve joins after the reload, so the shutdown report counts one online player.
        server.run("up reload", "join Steve");
        server.close();
        // This is checked right after close without waiting, so the shutdown report has arrived by
        // the time close returns; the reload added no report of its own.
        assertEquals(2, reports.size());
        assertTrue(reports.get(1).startsWith("{\"event\":\"shutdown\""));
        assertTrue(reports.get(1).endsWith(",\"online_players\":1}"));
    }

    @Test
    void rankKeysOutsideOneToAHundredAreIgnored() throws Exception {
        // After trimming, "1", " 4 - 10 " and "20" (whose only command is blank) are read as keys;
        // 0, 101 and 1000 fall outside 1 to 100 and "10-4" runs backwards.
        start("season-rewards:\n  enabled: true\n  ranks:\n    \"1\": [a]\n    \" 4 - 10 \": [b]\n    \"20\": [\" \"]\n"
                + "    \"0\": [c]\n    \"101\": [c]\n    \"10-4\": [c]\n    \"1000\": [c]\n");
        assertEquals(10, server.plugin().seasonRewards().rewardedPositions());
        // One log line for each of the four rejected keys.
        assertEquals(4, server.logged.stream().filter(message -> message.startsWith("season-rewards.ranks")).count());
    }

    @Test
    void onlyWinsWithinTheRarityLimitArePosted() throws Exception {
        start("");
        List<String> posts = server.server.outside().discordBodies;
        // Default: "rare" is rare-win.threshold, 0.3%.
        config(webhook());
        server.run("up reload");
        // 0.0031 is just above the 0.3% limit and is not posted; 0.003 sits exactly on it and is
        // posted as 0.300, the first expected body.
        result(true, 0.0031, 5000);
        result(true, 0.003, 5000);
        // medium with max-probability 0.2 lets wins of up to 20% through.
        config(webhook() + "  min-rarity: medium\n  max-probability: 0.2\n");
        server.run("up reload");
        // 0.21 is over the limit; 0.2 is posted as 20.000; the loss at 0.1 is never posted.
        result(true, 0.21, 5000);
        result(true, 0.2, 5000);
        result(false, 0.1, 5000);
        // A chance of exactly zero is not posted either.
        result(true, 0.0, 5000);
        // Below rare-win.min-input-value, unless the event has no value.
        result(true, 0.1, 10);
        // The 10% win with input 10 is dropped; an input of -1 means no value, so the 11% win is
        // posted as 11.000.
        result(true, 0.11, -1);
        // An unknown min-rarity behaves like rare, which now uses the raised 1% threshold: 0.011
        // is dropped and 0.01 is posted as 1.000.
        config(webhook() + "  min-rarity: nonsense\nrare-win:\n  threshold: 0.01\n");
        server.run("up reload");
        result(true, 0.011, 5000);
        result(true, 0.01, 5000);
        // Posts go out in order, so the last one arriving means every earlier one has.
        String[] expected = {"0.300", "20.000", "11.000", "1.000"};
        // Four of the ten results are posted; each body must carry its chance in bold as a
        // percentage with three decimals.
        await(() -> posts.size() >= expected.length);
        for (int i = 0; i < expected.length; i++) {
            assertTrue(posts.get(i).contains("**" + expected[i] + "%**"), posts.get(i));
        }
    }

    /** Writes config.yml (the bundled one gives every other setting) and starts the server. */
    private void start(String yaml) throws Exception {
        config(yaml);
        server = new TestServer(dir);
    }

    private void config(String yaml) throws IOException {
        // Each call replaces the whole file, so it must repeat every section still wanted, as the
        // telemetry test does with its endpoint.
        Files.writeString(dir.resolve("config.yml"), "config-version: 3\n" + yaml);
    }

    /** The status line of /up status after a reload. */
    private String status() {
        server.run("up reload", "up status");
        List<String> console = server.console();
        // The console keeps the output of earlier status calls too, so only the last line starting
        // with API: is taken; with none, the result is empty.
        return console.stream().filter(line -> line.startsWith("API:")).reduce((a, b) -> b).orElse("");
    }

    private String webhook() {
        // The URL names discord.com but uses the port of the loopback Discord listener.
        return "discord:\n  webhook-url: \"https://discord.com:" + server.server.outside().discordPort()
                + "/api/webhooks/1/t\"\n";
    }

    private static void result(boolean success, double probability, double inputValue) {
        // Fires the result event straight through the plugin manager, with no roll, so only the
        // success, chance and input value differ between calls.
        Bukkit.getPluginManager().callEvent(new UpgradeResultEvent(UUID.randomUUID(), "Steve", success, probability,
                Material.IRON_INGOT, 64, List.of(), new ItemStack(Material.GOLD_INGOT), 1, false, false, inputValue));
    }

    /** Waits up to twenty seconds for what a background thread does. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 400 tries of 50 ms make the twenty seconds; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50L);
        }
        assertTrue(done.getAsBoolean());
    }
}
