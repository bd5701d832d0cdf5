/*
 * One test per /up job, run from the stand-in server's console as a user would (a console line, or
 * "as NAME up ..." for a player): what the sender is told, the menu that opens, the items handed
 * over and the files written. The texts are the bundled Spanish ones of a fresh install.
 */
package com.jaldevik.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandJobsTest {

    /**
     * JUnit makes a new test instance for each method, so each test gets its own empty data
     * folder.
     */
    @TempDir
    Path dir;

    @Test
    void a01MainMenuOpensForPlayersInAllowedWorlds() throws Exception {
        // Closing the server at the end of each try frees it before the folder is removed.
        try (TestServer server = new TestServer(dir)) {
            // From the console (name null) the main menu is refused.
            assertEquals(List.of("Solo jugadores."), said(server, null, "up"));
            server.run("join Steve");
            // The menu must open in Steve's world, which the test name ties to allowed worlds.
            assertEquals(Material.LIME_DYE, opens(server, "Steve", "up", "Upgrader").getItem(39).getType());
        }
    }

    @Test
    void a02SearchOpensTheFilteredSelector() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Steve");
            // The words after search are joined into one filter, here Diamond Sword.
            Inventory selector = opens(server, "Steve", "up search Diamond Sword", "Elegir objetivo");
            assertEquals(Material.DIAMOND_SWORD, selector.getItem(0).getType());
            // Only the one matching item fills the grid; slot 1 stays empty.
            assertEquals(null, selector.getItem(1));
            assertEquals("Filtro: Diamond Sword",
                    ChatColor.stripColor(selector.getItem(52).getItemMeta().getDisplayName()));
            // The buscar alias with a query matching nothing shows a barrier in slot 22.
            assertEquals(Material.BARRIER,
                    opens(server, "Steve", "up buscar diamondz", "Elegir objetivo").getItem(22).getType());
        }
    }

    @Test
    void a03ClaimDeliversTheCurrentGroupOnly() throws Exception {
        try (TestServer server = groupedServer()) {
            // Steve is dead while the two gives run, so 64 and 36 go to pending; 2240 dirt then
            // fills 35 stacks of 64, leaving one free slot in his inventory.
            server.run("join Steve", "kill Steve", "up give Steve 64", "up give Steve 36", "respawn Steve",
                    "give Steve DIRT 2240");
            // One free slot takes the 64, so 36 stay pending.
            assertEquals(List.of("[Upgrader] Has recibido 64 objeto(s) pendientes del Upgrader.",
                    "[Upgrader] Te quedan 36 objeto(s) pendientes del Upgrader. Libera espacio y usa /up claim."),
                    said(server, "Steve", "as Steve up claim"));
            // A second claim right away, through the reclamar alias, hits the cooldown.
            assertEquals(List.of("[Upgrader] Espera un momento antes de volver a usar /up claim."),
                    said(server, "Steve", "as Steve up reclamar"));
            // The cooldown is changed in memory only, with no reload, so claim reads it from the
            // live config.
            server.plugin().getConfig().set("item-delivery.claim-cooldown-seconds", 0);
            server.run("tp Steve world_nether");
            // The 36 belong to the default group, so from the nether's own group they are only
            // reported.
            assertEquals(List.of("[Upgrader] Tienes 36 objeto(s) pendientes del Upgrader en otros mundos (default)."
                    + " Recogelos alli con /up claim."), said(server, "Steve", "as Steve up claim"));
        }
    }

    @Test
    void a04TopPrintsTheWeeklyRankingInEitherMode() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            assertEquals("No hay datos de la semana pasada.", said(server, null, "up top last").get(1));
            String week = writeStats(server);
            // The unknown argument foo falls back to this week's ranking.
            assertEquals(List.of("Ranking semanal de Upgrader (" + week + ")",
                    "#1 Steve - victorias: 2 | intentos: 4 | mejor: 1x diamond (50.000%)",
                    "#2 Alex - victorias: 1 | intentos: 1 | mejor: 1x netherite_ingot (1.000%)"),
                    said(server, null, "up top foo"));
            // pasada asks for last week; Alex's entry there has no best win, shown as a dash.
            assertEquals(List.of("Ranking de la semana pasada (" + server.plugin().statsStore().previousSeasonKey()
                    + ")", "#1 Alex - victorias: 9 | intentos: 9 | mejor: -"), said(server, null, "up ranking pasada"));
            // Switching to score mode puts Alex, score 4.61, above Steve, score 1.39.
            edit(server, "config.yml", "ranking-mode: wins", "ranking-mode: score");
            server.run("up reload");
            assertEquals("#1 Alex - puntos: 4.61 | victorias: 1 | intentos: 1 | mejor: 1x netherite_ingot (1.000%)",
                    said(server, null, "up top").get(1));
        }
    }

    @Test
    void a05StatsPrintsTheGlobalSummary() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            writeStats(server);
            // The ratio is 3 successes over 8 attempts, 37.500%; the expected 2.5 and the 2
            // players come from the file.
            assertEquals(List.of("Upgrader stats: intentos=8, exitos=3, esperados=2.500, ratio real=37.500%, jugadores=2"),
                    said(server, null, "up stats"));
        }
    }

    @Test
    void a06StatusReportsServicesAndItems() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // Protection is set in memory only and status shows it ON, so status reads the live
            // config.
            server.plugin().getConfig().set("loss-protection.enabled", true);
            assertEquals(List.of("Estado de Upgrader", "Version: 1.0.0 | Idioma: es",
                    "API: OFF | Telemetria: OFF | Proteccion: ON",
                    "Items disponibles: " + server.plugin().itemRegistry().items().size()),
                    said(server, null, "up status"));
        }
    }

    @Test
    void a07HelpListsOnlyWhatTheSenderMayUse() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Steve");
            List<String> player = said(server, "Steve", "as Steve up ayuda");
            // A player sees 8 lines and the console 15, since help leaves out what the sender may
            // not use.
            assertEquals(8, player.size());
            assertEquals("[Upgrader] /up status - diagnostico del plugin.", player.get(6));
            List<String> console = said(server, null, "up ?");
            assertEquals(15, console.size());
            assertEquals("/up help - esta lista.", console.get(14));
        }
    }

    @Test
    void a08UnknownSubcommandGetsAHintThenTheHelp() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Steve");
            List<String> lines = said(server, "Steve", "as Steve up serch");
            assertEquals("[Upgrader] Subcomando desconocido: serch. Quizas quisiste decir /up search.", lines.get(0));
            assertEquals("[Upgrader] Comandos de Upgrader:", lines.get(1));
            // Steve may not reload, so no hint names it; the console may.
            assertEquals("[Upgrader] Subcomando desconocido: relaod.", said(server, "Steve", "as Steve up relaod").get(0));
            assertEquals("Subcomando desconocido: relaod. Quizas quisiste decir /up reload.",
                    said(server, null, "up relaod").get(0));
        }
    }

    @Test
    void a09GiveHandsOutTheUpgraderItem() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alex");
            assertEquals(List.of("Entregados 3 objeto(s) Upgrader a Alex."), said(server, null, "up give Alex 3"));
            assertEquals(List.of("[Upgrader] Has recibido 3 objeto(s) Upgrader."), server.sent("Alex"));
            // Alex's inventory was empty, so the three items land in slot 0 as one stack.
            ItemStack item = server.player("Alex").getInventory().getItem(0);
            assertEquals(3, item.getAmount());
            assertTrue(server.plugin().upgraderItem().isUpgrader(item));
        }
    }

    @Test
    void a10ReloadRereadsConfigAndReportsDataHealth() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            edit(server, "config.yml", "language: es", "language: en");
            Files.writeString(dir.resolve("pending-deliveries.yml"), "players: [unclosed\n");
            List<String> lines = said(server, null, "up reload");
            assertEquals("Upgrader reloaded.", lines.get(0));
            assertTrue(lines.get(1).contains("pending-deliveries.yml cannot be read or saved."), lines.get(1));
        }
    }

    @Test
    void a11ValueReportsTheValuationAndTheHandChance() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // A unit value of 3560 times 4 gives 14240, which is also the cost of asking for 4.
            assertEquals(List.of("Valor de Diamond (diamond)", "Valor unitario: 3560 | x4 = 14240",
                    "Origen: tabla por defecto | profundidad de receta: 0", "Rareza como objetivo: x1.00 (por defecto)",
                    "Coste de pedir 4: 14240"), said(server, null, "up value diamond 4"));
            assertEquals("Receta: 3x iron_ingot + 2x stick", said(server, null, "up value minecraft:iron-pickaxe").get(3));
            assertEquals(List.of("Material desconocido: notanitem"), said(server, null, "up value notanitem"));
            server.run("join Alex", "op Alex", "give Alex DIAMOND 10");
            // Ten diamonds at 3560 each make a stake of 35600, so asking for 3 iron ingots shows a
            // 70% chance.
            assertEquals("[Upgrader] Con lo que tienes en la mano (10x Diamond): 70.000% (apuesta 35600 / objetivo 831)",
                    said(server, "Alex", "as Alex up value iron_ingot 3").get(5));
        }
    }

    @Test
    void a12AuditReportsOffTheMainThreadAndRefusesASecondRun() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.plugin().getConfig().set("audit.targets", List.of("DIAMOND"));
            server.plugin().getConfig().set("audit.farm-costs.COBBLESTONE", 0.1);
            server.plugin().getConfig().set("audit.villager-books.books", List.of("Protección:3"));
            // The first audit runs in the background, so the second in the same batch is refused.
            assertEquals(List.of("Calculando el valor esperado de 1 parejas...",
                    "Ya hay una auditoria en marcha; espera a que termine."), said(server, null, "up audit", "up audit"));
            // The audit reports through the main thread, so the loop ticks up to 500 times, 10 ms
            // apart, until its summary line shows up.
            for (int i = 0; i < 500 && !server.output().contains("parejas pasan de EV"); i++) {
                server.tick(1);
                Thread.sleep(10L);
            }
            assertTrue(server.output().contains("! Cobblestone -> Diamond: EV "), server.output());
            assertTrue(server.output().contains("1 de 1 parejas pasan de EV 1.00."), server.output());
            // A book name keys do not allow is reported, not a failed command.
            assertTrue(server.output().contains("Entradas de audit ignoradas (no existen): Protección:3"), server.output());
        }
    }

    @Test
    void a13LangShowsTheLanguageAndItsFiles() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            List<String> lines = said(server, null, "up lang export");
            assertEquals("Idioma actual: es. Ficheros en lang/: ninguno", lines.get(0));
            assertTrue(lines.get(1).startsWith("Uso: /up lang export <es|en> [codigo]."), lines.get(1));
        }
    }

    @Test
    void a14LangExportWritesThenMergesOnlyNewKeys() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // The code PT is lower-cased to pt.yml.
            assertTrue(said(server, null, "up lang export en PT").get(0).startsWith("Idioma en exportado a lang/pt.yml ("));
            String line = "\"help-open\": \"&f/up &7- opens the Upgrader.\"\n";
            // Deleting one line from the export makes one text missing for the next run.
            edit(server, "lang/pt.yml", line, "");
            assertTrue(said(server, null, "up lang export en pt").get(0)
                    .startsWith("lang/pt.yml ya existia: se anadieron 1 textos nuevos"));
            // The missing text is appended at the end of the file, not put back in its place.
            assertTrue(Files.readString(dir.resolve("lang/pt.yml")).endsWith(line));
            assertEquals(List.of("lang/pt.yml ya existe y tiene todos los textos; no se cambio nada."),
                    said(server, null, "up lang export en pt"));
            // A code holding a character other than letters or an underscore is refused.
            assertEquals(List.of("Codigo de idioma no valido: p!. Usa letras como pt, fr o pt_br."),
                    said(server, null, "up lang export en p!"));
        }
    }

    @Test
    void a15AdminOpensTheAdminPanel() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alex", "op Alex");
            // Slot 13 of the admin panel holds a book.
            assertEquals(Material.BOOK, opens(server, "Alex", "up admin", "Admin Upgrader").getItem(13).getType());
        }
    }

    @Test
    void a16AdminSearchOpensTheFilteredItemBrowser() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alex", "op Alex");
            // Admin search joins its words into one filter, as the player search does.
            Inventory items = opens(server, "Alex", "up admin buscar diamond sword", "Admin Items");
            assertEquals(Material.DIAMOND_SWORD, items.getItem(0).getType());
            assertEquals(null, items.getItem(1));
        }
    }

    @Test
    void a17PendingListsUpToFifteenLines() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Steve", "kill Steve");
            // Steve is dead, so each of the 17 gives adds one pending entry.
            for (int i = 0; i < 17; i++) {
                server.run("up give Steve 1");
            }
            List<String> lines = said(server, null, "up pending steve");
            assertEquals(List.of("Entregas pendientes de Steve: 17 objeto(s).", "- [default] 1x 🎰 Upgrader"),
                    lines.subList(0, 2));
            assertEquals(List.of("... y 2 mas."), lines.subList(16, 17));
        }
    }

    @Test
    void a18PendingGiveHandsOverTheChosenGroups() throws Exception {
        try (TestServer server = groupedServer()) {
            // 40 items go pending in the default group, then 5 more after Steve dies in the
            // nether's group.
            server.run("join Steve", "kill Steve", "up give Steve 40", "respawn Steve", "tp Steve world_nether",
                    "kill Steve", "up give Steve 5", "respawn Steve");
            // give with no group delivers the default group only.
            assertEquals(List.of("Entregados 40 objeto(s) a Steve (grupo: default). Siguen pendientes: 5."),
                    said(server, null, "up pending Steve give"));
            assertEquals(List.of("Entregados 5 objeto(s) a Steve (grupo: nether). Siguen pendientes: 0."),
                    said(server, null, "up pending Steve dar todos"));
            // Both deliveries stacked in slot 0: 40 + 5 = 45.
            assertEquals(45, server.player("Steve").getInventory().getItem(0).getAmount());
        }
    }

    @Test
    void a19PendingClearAsksThenDeletes() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Steve", "kill Steve", "up give Steve 40");
            UUID id = server.player("Steve").getUniqueId();
            // Without confirm nothing is deleted; the reply names the count and the confirming
            // command.
            assertEquals(List.of("Esto borra para siempre 40 objeto(s) pendientes de Steve en todos los grupos de mundos."
                    + " Para confirmar: /up pending Steve clear confirm"), said(server, null, "up pending Steve clear"));
            assertEquals(List.of("Borrados 40 objeto(s) pendientes de Steve."),
                    said(server, null, "up pending Steve clear confirm"));
            // The file no longer holds Steve's UUID, so the whole entry was removed.
            assertFalse(Files.readString(dir.resolve("pending-deliveries.yml")).contains(id.toString()));
        }
    }

    @Test
    void a20TabCompletesEachPositionByPermission() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Steve", "join Alex", "kill Steve", "up give Steve 1");
            // A tab line starting with a player name completes as that player; without one, as the
            // console.
            assertEquals("help, buscar, search, claim, top, stats, status", tab(server, "Steve up "));
            assertEquals("search, stats, status", tab(server, "up s"));
            // Steve may not use admin, so he gets nothing past it.
            assertEquals("(no completions)", tab(server, "Steve up admin "));
            assertEquals("buscar, search", tab(server, "up admin "));
            // The lowercase a still matches Alex.
            assertEquals("Alex", tab(server, "up give a"));
            // Steve has pending items only in the default group, so that and all are offered.
            assertEquals("all, default", tab(server, "up pending Steve give "));
            assertEquals("confirm", tab(server, "up pending Steve clear "));
            assertEquals("last", tab(server, "up top "));
            assertEquals("diamond_block", tab(server, "up value diamond_bl"));
            assertEquals("es, en", tab(server, "up lang export "));
        }
    }

    /** A server where the nether is a world group of its own and nothing is claimed unasked. */
    private TestServer groupedServer() throws Exception {
        TestServer server = new TestServer(dir);
        server.plugin().getConfig().set("item-delivery.auto-claim", false);
        server.plugin().getConfig().set("safety.world-groups.nether", List.of("world_nether"));
        return server;
    }

    /** Runs the lines and returns what the console (name null) or the player was sent meanwhile. */
    static List<String> said(TestServer server, String name, String... lines) {
        // The inbox is cleared first, so only lines sent during these commands are returned.
        List<String> inbox = name == null ? server.console() : server.sent(name);
        inbox.clear();
        server.run(lines);
        // A copy is returned, so later commands do not change the list a test holds.
        return List.copyOf(inbox);
    }

    /** The completions the stand-in printed for a tab line. */
    static String tab(TestServer server, String line) {
        server.run("tab " + line);
        // The completions are the last line of the printed output; strip drops padding around
        // them.
        String[] printed = server.output().split("\n");
        return printed[printed.length - 1].strip();
    }

    /** Runs a player's command and returns the menu it opened, once its title is checked. */
    private static Inventory opens(TestServer server, String name, String command, String title) {
        server.run("as " + name + " " + command);
        // Colours are stripped before the title is compared.
        assertEquals(title, ChatColor.stripColor(server.player(name).getOpenInventory().getTitle()));
        return server.player(name).getOpenInventory().getTopInventory();
    }

    private void edit(TestServer server, String file, String from, String to) throws Exception {
        Path path = dir.resolve(file);
        String text = Files.readString(path);
        // The text to replace must exist, so an edit that matches nothing fails instead of writing
        // the file unchanged.
        assertTrue(text.contains(from), from);
        Files.writeString(path, text.replace(from, to));
    }

    /**
     * Writes stats.yml with totals, two players this week and one last week, then reloads it;
     * returns this week's key.
     */
    private String writeStats(TestServer server) throws Exception {
        // Week keys come from the store itself, so the test works on any date.
        String week = server.plugin().statsStore().currentSeasonKey();
        String last = server.plugin().statsStore().previousSeasonKey();
        String steve = UUID.randomUUID().toString();
        String alex = UUID.randomUUID().toString();
        // The file sets totals, two players this week and Alex alone last week, with no best-win
        // fields in last week's entry.
        Files.writeString(dir.resolve("stats.yml"), String.join("\n",
                "format-version: 2",
                "totals: {attempts: 8, successes: 3, expected-successes: 2.5}",
                "players:",
                "  " + steve + ": {name: Steve, attempts: 4, wins: 2}",
                "  " + alex + ": {name: Alex, attempts: 4, wins: 1}",
                "seasons:",
                "  " + week + ":",
                "    players:",
                "      " + steve + ": {name: Steve, attempts: 4, wins: 2, best-win-probability: 0.5,"
                        + " best-win-output: 1x diamond, score: 1.39}",
                "      " + alex + ": {name: Alex, attempts: 1, wins: 1, best-win-probability: 0.01,"
                        + " best-win-output: 1x netherite_ingot, score: 4.61}",
                "  " + last + ":",
                "    players:",
                "      " + alex + ": {name: Alex, attempts: 9, wins: 9}",
                ""));
        // The reload makes the store read the new stats.yml.
        server.run("up reload");
        return week;
    }
}
