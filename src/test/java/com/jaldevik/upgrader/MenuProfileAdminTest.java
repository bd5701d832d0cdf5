/*
 * Tests the profile side of the menu (luck charges, skip animation, cosmetics and their unlocks,
 * history, season ranking) and the admin panel with its item browser, driven by clicks on the
 * stand-in server. Wins come from real 70% rolls (64 iron ingots for a cobblestone) repeated until
 * one lands, and earlier wins from a stats.yml written before the start.
 */
package com.jaldevik.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts a TestServer in its own temporary directory, usually switched to English with
 * no roll cooldown, then runs commands as players and clicks menu slots by number. It checks what
 * the open inventory shows, the chat sent, the output, config.yml and the stored settings. Config
 * changes go through plain text replacement in config.yml followed by a reload, so they depend on
 * the bundled file holding the replaced lines word for word, comments included. Wins come from
 * repeated real rolls, so the checks are written to hold whether a roll wins or loses.
 */
class MenuProfileAdminTest {

    /** Steve's offline-mode id, for a stats.yml written before he joins. */
    private static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";

    /** The server in English without a roll cooldown, after the given lines. */
    private static TestServer start(Path dir, String... lines) throws Exception {
        // The pairs switch the bundled Spanish to English, so message checks match English texts,
        // and drop the three-second cooldown so rolls can follow one another; the given lines run
        // after that reload.
        return edit(new TestServer(dir), dir, "\nlanguage: es\n", "\nlanguage: en\n",
                "\ncooldown-seconds: 3\n", "\ncooldown-seconds: 0\n").run(lines);
    }

    /** Replaces text in config.yml (pairs: old, new), then reloads the plugin. */
    private static TestServer edit(TestServer server, Path dir, String... pairs) throws Exception {
        // String.replace changes every match and does nothing when the old text is absent, so a
        // pair that no longer matches leaves the setting as it was, with no error.
        String config = Files.readString(dir.resolve("config.yml"));
        for (int i = 0; i < pairs.length; i += 2) {
            config = config.replace(pairs[i], pairs[i + 1]);
        }
        Files.writeString(dir.resolve("config.yml"), config);
        return server.run("up reload");
    }

    /** What a slot of the open view shows: type, name and lore, colours stripped; "" when empty. */
    private static String shown(TestServer server, String name, int slot) {
        // The top inventory is the menu the player has open; with no menu it is the crafting grid,
        // as the language test checks.
        ItemStack item = server.player(name).getOpenInventory().getTopInventory().getItem(slot);
        // An empty slot gives ""; the lore prints as a bracketed list, which the matches and
        // startsWith checks rely on.
        return item == null ? "" : ChatColor.stripColor(item.getType() + " " + item.getItemMeta().getDisplayName()
                + " " + item.getItemMeta().getLore());
    }

    private static boolean got(TestServer server, String name, String text) {
        // Looks through everything sent to the player so far, so an earlier match still counts.
        return server.sent(name).stream().anyMatch(message -> message.contains(text));
    }

    private static long count(String text, String part) {
        // Quoting makes the part literal, and limit -1 keeps trailing empty pieces, so pieces
        // minus one counts occurrences: "a-b-" split on "-" gives a, b and "", so 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1L;
    }

    /** Opens the menu, the profile and then the profile button at the slot. */
    private static TestServer profile(TestServer server, String name, int slot) {
        // Slot 49 of the main menu opens the profile, as the first test shows.
        return server.run("as " + name + " up", "click " + name + " 49", "click " + name + " " + slot);
    }

    /** One roll of 64 of the stake for a cobblestone from an emptied inventory, clicked and played out. */
    private static void roll(TestServer server, String name, String stake) {
        // Clearing first leaves only the 64 given items, so nothing left from an earlier roll can
        // change the stake.
        server.player(name).getInventory().clear();
        // 300 ticks let each roll play out before the next call.
        server.run("give " + name + " " + stake + " 64", "as " + name + " up", "click " + name + " 81",
                "click " + name + " 19", "as " + name + " up search cobblestone", "click " + name + " 0",
                "click " + name + " 39").tick(300);
    }

    /** Rolls until one of the rolls wins (each wins 70% of the time). */
    private static void rollUntilWin(TestServer server, String name) {
        // Counts the wins already announced, then rolls until that count grows, at most 30 times;
        // at 70% a win, thirty losses in a row have a chance of 0.3^30, about 2e-16.
        long wins = count(server.sent(name).toString(), "You won");
        for (int i = 0; i < 30 && count(server.sent(name).toString(), "You won") == wins; i++) {
            roll(server, name, "IRON_INGOT");
        }
        assertTrue(count(server.sent(name).toString(), "You won") > wins);
    }

    @Test
    void profileShowsStatsAndSellsALuckCharge(@TempDir Path dir) throws Exception {
        // On the profile, slot 20 shows the stats and slot 31 is the luck-charge button.
        try (TestServer server = start(dir, "join Steve", "give Steve EMERALD 20", "as Steve up", "click Steve 49")) {
            assertTrue(shown(server, "Steve", 20).contains("Attempts: 0"));
            server.run("click Steve 31");
            assertTrue(got(server, "Steve", "Bought one luck charge. Total: 1."));
            // One charge costs 16 emeralds: 20 minus 16 leaves 4, too few for the second click.
            assertEquals(4, server.player("Steve").getInventory().getItem(0).getAmount());
            assertTrue(shown(server, "Steve", 31).contains("Luck charges: 1"));
            server.run("click Steve 31");
            assertTrue(got(server, "Steve", "You need 16x Emerald to buy one charge."));
            // The refused second click leaves the stored count at 1.
            assertEquals(1, server.plugin().playerSettingsStore().luckBoosts(server.player("Steve").getUniqueId()));
            // Slot 49 on the profile leads back to the main menu titled Upgrader.
            server.run("click Steve 49");
            assertEquals("Upgrader", ChatColor.stripColor(server.player("Steve").getOpenInventory().getTitle()));
        }
    }

    @Test
    void luckChargeIsNotSoldAtTheCapOrWhenTurnedOff(@TempDir Path dir) throws Exception {
        try (TestServer server = start(dir, "join Steve", "give Steve EMERALD 64", "as Steve up", "click Steve 49")) {
            // With max-charges lowered to 1, the first click buys and the second is refused at the
            // cap: 64 minus 16 leaves 48.
            edit(server, dir, "max-charges: 10", "max-charges: 1").run("click Steve 31", "click Steve 31");
            assertTrue(got(server, "Steve", "maximum luck charges (1)"));
            assertEquals(48, server.player("Steve").getInventory().getItem(0).getAmount());
            // The replaced text includes the comment line above enabled, since several sections
            // share the line "enabled: true".
            edit(server, dir, "max-charges: 1", "max-charges: 10", "Players may buy charges.\n    enabled: true",
                    "Players may buy charges.\n    enabled: false").run("click Steve 31");
            assertTrue(got(server, "Steve", "Buying charges is disabled."));
            edit(server, dir, "Turn luck charges on.\n  enabled: true", "Turn luck charges on.\n  enabled: false").run("click Steve 31");
            assertTrue(got(server, "Steve", "The luck boost is disabled on this server."));
            // Neither refused click took any emeralds.
            assertEquals(48, server.player("Steve").getInventory().getItem(0).getAmount());
        }
    }

    @Test
    void skipAnimationShowsTheResultAtOnce(@TempDir Path dir) throws Exception {
        try (TestServer server = profile(start(dir, "join Steve", "op Steve", "join Alex"), "Alex", 40)) {
            // Without upgrader.skipanimation the button is missing and does nothing.
            assertEquals("", shown(server, "Alex", 40));
            assertFalse(got(server, "Alex", "Skip animation"));
            // Steve is opped, so his click on slot 40 turns skip on, shown by the lime dye.
            profile(server, "Steve", 40);
            assertTrue(got(server, "Steve", "Skip animation: enabled."));
            assertTrue(shown(server, "Steve", 40).startsWith("LIME_DYE"));
            // No ticks follow the roll's start, yet slot 40 already says YOU, so the result was
            // shown at once.
            server.run("give Steve IRON_INGOT 64", "click Steve 49", "click Steve 81", "click Steve 19",
                    "as Steve up search cobblestone", "click Steve 0", "click Steve 39");
            assertTrue(shown(server, "Steve", 40).contains("YOU "));
        }
    }

    @Test
    void cosmeticStylesArePickedOnlyOnceUnlocked(@TempDir Path dir) throws Exception {
        // Slot 22 opens the particle page; the two clicks give exactly one message, the locked
        // refusal, and nothing else is sent.
        try (TestServer server = profile(start(dir, "join Steve"), "Steve", 22).run("click Steve 11", "click Steve 16")) {
            assertEquals(List.of("[Upgrader] That cosmetic is still locked."), server.sent("Steve"));
            // Slot 10 picks the first particle, the one a locked choice falls back to; back on the
            // profile, 24 opens the fireworks and 10 picks Aqua.
            server.run("click Steve 10", "click Steve 49", "click Steve 24", "click Steve 10");
            assertTrue(got(server, "Steve", "Selected particle: Happy Villager."));
            assertTrue(got(server, "Steve", "Selected firework: Aqua."));
        }
    }

    @Test
    void unlockThresholdsCountWinsOfTheStyleRisk(@TempDir Path dir) throws Exception {
        // Steve's wins by risk are 5 low, 4 medium and 3 extreme, none high; the stored legendary
        // particle is not yet unlocked.
        Files.writeString(dir.resolve("stats.yml"), "format-version: 2\nplayers:\n  " + STEVE
                + ":\n    name: Steve\n    attempts: 12\n    wins: {total: 12, low: 5, medium: 4, extreme: 3}\n");
        Files.writeString(dir.resolve("player-settings.yml"), "players:\n  " + STEVE + ":\n    particle-style: legendary\n");
        try (TestServer server = start(dir, "join Steve", "as Steve up", "click Steve 49")) {
            // A stored style that is still locked falls back to the first one.
            assertTrue(shown(server, "Steve", 22).contains("Style: Happy Villager"));
            // Each locked style shows its risk's wins against the threshold, such as 4 of the 5
            // medium wins needed; the style at slot 11 is Sparks, unlocked by the 5 low wins.
            server.run("click Steve 22");
            assertTrue(shown(server, "Steve", 11).startsWith("FIREWORK_STAR"));
            assertTrue(shown(server, "Steve", 12).contains("Locked: 4/5 Medium wins."));
            assertTrue(shown(server, "Steve", 13).contains("Locked: 0/5 High wins."));
            assertTrue(shown(server, "Steve", 14).startsWith("SOUL_LANTERN"));
            assertTrue(shown(server, "Steve", 15).contains("Locked: 3/8 Extreme wins."));
        }
    }

    @Test
    void myFireworksOffMeansNoRocket(@TempDir Path dir) throws Exception {
        try (TestServer server = start(dir, "join Steve")) {
            rollUntilWin(server, "Steve");
            // Counts the rockets from the first win; the later win must add none.
            long rockets = count(server.output(), "A firework exploded");
            assertTrue(rockets > 0);
            // Slot 24 opens the firework page, where slot 48 toggles the player's own win
            // fireworks.
            profile(server, "Steve", 24).run("click Steve 48");
            assertTrue(got(server, "Steve", "Your win fireworks are now disabled."));
            assertTrue(shown(server, "Steve", 48).startsWith("GRAY_DYE"));
            server.run("close Steve");
            rollUntilWin(server, "Steve");
            assertEquals(rockets, count(server.output(), "A firework exploded"));
        }
    }

    @Test
    void fifthLowRiskWinUnlocksSparksAndLime(@TempDir Path dir) throws Exception {
        // Four low wins are stored, so the next low-risk win is the fifth and crosses the unlock
        // threshold.
        Files.writeString(dir.resolve("stats.yml"), "format-version: 2\nplayers:\n  " + STEVE
                + ":\n    name: Steve\n    attempts: 4\n    wins: {total: 4, low: 4}\n");
        try (TestServer server = start(dir, "join Steve")) {
            rollUntilWin(server, "Steve");
            assertTrue(got(server, "Steve", "You unlocked particle: Sparks."));
            assertTrue(got(server, "Steve", "You unlocked firework: Lime."));
            profile(server, "Steve", 22).run("click Steve 11");
            assertTrue(got(server, "Steve", "Selected particle: Sparks."));
        }
    }

    @Test
    void historyShowsTheRollsNewestFirst(@TempDir Path dir) throws Exception {
        // Slot 38 opens the history; before any roll, slot 22 holds the empty-state item.
        try (TestServer server = profile(start(dir, "join Steve"), "Steve", 38)) {
            assertTrue(shown(server, "Steve", 22).contains("No history"));
            roll(server, "Steve", "IRON_INGOT");
            // Different stakes tell the two entries apart; the iron block roll, made last, is
            // listed first at slot 10, and no third entry exists.
            roll(server, "Steve", "IRON_BLOCK");
            profile(server, "Steve", 38);
            assertTrue(shown(server, "Steve", 10).contains("Offer: 64x Iron Block, Prize: 1x cobblestone"));
            assertTrue(shown(server, "Steve", 11).matches("COBBLESTONE (Win|Loss) \\[Offer: 64x Iron Ingot, .*"));
            assertEquals("", shown(server, "Steve", 12));
        }
    }

    @Test
    void seasonRanksEveryoneWhoRolledThisWeek(@TempDir Path dir) throws Exception {
        // Slot 42 opens the season ranking, empty before anyone has rolled.
        try (TestServer server = profile(start(dir, "join Steve", "join Alex"), "Alex", 42)) {
            assertTrue(shown(server, "Alex", 22).contains("No ranking"));
            for (String name : List.of("Steve", "Alex")) {
                roll(server, name, "IRON_INGOT");
            }
            profile(server, "Alex", 42);
            assertTrue(shown(server, "Alex", 4).contains("Closes in: "));
            // Each player rolled once and either may have won, so both names are accepted for
            // first place.
            assertTrue(shown(server, "Alex", 10).matches("PLAYER_HEAD #1 (Steve|Alex) \\[Attempts: 1, .*"));
            assertTrue(shown(server, "Alex", 11).startsWith("PLAYER_HEAD #2 "));
        }
    }

    @Test
    void adminLanguageIsSavedWithTheComments(@TempDir Path dir) throws Exception {
        // No start helper here, so the config is still Spanish; slot 24 of the admin panel
        // switches the global language to English.
        try (TestServer server = new TestServer(dir).run("join Steve", "op Steve", "as Steve up admin", "click Steve 24")) {
            assertTrue(got(server, "Steve", "Global language updated."));
            assertTrue(shown(server, "Steve", 24).startsWith("LIME_CONCRETE English"));
            // The file is written back with its comments kept, so the whitelist comment is still
            // there.
            String config = Files.readString(dir.resolve("config.yml"));
            assertTrue(config.contains("\nlanguage: en\n"));
            assertTrue(config.contains("# Items allowed in whitelist mode"));
            // Without any admin node the click is refused and the panel closes.
            server.run("deop Steve", "click Steve 20");
            assertTrue(got(server, "Steve", "You do not have permission."));
            // CRAFTING is the player's own inventory view, so the panel is closed.
            assertEquals("CRAFTING", server.player("Steve").getOpenInventory().getTopInventory().getType().name());
        }
    }

    @Test
    void adminAllowsBlocksAndResetsTheHeldItem(@TempDir Path dir) throws Exception {
        // Slot 31 with an empty main hand is refused; holding diamonds, the same slot blocks the
        // held item.
        try (TestServer server = start(dir, "join Steve", "op Steve", "as Steve up admin", "click Steve 31")) {
            assertTrue(got(server, "Steve", "Hold an item in your main hand first."));
            server.run("give Steve DIAMOND 3", "click Steve 31");
            assertTrue(got(server, "Steve", "Diamond is now blocked in the Upgrader."));
            assertFalse(server.plugin().itemRegistry().isAllowed(Material.DIAMOND));
            assertTrue(shown(server, "Steve", 13).contains("The item in your hand is not allowed."));
            server.run("click Steve 29", "click Steve 29");
            assertTrue(got(server, "Steve", "Diamond is now allowed in the Upgrader."));
            String config = Files.readString(dir.resolve("config.yml"));
            // Allowing DIAMOND takes it off the blocked list, and the saved file keeps a comment
            // line right after the allowed list.
            assertTrue(config.contains("allowed-items:\n- DIAMOND\n# "));
            assertTrue(config.contains("blocked-items: []"));
            // Slot 33 resets the held item, removing it from both lists.
            server.run("click Steve 33");
            assertTrue(got(server, "Steve", "Diamond now uses the default rule again."));
            assertEquals(List.of(), server.plugin().getConfig().getStringList("allowed-items"));
        }
    }

    @Test
    void adminWhitelistModeLeavesOnlyAllowedItems(@TempDir Path dir) throws Exception {
        // Slot 40 toggles the list mode, which is saved to config.yml.
        try (TestServer server = start(dir, "join Steve", "op Steve", "as Steve up admin", "click Steve 40")) {
            assertTrue(got(server, "Steve", "Whitelist mode enabled."));
            assertTrue(shown(server, "Steve", 40).startsWith("GOLD_BLOCK"));
            assertTrue(Files.readString(dir.resolve("config.yml")).contains("\nitem-list-mode: whitelist\n"));
            // With the allowed list empty, the item search reached through slots 49 and 14 finds
            // nothing.
            server.run("click Steve 49", "click Steve 14");
            assertTrue(shown(server, "Steve", 22).contains("No results"));
        }
    }

    @Test
    void adminEffectSwitchesAreSavedAndShown(@TempDir Path dir) throws Exception {
        // Slots 50, 51 and 52 each turn one effect off: fireworks, sounds and particles.
        try (TestServer server = start(dir, "join Steve", "op Steve", "as Steve up admin", "click Steve 50",
                "click Steve 51", "click Steve 52")) {
            assertTrue(got(server, "Steve", "Win fireworks updated."));
            assertTrue(got(server, "Steve", "Sounds updated."));
            assertTrue(got(server, "Steve", "Particles updated."));
            assertTrue(shown(server, "Steve", 13).contains("Sounds: disabled, Particles: disabled, Fireworks: disabled"));
            String config = Files.readString(dir.resolve("config.yml"));
            // Each check pairs the comment with the key, since all three sections use enabled.
            assertTrue(config.contains("# Play sounds.\n  enabled: false") && config.contains("# Show particles.\n  enabled: false")
                    && config.contains("# Launch fireworks.\n  enabled: false"));
            // A real win with fireworks off must launch no rocket.
            rollUntilWin(server, "Steve");
            assertFalse(server.output().contains("A firework exploded"));
        }
    }

    @Test
    void adminStatusAndStatsToChat(@TempDir Path dir) throws Exception {
        try (TestServer server = start(dir, "join Steve", "op Steve", "as Steve up admin", "click Steve 45")) {
            // Slot 13 summarizes the settings, where blacklist mode reads as everything except
            // blocked; slot 45 posts the stats to chat.
            assertTrue(shown(server, "Steve", 13).contains("[Language: en, Mode: everything except blocked, Sounds: enabled"));
            assertTrue(got(server, "Steve", "[Upgrader] Upgrader stats: attempts=0, "));
        }
    }

    @Test
    void adminReloadRereadsConfig(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir).run("join Steve", "op Steve", "as Steve up admin")) {
            Path config = dir.resolve("config.yml");
            Files.writeString(config, Files.readString(config).replace("\nlanguage: es\n", "\nlanguage: en\n"));
            // The file was edited behind the plugin's back; slot 48 reloads it, after which the
            // language button shows English.
            server.run("click Steve 48");
            assertTrue(got(server, "Steve", "Upgrader reloaded."));
            assertTrue(shown(server, "Steve", 24).startsWith("LIME_CONCRETE English"));
        }
    }

    @Test
    void adminItemBrowserClickModes(@TempDir Path dir) throws Exception {
        try (TestServer server = start(dir, "join Steve", "op Steve", "as Steve up admin search bedrock")) {
            // The search opens the item browser at once; bedrock starts blocked by the
            // creative-only default.
            assertTrue(shown(server, "Steve", 0).contains("Status: blocked as creative"));
            // Right click blocks in the default mode; middle click returns the item to the default
            // rule.
            server.run("click Steve 0 right");
            assertTrue(got(server, "Steve", "Bedrock is now blocked in the Upgrader."));
            assertTrue(shown(server, "Steve", 0).contains("Status: blocked,"));
            server.run("click Steve 0 middle");
            assertTrue(got(server, "Steve", "Bedrock now uses the default rule again."));
            // In the allow mode a right click allows; empty slots and paging past the end do nothing.
            server.run("click Steve 50", "click Steve 0 right", "click Steve 30", "click Steve 53", "click Steve 48");
            assertTrue(shown(server, "Steve", 0).contains("Status: explicitly allowed"));
            assertTrue(shown(server, "Steve", 53).contains("Page 1/1"));
            assertTrue(got(server, "Steve", "Use /up admin search <text> to search items."));
            assertEquals(List.of("BEDROCK"), server.plugin().getConfig().getStringList("allowed-items"));
            server.run("click Steve 49", "click Steve 22", "click Steve 45");
            assertTrue(shown(server, "Steve", 45).contains("Page 1/"));
            // Without op the click is refused and the browser closes, leaving slot 0 of the
            // player's own view empty.
            server.run("deop Steve", "click Steve 0");
            assertTrue(got(server, "Steve", "You do not have permission."));
            assertNull(server.player("Steve").getOpenInventory().getTopInventory().getItem(0));
        }
    }
}
