/*
 * Tests the rules the Upgrader table rests on: why an offered item is refused, how the prize
 * amount is bounded, the window of the risky-roll confirmation, and the loss-streak refund.
 */
package com.jaldevik.upgrader;

import static com.jaldevik.upgrader.MenuTableTest.ROLL;
import static com.jaldevik.upgrader.MenuTableTest.at;
import static com.jaldevik.upgrader.MenuTableTest.count;
import static com.jaldevik.upgrader.MenuTableTest.said;
import static com.jaldevik.upgrader.MenuTableTest.stake;
import static com.jaldevik.upgrader.MenuTableTest.table;
import static com.jaldevik.upgrader.MenuTableTest.text;
import static com.jaldevik.upgrader.MenuTableTest.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.item.BundleItemMeta;

/**
 * Borrows the server builder, the slot readers and ROLL from MenuTableTest, so every test here
 * opens its own server in a fresh JUnit temp dir and reads the open menu the same way those tests
 * do.
 */
class MenuRulesTest {

    /** Puts the item into a slot of Steve's hotbar and clicks it into input slot 19. */
    private static void offer(TestServer server, ItemStack item, int hotbar) {
        // setItem replaces whatever was in that hotbar slot, so each call should use a different
        // hotbar index.
        server.player("Steve").getInventory().setItem(hotbar, item);
        // Hotbar slots sit below the 54-slot menu, at raw slots 81 to 89, so hotbar 3 is raw 84;
        // the first click lifts the item onto the cursor and the second drops it on input slot 19.
        server.run("click Steve " + (81 + hotbar), "click Steve 19");
    }

    @Test
    void refusedItemsGoBackWithTheirReason(@TempDir Path dir) throws Exception {
        try (TestServer server = table(dir)) {
            // "up give" puts the Upgrader item itself in hotbar slot 0 (raw 81), so the first
            // offer is the table's own item.
            server.run("up give Steve", "as Steve up", "click Steve 81", "click Steve 19");
            assertTrue(said(server, "That item cannot be used in the Upgrader."));
            // The refused item is back in the very slot it came from, not just somewhere in the
            // inventory.
            assertEquals(Material.NETHER_STAR, server.player("Steve").getInventory().getItem(0).getType());
            offer(server, new ItemStack(Material.BEDROCK), 1);
            // said only proves presence, so counting is needed here: one refusal message for the
            // Upgrader item and one for the bedrock gives 2.
            assertEquals(2, server.sent("Steve").stream().filter(line -> line.contains("cannot be used")).count());

            // A bundle holding one dirt is the container with contents.
            ItemStack bundle = new ItemStack(Material.BUNDLE);
            BundleItemMeta filled = (BundleItemMeta) bundle.getItemMeta();
            filled.addItem(new ItemStack(Material.DIRT));
            bundle.setItemMeta(filled);
            offer(server, bundle, 2);
            assertTrue(said(server, "You cannot offer containers with items inside"));

            ItemStack custom = new ItemStack(Material.STICK);
            ItemMeta meta = custom.getItemMeta();
            // Tags the stick with a key in a namespace other than the plugin's, which is what the
            // custom-item refusal is checked against.
            meta.getPersistentDataContainer().set(new NamespacedKey("otherplugin", "id"), PersistentDataType.BYTE, (byte) 1);
            custom.setItemMeta(meta);
            offer(server, custom, 3);
            assertTrue(said(server, "Custom items from other plugins cannot be used"));
            assertNull(at(server, 19));
            // Each refused item was a single item and all four are back, so 1 + 1 + 1 + 1 = 4:
            // nothing was lost or duplicated.
            assertEquals(4, count(server, Material.NETHER_STAR) + count(server, Material.BEDROCK)
                    + count(server, Material.BUNDLE) + count(server, Material.STICK));

            // The allowed namespace is written in mixed case while the key's namespace is lower
            // case, so acceptance below also shows the match ignores case; the change is made in
            // memory and the menu is closed and reopened before the next offer.
            server.plugin().getConfig().set("input-filter.allowed-namespaces", List.of("OtherPlugin"));
            server.run("close Steve", "as Steve up");
            offer(server, custom, 4);
            // Accepted this time, the stick stays in input slot 19 instead of coming back.
            assertEquals(Material.STICK, at(server, 19).getType());
        }
    }

    @Test
    void thePrizeAmountKeepsWithinItsBounds(@TempDir Path dir) throws Exception {
        // With 64 iron staked and a prize cap of 100, the assertions below show the amount pinned
        // at 64.
        try (TestServer server = table(dir, "max-output-amount", 100)) {
            server.run("as Steve up");
            stake(server, "IRON_INGOT", 64, 19);
            server.run("as Steve up search iron ingot", "click Steve 0");
            // Asked for more than 64, the table still stops at 64, and the stake fills it.
            assertTrue(text(at(server, 25)).contains("Max: 64"));
            assertTrue(text(at(server, 25)).startsWith("Amount: 64"));
            // Slot 16 lowers the amount in the other amount test; here the amount cannot move away
            // from 64.
            server.run("click Steve 16");
            assertTrue(text(at(server, 25)).startsWith("Amount: 64"));
            // Changed in memory only; the next amount click shows Max: 1, so a cap of 0 is raised
            // to one item.
            server.plugin().getConfig().set("max-output-amount", 0);
            server.run("click Steve 34");
            assertTrue(text(at(server, 25)).contains("Max: 1"));
        }
    }

    @Test
    void theConfirmationHoldsForOneBetAndOneWindow(@TempDir Path dir) throws Exception {
        // A below-probability of 0.0 keeps the chance from arming the confirmation, so here the
        // 100 value threshold does; a 60000 ms minimum delay makes any quick second click too
        // early.
        try (TestServer server = table(dir, "confirm.below-probability", 0.0, "confirm.min-input-value", 100,
                "confirm.min-delay-millis", 60_000)) {
            server.run("as Steve up");
            stake(server, "DIRT", 64, 19);
            // Two stacks of 64 make an offer of 128, shown below as 128.00, one unit of value per
            // dirt.
            stake(server, "DIRT", 64, 20);
            // The two clicks on slot 39 are the arming click and the too-early second click.
            server.run("as Steve up search gold ingot", "click Steve 0", "click Steve 39", "click Steve 39");
            // A second click sooner than the minimum delay is ignored.
            assertEquals("Upgrader", title(server));
            assertTrue(text(at(server, 39)).contains("High-value offer: 128.00"));
            // A changed bet disarms: the next click arms again instead of rolling.
            server.run("click Steve 34");
            // Lime dye is the unarmed roll button; the risky-roll test in MenuTableTest shows an
            // armed one as orange concrete.
            assertEquals(Material.LIME_DYE, at(server, 39).getType());
            server.run("click Steve 39");
            // Once the window is over the button is redrawn and a click arms once more.
            server.tick(101);
            assertEquals(Material.LIME_DYE, at(server, 39).getType());
            server.run("click Steve 39");
            // Three arming messages: the first click, the click after the bet change, and the
            // click after the window ran out; no roll ever started.
            assertEquals(3, server.sent("Steve").stream().filter(line -> line.contains("Risky upgrade")).count());
        }
    }

    @Test
    void theRefundIsBoundedByTheStreakAndOnlyCountedBetsCount(@TempDir Path dir) throws Exception {
        // A minimum chance of 0 and a near-zero multiplier are meant to make these rolls lose, and
        // with confirmation and cooldown off each click rolls at once.
        try (TestServer server = table(dir, "formula.min-probability", 0.0, "formula.base-multiplier", 0.0001,
                "confirm.enabled", false, "cooldown-seconds", 0, "loss-protection.enabled", true,
                "loss-protection.after-consecutive-losses", 2, "loss-protection.min-input-value", 2,
                "loss-protection.max-refund-ratio", 0.5)) {
            UUID steve = server.player("Steve").getUniqueId();
            // The target is picked once and kept across rolls, so each later stake only refills
            // slot 19.
            server.run("as Steve up", "as Steve up search nether star", "click Steve 0");
            // One dirt is worth less than the minimum: the loss does not start a streak.
            stake(server, "DIRT", 1, 19);
            server.run("click Steve 39").tick(ROLL);
            assertEquals(0, server.plugin().playerSettingsStore().lossStreakCount(steve));
            // Two losses of 2 dirt, each reaching the minimum value of 2, meet
            // after-consecutive-losses 2, and the second one pays the refund.
            for (int roll = 0; roll < 2; roll++) {
                stake(server, "DIRT", 2, 19);
                server.run("click Steve 39").tick(ROLL);
            }
            // Half the value of the first loss (2 dirt) comes back: one dirt.
            assertTrue(said(server, "part of your offer was returned (1.00 of 2.00 value"));
            // Dirt given was 1 + 2 + 2, all staked and lost, then 1 returned, so exactly one
            // remains.
            assertEquals(1, count(server, Material.DIRT));
            // The streak starts again from zero once the refund is paid.
            assertEquals(0, server.plugin().playerSettingsStore().lossStreakCount(steve));
        }
    }
}
