/*
 * Tests the jobs of the Upgrader table as a player runs them through the stand-in console: staking
 * items, picking a target, paging, sorting and filtering the selector, categories, the prize amount,
 * the chance preview, rolling by roulette and slots, the risky-roll confirmation, the luck boost,
 * repeating the last bet, the loss-streak refund and the rare-win broadcast.
 */
package com.jaldevik.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Helpers are static and package-visible so MenuRulesTest can import them; each test opens its own
 * server under a JUnit temp dir and closes it through try-with-resources.
 */
class MenuTableTest {

    /** A roll's animation and result hold, in ticks, with room to spare. */
    static final int ROLL = 300;
    /** A sure win: every chance is raised to 100%. */
    private static final Object[] SURE_WIN = {"formula.base-multiplier", 10, "formula.max-probability", 1.0};

    /** A server in English with the config changes (path, value pairs) loaded, and Steve online. */
    static TestServer table(Path dir, Object... config) throws Exception {
        TestServer server = new TestServer(dir);
        FileConfiguration file = server.plugin().getConfig();
        // English is set so assertions can match the English message text.
        file.set("language", "en");
        // Pairs are read two at a time: an odd count fails with ArrayIndexOutOfBoundsException on
        // config[i + 1], and a key that is not a String fails with ClassCastException.
        for (int i = 0; i < config.length; i += 2) {
            file.set((String) config[i], config[i + 1]);
        }
        // The changes are written to config.yml in the server's dir before "up reload", so the
        // reload reads them; Steve joins only afterwards.
        file.save(dir.resolve("config.yml").toFile());
        // run returns the server itself, which is what lets calls chain, as in
        // run(...).tick(ROLL).
        return server.run("up reload", "join Steve");
    }

    /** Gives Steve the items and clicks them from his inventory into a slot of the open menu. */
    static void stake(TestServer server, String material, int amount, int slot) {
        server.run("give Steve " + material + " " + amount);
        ItemStack[] own = server.player("Steve").getInventory().getContents();
        int index = 0;
        // Material.valueOf needs the exact upper-case enum name. The loop stops at the first stack
        // of that material, so an older stack is moved instead of or together with the new items;
        // with no match it runs off the array end and throws.
        while (own[index] == null || own[index].getType() != Material.valueOf(material)) {
            index++;
        }
        // The 54-slot menu takes raw slots 0 to 53, the player's main rows (indices 9 to 35)
        // follow at 45 + index, and the hotbar (0 to 8) sits at 81 + index: index 0 maps to 81 and
        // index 9 to 54. The second click drops the cursor stack into the menu slot.
        server.run("click Steve " + (index < 9 ? 81 + index : 45 + index), "click Steve " + slot);
    }

    /** The item in a slot of Steve's open menu. */
    static ItemStack at(TestServer server, int slot) {
        // Returns null for an empty slot, which the selector loops below use as the end of the
        // list.
        return server.player("Steve").getOpenInventory().getTopInventory().getItem(slot);
    }

    /** The name and lore of an item, colours stripped. */
    static String text(ItemStack item) {
        // Fails if the item is null or has no lore, since String.join rejects a null list; because
        // parts are joined by " / ", split(" / ")[0] yields the display name.
        return ChatColor.stripColor(item.getItemMeta().getDisplayName() + " / " + String.join(" / ", item.getItemMeta().getLore()));
    }

    static String title(TestServer server) {
        return ChatColor.stripColor(server.player("Steve").getOpenInventory().getTitle());
    }

    static boolean said(TestServer server, String fragment) {
        // Searches every message sent so far, so a match can come from an earlier step; tests that
        // care about repeats count matching lines instead.
        return server.sent("Steve").stream().anyMatch(line -> line.contains(fragment));
    }

    static int count(TestServer server, Material material) {
        int total = 0;
        // Counts the player's own inventory, not the open menu, summing every stack of that
        // material and skipping empty slots.
        for (ItemStack item : server.player("Steve").getInventory().getContents()) {
            total += item != null && item.getType() == material ? item.getAmount() : 0;
        }
        return total;
    }

    @Test
    void stakedStacksReachTheBetAndComeBackOnClose(@TempDir Path dir) throws Exception {
        try (TestServer server = table(dir)) {
            server.run("as Steve up");
            // Stakes go to slots 20 and 28 rather than 19, so any input slot feeds the offer.
            stake(server, "COBBLESTONE", 32, 20);
            stake(server, "DIRT", 5, 28);
            server.run("as Steve up search gold ingot", "click Steve 0");
            assertTrue(text(at(server, 39)).contains("Offer: 32x Cobblestone + 5x Dirt"));
            server.run("close Steve");
            // Closing the menu gives back every staked item, 32 and 5.
            assertEquals(32, count(server, Material.COBBLESTONE));
            assertEquals(5, count(server, Material.DIRT));
        }
    }

    @Test
    void targetsArePickedFromPlainBookAndPotionRows(@TempDir Path dir) throws Exception {
        try (TestServer server = table(dir)) {
            server.run("as Steve up");
            stake(server, "COBBLESTONE", 64, 19);
            // Slot 14 opens the target selector.
            server.run("click Steve 14");
            assertEquals("Choose target", title(server));
            // The search command opens the selector with a filter; clicking slot 5 there picks
            // nothing, as the title shows.
            server.run("as Steve up search iron ingot", "click Steve 5");
            assertEquals("Choose target", title(server));
            server.run("click Steve 0");
            assertEquals(Material.IRON_INGOT, at(server, 23).getType());
            // Picking the target leaves the 64 staked cobblestone in slot 19 untouched.
            assertEquals(64, at(server, 19).getAmount());
            // Slot 23 reopens the selector, 52 clears the search filter, 50 opens the categories,
            // 22 picks one, and 0 takes its first entry.
            server.run("click Steve 23", "click Steve 52", "click Steve 50", "click Steve 22", "click Steve 0");
            assertEquals(Material.ENCHANTED_BOOK, at(server, 23).getType());
            // The same route through the categories with slot 23 in place of 22 leads to a potion.
            server.run("click Steve 14", "click Steve 50", "click Steve 23", "click Steve 0");
            assertEquals(Material.POTION, at(server, 23).getType());
        }
    }

    @Test
    void selectorPagesTurnWithinTheList(@TempDir Path dir) throws Exception {
        try (TestServer server = table(dir)) {
            // Slot 45 on the first page leaves the selector on page 1, as the next assertion
            // shows.
            server.run("as Steve up", "click Steve 14", "click Steve 45");
            // Only "Page 1/" is matched so the test does not depend on how many pages the list
            // has.
            assertTrue(text(at(server, 53)).contains("Page 1/"));
            for (int page = 2; page <= 3; page++) {
                // Page turns closer together than 50 ms are ignored.
                Thread.sleep(60);
                server.run("click Steve 53");
                assertTrue(text(at(server, 53)).contains("Page " + page + "/"));
            }
        }
    }

    @Test
    void sortAndFiltersRearrangeTheTargets(@TempDir Path dir) throws Exception {
        try (TestServer server = table(dir)) {
            server.run("as Steve up");
            stake(server, "COBBLESTONE", 64, 19);
            // Two clicks on slot 46, spaced by the 50 ms guard, bring the sort to multiplier,
            // highest first.
            server.run("click Steve 14", "click Steve 46");
            Thread.sleep(60);
            server.run("click Steve 46");
            assertTrue(text(at(server, 46)).contains("multiplier (highest first)"));
            assertEquals(Material.NETHER_STAR, at(server, 0).getType());
            Thread.sleep(60);
            // Slots 51 and 47 are toggled; the loop below checks their joint effect on every shown
            // row.
            server.run("click Steve 51");
            Thread.sleep(60);
            server.run("click Steve 47");
            // Stops at slot 45, where the control row begins, or at the first empty slot.
            for (int slot = 0; slot < 45 && at(server, slot) != null; slot++) {
                String row = text(at(server, slot));
                assertFalse(row.contains("Below the minimum"), row);
                // The regex pulls the number after "Multiplier: x"; if a row lacks it, replaceAll
                // returns the whole row and parseDouble throws, failing the test.
                assertTrue(Double.parseDouble(row.replaceAll(".*Multiplier: x([0-9.]+).*", "$1")) >= 2, row);
            }
            // A search with no matches leaves a filter in place for slot 52 to clear.
            server.run("as Steve up search zzz");
            Thread.sleep(60);
            server.run("click Steve 52");
            assertTrue(said(server, "Filter cleared."));
            // The nether star is still first after the clear, so the sort order outlives it.
            assertEquals(Material.NETHER_STAR, at(server, 0).getType());
        }
    }

    @Test
    void aCategoryNarrowsTheSelector(@TempDir Path dir) throws Exception {
        try (TestServer server = table(dir)) {
            // Slot 14 opens the selector and 50 the categories; the following click on slot 4
            // leaves the categories view open.
            server.run("as Steve up", "click Steve 14", "click Steve 50", "click Steve 4");
            assertEquals("Categories", title(server));
            server.run("click Steve 14");
            // After a category is chosen, the selector's slot 50 shows its icon.
            assertEquals(Material.DIAMOND_CHESTPLATE, at(server, 50).getType());
            for (int slot = 0; slot < 45 && at(server, slot) != null; slot++) {
                String id = at(server, slot).getType().name();
                // Every shown target is an armour piece, an elytra or a shield.
                assertTrue(id.matches(".*_(HELMET|CHESTPLATE|LEGGINGS|BOOTS)|ELYTRA|SHIELD"), id);
            }
        }
    }

    @Test
    void prizeAmountButtonsStayBetweenTheMinimumAndTheMaximum(@TempDir Path dir) throws Exception {
        try (TestServer server = table(dir)) {
            // Slot 24 with no input refuses with a message instead of setting an amount.
            server.run("as Steve up", "click Steve 24");
            assertTrue(said(server, "Place an input item first."));
            stake(server, "IRON_INGOT", 10, 19);
            server.run("as Steve up search iron ingot", "click Steve 0", "click Steve 15");
            // With 10 iron staked against iron, slot 15 sets the minimum of 11.
            assertTrue(said(server, "Amount set to the minimum: 11."));
            for (int i = 0; i < 5; i++) {
                // Each right-click on slot 34 adds 10: 11 + 5 × 10 = 61.
                server.run("click Steve 34 right");
            }
            assertEquals("Amount: 61", text(at(server, 25)).split(" / ")[0]);
            // A sixth right-click would give 71 but stops at 64, and slot 16 then takes one step
            // of 1 off, leaving 63.
            server.run("click Steve 34 right", "click Steve 16");
            assertEquals("Amount: 63", text(at(server, 25)).split(" / ")[0]);
            // Slot 33 changes the step, and slot 16 then lowers by 10: 63 becomes 53.
            server.run("click Steve 33", "click Steve 16");
            assertEquals("Amount: 53", text(at(server, 25)).split(" / ")[0]);
            // A middle click on the amount display puts it back to the minimum of 11.
            server.run("click Steve 25 middle");
            assertEquals("Amount: 11", text(at(server, 25)).split(" / ")[0]);
            server.run("click Steve 24");
            // Slot 24 sets the maximum, here a full stack.
            assertTrue(said(server, "Amount set to 64"));
        }
    }

    @Test
    void thePreviewWarnsOfAChanceBelowTheMinimum(@TempDir Path dir) throws Exception {
        try (TestServer server = table(dir)) {
            server.run("as Steve up");
            assertTrue(text(at(server, 39)).contains("Input and target required."));
            stake(server, "DIRT", 1, 19);
            server.run("as Steve up search nether star", "click Steve 0");
            // A chance below the minimum replaces the roll button with a barrier.
            assertEquals(Material.BARRIER, at(server, 39).getType());
            assertTrue(text(at(server, 39)).contains("Chance below the minimum (0.100%)"));
            assertTrue(text(at(server, 32)).contains("Chance: 0.100%"));
            server.run("click Steve 39");
            assertTrue(said(server, "The chance is too low"));
            // The refused roll leaves the one dirt in slot 19.
            assertEquals(1, at(server, 19).getAmount());
        }
    }

    @Test
    void rollsByRouletteAndSlotsSettleTheBet(@TempDir Path dir) throws Exception {
        try (TestServer server = table(dir, SURE_WIN)) {
            server.run("as Steve up");
            stake(server, "IRON_INGOT", 2, 19);
            // Slot 39 rolls on the roulette.
            server.run("as Steve up search gold ingot", "click Steve 0", "click Steve 39");
            assertEquals("Upgrader Roulette", title(server));
            // Slot 40 holds a clock while the roll runs; the repeat test shows it turns into a
            // repeater afterwards.
            assertEquals(Material.CLOCK, at(server, 40).getType());
            server.tick(ROLL);
            // Two iron for one gold at a raised chance of 100% wins.
            assertTrue(said(server, "You won: 1x Gold Ingot. Chance: 100.000%"));
            assertEquals(1, count(server, Material.GOLD_INGOT));
            assertEquals("Upgrader", title(server));
            // After the roll the main menu returns with the target still in slot 23.
            assertEquals(Material.GOLD_INGOT, at(server, 23).getType());
            stake(server, "IRON_INGOT", 2, 19);
            // The cooldown is changed in memory between rolls, and slot 41, the slots button, is
            // then refused.
            server.plugin().getConfig().set("cooldown-seconds", 3600);
            server.run("click Steve 41");
            assertTrue(said(server, "before trying again."));
            server.plugin().getConfig().set("cooldown-seconds", 0);
            server.run("click Steve 41");
            assertEquals("Upgrader Slots", title(server));
            server.tick(ROLL);
            // Both rolls won, so one gold each, and all four staked iron are spent.
            assertEquals(2, count(server, Material.GOLD_INGOT));
            assertEquals(0, count(server, Material.IRON_INGOT));
        }
    }

    @Test
    void aRiskyRollWaitsForASecondClickOnTheSameButton(@TempDir Path dir) throws Exception {
        // A zero minimum delay lets an immediate second click confirm.
        try (TestServer server = table(dir, "confirm.min-delay-millis", 0)) {
            server.run("as Steve up");
            stake(server, "DIRT", 64, 19);
            // A full stack of dirt for gold is a risky roll, so the first click only arms.
            server.run("as Steve up search gold ingot", "click Steve 0", "click Steve 39");
            assertTrue(said(server, "Risky upgrade. Click the same button again within 5s to roll."));
            assertEquals(Material.ORANGE_CONCRETE, at(server, 39).getType());
            // Clicking the other roll button disarms slot 39 and arms slot 41 in its place.
            server.run("click Steve 41");
            assertEquals(Material.LIME_DYE, at(server, 39).getType());
            assertEquals(Material.ORANGE_CONCRETE, at(server, 41).getType());
            server.run("click Steve 41");
            assertEquals("Upgrader Slots", title(server));
        }
    }

    @Test
    void aLuckChargeIsUsedWhenItHelpsAndChargesAreEarned(@TempDir Path dir) throws Exception {
        // One charge per win and per loss means the roll below earns one whatever the outcome, and
        // a minimum value of 0 lets any offer use a charge.
        try (TestServer server = table(dir, "luck-boost.earn.wins-per-charge", 1,
                "luck-boost.earn.losses-per-charge", 1, "luck-boost.min-input-value", 0)) {
            // A total of 2 after one charge is used and one earned means Steve holds two charges
            // at the roll, so these clicks with 32 emeralds must leave him with them.
            server.run("give Steve EMERALD 32", "as Steve up", "click Steve 49", "click Steve 31", "click Steve 31", "click Steve 49");
            stake(server, "COBBLESTONE", 64, 19);
            server.run("as Steve up search bee nest", "click Steve 0");
            // The luck button in slot 38 says the charge will be used on this roll.
            assertTrue(text(at(server, 38)).contains("(will be used)"));
            server.run("click Steve 38");
            assertTrue(said(server, "Luck boost: disabled."));
            // Gray dye marks the boost as disabled.
            assertEquals(Material.GRAY_DYE, at(server, 38).getType());
            // Re-enables the boost, then rolls.
            server.run("click Steve 38", "click Steve 39");
            assertTrue(said(server, "Used one luck charge."));
            server.tick(ROLL);
            assertTrue(said(server, "You earned 1 luck charge(s). Total: 2."));
        }
    }

    @Test
    void repeatTakesTheSameItemsFromTheInventoryAndRolls(@TempDir Path dir) throws Exception {
        try (TestServer server = table(dir, SURE_WIN)) {
            // Set in memory after load, so the repeat click that follows a roll is not held back
            // by a cooldown.
            server.plugin().getConfig().set("cooldown-seconds", 0);
            server.run("as Steve up");
            stake(server, "IRON_INGOT", 2, 19);
            // The two extra iron are the items the repeat takes.
            server.run("give Steve IRON_INGOT 2", "as Steve up search gold ingot", "click Steve 0", "click Steve 39");
            server.tick(ROLL);
            assertEquals(Material.REPEATER, at(server, 40).getType());
            // Repeat takes 2 iron from the inventory and starts a roulette roll at once.
            server.run("click Steve 40");
            assertEquals("Upgrader Roulette", title(server));
            assertEquals(0, count(server, Material.IRON_INGOT));
            server.tick(ROLL);
            // No iron left now, so the second repeat is refused and names what is missing.
            server.run("click Steve 40");
            assertTrue(said(server, "You don't have the same items in your inventory to repeat: 2x Iron Ingot"));
            // Two wins, one gold each.
            assertEquals(2, count(server, Material.GOLD_INGOT));
        }
    }

    @Test
    void theLossStreakRefundsTheOffer(@TempDir Path dir) throws Exception {
        // Same losing setup as in MenuRulesTest, but with a minimum value of 0 even one dirt
        // counts toward the streak.
        try (TestServer server = table(dir, "formula.min-probability", 0.0, "formula.base-multiplier", 0.0001,
                "confirm.enabled", false, "cooldown-seconds", 0, "loss-protection.enabled", true,
                "loss-protection.after-consecutive-losses", 2, "loss-protection.min-input-value", 0)) {
            server.run("as Steve up");
            stake(server, "DIRT", 1, 19);
            // The extra dirt is for the repeat roll.
            server.run("give Steve DIRT 1", "as Steve up search nether star", "click Steve 0", "click Steve 39");
            server.tick(ROLL);
            assertTrue(said(server, "You failed."));
            // The repeat rolls a second loss, which reaches the streak of 2.
            server.run("click Steve 40");
            server.tick(ROLL);
            assertTrue(said(server, "Protection activated after 2 consecutive losses. Your offer was returned."));
            // Two dirt were given, both staked and lost, and one comes back as the refunded offer.
            assertEquals(1, count(server, Material.DIRT));
        }
    }

    @Test
    void aRareWinIsBroadcastToEveryone(@TempDir Path dir) throws Exception {
        // A threshold of 1.0 makes even a 100% win rare, and a minimum value of 0 lets two iron
        // qualify.
        try (TestServer server = table(dir, "formula.base-multiplier", 10, "formula.max-probability", 1.0,
                "rare-win.threshold", 1.0, "rare-win.min-input-value", 0)) {
            // Alex joins only to receive the broadcast.
            server.run("join Alex", "as Steve up");
            stake(server, "IRON_INGOT", 2, 19);
            server.run("as Steve up search gold ingot", "click Steve 0", "click Steve 39");
            server.tick(ROLL);
            assertTrue(server.sent("Alex").contains("[Upgrader] Steve won 1x Gold Ingot with only 100.000% chance!"));
            assertTrue(server.output().contains("A firework exploded"));
        }
    }
}
