/*
 * The server events the plugin reacts to (jobs L1-L12), raised by the stand-in server as the game
 * would: the console verbs where it has them, otherwise the event called through its plugin
 * manager. Each test plays one job with English messages and reads what comes out: the open view,
 * inventories, drops, messages and pending deliveries.
 */
package com.jaldevik.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareInventoryResultEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shared dir field lets start and the data-file test use the same folder; start brings no
 * player online, so each test joins the ones it needs.
 */
class ServerEventsTest {

    /**
     * JUnit injects a fresh temp dir into this field for each test; the data-file test writes into
     * it before start so the plugin finds the file.
     */
    @TempDir
    Path dir;

    @Test
    void rightClickWithTheUpgraderItemOpensTheMenu() throws Exception {
        try (TestServer s = start()) {
            // "use" right-clicks with the held item; Alex's star comes from a plain give.
            s.run("join Steve", "up give Steve", "use Steve", "join Alex", "give Alex NETHER_STAR", "use Alex");
            assertTrue(menuOpen(s, "Steve"));
            // A plain nether star is only a nether star.
            assertFalse(menuOpen(s, "Alex"));
        }
    }

    @Test
    void pendingItemsAreDeliveredOnJoin() throws Exception {
        try (TestServer s = start()) {
            s.run("join Steve", "quit Steve");
            // queue looks the player up by name for the UUID, so Steve has joined once, and the
            // diamonds go pending while he is offline.
            queue(s, "Steve", 4);
            // The delivery is not immediate; 40 ticks are left for it.
            s.run("join Steve").tick(40);
            assertEquals(4, count(s, "Steve", Material.DIAMOND));
            assertTrue(said(s, "Steve", "You received 4 pending Upgrader item(s)."));
        }
    }

    @Test
    void theStakeComesBackOnCloseQuitAndABlockedOpen() throws Exception {
        try (TestServer s = start()) {
            s.run("join Steve", "join Alex");
            stake(s, "Steve", "COBBLESTONE", 10);
            stake(s, "Alex", "DIRT", 7);
            // Close returns Steve's stake and quit returns Alex's.
            s.run("close Steve", "quit Alex");
            assertEquals(10, count(s, "Steve", Material.COBBLESTONE));
            assertEquals(7, count(s, "Alex", Material.DIRT));
            // Another plugin stops the target selector from opening: the stake is not left behind.
            stake(s, "Steve", "COBBLESTONE", 0);
            // Cancels every inventory open from here on; ignoreCancelled false means it runs even
            // for an open already cancelled.
            Bukkit.getPluginManager().registerEvent(InventoryOpenEvent.class, new Listener() { }, EventPriority.NORMAL,
                    (listener, event) -> ((Cancellable) event).setCancelled(true), s.plugin(), false);
            // Slot 14 tries to open the selector and the open is cancelled.
            s.run("click Steve 14");
            assertEquals(10, count(s, "Steve", Material.COBBLESTONE));
        }
    }

    @Test
    void aStakeAtDeathDropsOrIsKeptPerDeathOffer() throws Exception {
        try (TestServer s = start()) {
            s.run("join Steve");
            stake(s, "Steve", "DIAMOND", 5);
            // By default the stake drops at death, as the server log shows.
            s.run("kill Steve");
            assertTrue(s.output().contains("Steve died, dropping 5x DIAMOND"));
            assertTrue(said(s, "Steve", "You died with 5 item(s) in your Upgrader offer"));

            // Changed in memory; Steve must respawn before he can stake again.
            s.plugin().getConfig().set("safety.death-offer", "keep");
            s.run("respawn Steve");
            stake(s, "Steve", "DIAMOND", 6);
            s.run("kill Steve");
            assertFalse(s.output().contains("dropping 6x DIAMOND"));
            assertTrue(said(s, "Steve", "Your Upgrader items (6) were saved as a pending delivery"));
            s.run("respawn Steve").tick(2);
            // Six, not eleven: the five dropped earlier are on the ground, not in the inventory.
            assertEquals(6, count(s, "Steve", Material.DIAMOND));
        }
    }

    @Test
    void menuIconsCannotBeTakenByClickOrDrag() throws Exception {
        try (TestServer s = start()) {
            // Slot 4 tries to take the icon, 39 is shift-clicked, 81 lifts the five diamonds onto
            // the cursor and 22 tries to drop them on a pane.
            s.run("join Steve", "give Steve DIAMOND 5", "as Steve up", "click Steve 4", "click Steve 39 shift_left",
                    "click Steve 81", "click Steve 22");
            Inventory top = s.player("Steve").getOpenInventory().getTopInventory();
            assertEquals(Material.NETHER_STAR, top.getItem(4).getType());
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, top.getItem(22).getType());
            assertTrue(s.output().contains("clicked slot 39 (SHIFT_LEFT): cancelled"));
            // A drag that touches pane slot 22 is cancelled as a whole; one over input slots 19
            // and 20 goes through.
            s.run("drag Steve 19 22", "drag Steve 19 20");
            assertTrue(s.output().contains("dragged over slots [19, 22]: cancelled"));
            // Five diamonds split evenly over two slots give 2 each, one staying on the cursor.
            assertEquals(2, top.getItem(20).getAmount());
        }
    }

    @Test
    void theUpgraderItemIsNoIngredient() throws Exception {
        try (TestServer s = start()) {
            // The Upgrader item sits in hotbar slot 0 and the plain star in slot 1; going by the
            // output lines, the first craft takes the Upgrader item and the second the plain star.
            s.run("join Steve", "up give Steve", "give Steve NETHER_STAR", "craft Steve", "use Steve 1", "craft Steve");
            // The first recipe line ends with the Upgrader item's printed text and shows no
            // result.
            assertTrue(s.output().contains("Upgrader.]" + ", 1x GLASS, 1x OBSIDIAN, 1x OBSIDIAN, 1x OBSIDIAN shows no result"));
            assertTrue(s.output().contains("1x NETHER_STAR, 1x GLASS, 1x OBSIDIAN, 1x OBSIDIAN, 1x OBSIDIAN shows 1x BEACON"));
            Player steve = s.player("Steve");
            // The Upgrader item from hotbar slot 0.
            ItemStack star = steve.getInventory().getItem(0);

            InventoryView anvil = station(steve, InventoryType.ANVIL, star, null);
            // Each event starts with the star as its result, so null afterwards means a listener
            // cleared it; one view serves all three because its top inventory implements all three
            // types.
            for (PrepareInventoryResultEvent prepare : List.of(new PrepareAnvilEvent(anvil, star),
                    new PrepareSmithingEvent(anvil, star), new PrepareGrindstoneEvent(anvil, star))) {
                Bukkit.getPluginManager().callEvent(prepare);
                assertNull(prepare.getResult());
            }

            // By shift-click, by cursor and by drag; a plain nether star goes in.
            s.run("open Steve furnace", "click Steve 30 shift_left", "click Steve 30", "click Steve 0", "drag Steve 0",
                    "click Steve 31", "click Steve 0");
            assertTrue(List.of("clicked slot 30 (SHIFT_LEFT): cancelled", "clicked slot 0 (LEFT): cancelled",
                    "dragged over slots [0]: cancelled").stream().allMatch(s.output()::contains), s.output());
            // Each of the three blocked routes sends its own message.
            assertEquals(3, s.sent("Steve").stream().filter(line -> line.contains("cannot be used to craft, repair or trade")).count());
            Inventory furnace = steve.getOpenInventory().getTopInventory();
            assertEquals(Material.NETHER_STAR, furnace.getItem(0).getType());
            // Hoppers are stopped at a station only, and only for the Upgrader item.
            assertTrue(call(new InventoryMoveItemEvent(star, furnace)));
            assertFalse(call(new InventoryMoveItemEvent(star, Bukkit.createInventory(null, 9, "Chest"))));
            assertFalse(call(new InventoryMoveItemEvent(new ItemStack(Material.COAL), furnace)));
        }
    }

    @Test
    void disabledWorldsAndGameModesAreEnforcedUnlessBypassed() throws Exception {
        // "World_Nether" differs in case from the world_nether the test teleports to, yet still
        // blocks it, so world matching ignores case.
        try (TestServer s = start("safety.allowed-gamemodes", List.of("SURVIVAL"),
                "safety.disabled-worlds", List.of("World_Nether"))) {
            s.run("join Steve", "gamemode creative Steve", "as Steve up");
            assertTrue(said(s, "Steve", "You cannot use the Upgrader in creative mode."));
            // Survival passes the game mode check, but the world is blocked.
            s.run("gamemode survival Steve", "tp Steve world_nether", "as Steve up");
            assertTrue(said(s, "Steve", "The Upgrader is disabled in this world."));
            assertFalse(menuOpen(s, "Steve"));
            // An operator is let in while in creative mode and in a disabled world.
            s.run("op Steve", "gamemode creative Steve", "as Steve up");
            assertTrue(menuOpen(s, "Steve"));
        }
    }

    @Test
    void theMenuClosesWhenAGameModeOrWorldChangeBreaksTheRules() throws Exception {
        try (TestServer s = start("safety.allowed-gamemodes", List.of("SURVIVAL"),
                "safety.world-groups.nether", List.of("world_nether"))) {
            // Switching to creative with the menu open closes it.
            s.run("join Steve", "as Steve up", "gamemode creative Steve");
            assertFalse(menuOpen(s, "Steve"));
            assertTrue(said(s, "Steve", "The Upgrader was closed because you changed world or game mode."));
            // The bypass skips the game mode; a teleport within the group changes nothing, one to
            // another group closes the menu all the same.
            s.run("op Steve", "as Steve up", "tp Steve world_the_end");
            assertTrue(menuOpen(s, "Steve"));
            s.run("tp Steve world_nether");
            assertFalse(menuOpen(s, "Steve"));
        }
    }

    @Test
    void deliveriesStayWithTheWorldGroupOfTheAttempt() throws Exception {
        // The group name "Nether Side" appears in messages as nether_side; a claim cooldown of 0
        // allows the two claims in a row.
        try (TestServer s = start("safety.world-groups.Nether Side", List.of("world_nether"),
                "item-delivery.claim-cooldown-seconds", 0)) {
            certainWins(s);
            s.run("join Steve", "tp Steve world_nether");
            roll(s, "Steve");
            // Steve leaves before the roll ends, and 300 ticks let it finish.
            s.run("tp Steve world").tick(300);
            assertTrue(said(s, "Steve", "Your attempt finished while you were in another world: 1 item(s) are waiting"));
            s.run("as Steve up claim");
            // A claim outside the attempt's world group gives nothing.
            assertTrue(said(s, "Steve", "You have 1 pending Upgrader item(s) in other worlds (nether_side)."));
            assertEquals(0, count(s, "Steve", Material.APPLE));
            s.run("tp Steve world_nether", "as Steve up claim");
            // Back in the group, the claim gives the apple.
            assertEquals(1, count(s, "Steve", Material.APPLE));
        }
    }

    @Test
    void winFireworksHurtNobody() throws Exception {
        try (TestServer s = start()) {
            certainWins(s);
            s.run("join Steve", "join Alex");
            roll(s, "Steve");
            s.tick(300);
            assertTrue(s.output().contains("A firework exploded"));
            assertFalse(s.output().contains("hurt by a firework"));
            // Only the plugin's own rockets are harmless.
            Bukkit.getWorlds().get(0).spawn(s.player("Alex").getLocation(), Firework.class);
            // 30 ticks give it time to explode.
            s.tick(30);
            assertTrue(s.output().contains("Alex was hurt by a firework"));
        }
    }

    @Test
    void adminsAreToldOfDataFilesThatCannotBeSaved() throws Exception {
        // An unclosed flow sequence makes the YAML unreadable; it is written before start so the
        // plugin meets it on load.
        Files.writeString(dir.resolve("pending-deliveries.yml"), "players: [\n");
        try (TestServer s = start()) {
            // Alex is made operator before joining; 60 ticks are left for the notice.
            s.run("op Alex", "join Alex", "join Steve").tick(60);
            assertTrue(said(s, "Alex", "pending-deliveries.yml cannot be read or saved."));
            assertFalse(said(s, "Steve", "cannot be read or saved"));
        }
    }

    @Test
    void quittingForgetsTheStepAndTheSelectorOrder() throws Exception {
        try (TestServer s = start()) {
            // Slot 33 changes the amount step, 14 opens the selector and 46 sorts by chance.
            s.run("join Steve", "as Steve up", "click Steve 33", "click Steve 14", "click Steve 46");
            assertTrue(slotName(s, 46).contains("chance"));
            s.run("quit Steve", "join Steve", "as Steve up");
            // After rejoining, the step is back to 1.
            assertEquals("Amount step: 1", slotName(s, 33));
            s.run("click Steve 14");
            // The sort is back to name.
            assertTrue(slotName(s, 46).contains("name"));
        }
    }

    @Test
    void deliveryAfterJoinOrDeathFollowsItsRules() throws Exception {
        try (TestServer s = start("safety.disabled-worlds", List.of("world_nether"))) {
            // A player who leaves before the delivery gets nothing; one in a disabled world or with
            // auto-claim off only hears about it.
            s.run("join Steve", "join Alex", "tp Alex world_nether", "quit Alex", "quit Steve");
            queue(s, "Steve", 2);
            queue(s, "Alex", 3);
            // Steve quits before the 40 ticks are up; Alex joins in the nether.
            s.run("join Steve", "quit Steve", "join Alex").tick(40);
            assertEquals(0, count(s, "Steve", Material.DIAMOND));
            assertTrue(said(s, "Alex", "You have 3 pending Upgrader item(s)."));
            s.plugin().getConfig().set("item-delivery.auto-claim", false);
            // Auto-claim is turned off in memory.
            s.run("join Steve").tick(40);
            assertEquals(0, count(s, "Steve", Material.DIAMOND));
            assertTrue(said(s, "Steve", "You have 2 pending Upgrader item(s)."));

            // keepInventory: the bet is kept as pending and, the player being alive, claimed next tick.
            s.plugin().getConfig().set("item-delivery.auto-claim", true);
            stake(s, "Steve", "EMERALD", 8);
            // Fires a death with no drops and keepInventory set, with the 8 emeralds staked.
            Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(s.player("Steve"), new ArrayList<>(), true));
            s.tick(1);
            assertEquals(8, count(s, "Steve", Material.EMERALD));
            // The 2 diamonds still pending from earlier come with the same claim.
            assertEquals(2, count(s, "Steve", Material.DIAMOND));
        }
    }

    /**
     * Unlike MenuTableTest.table, the settings stay in memory and are not saved.
     */
    private TestServer start(Object... settings) throws Exception {
        TestServer s = new TestServer(dir);
        FileConfiguration config = s.plugin().getConfig();
        config.set("language", "en");
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        // Reloads the messages so the English language setting takes effect.
        s.plugin().messages().reload();
        return s;
    }

    /** Lifts the chance cap so every roll wins. */
    private static void certainWins(TestServer s) {
        // Only the chance cap is changed; rebuilding the difficulty engine afterwards makes it use
        // the new value.
        s.plugin().getConfig().set("formula.max-probability", 1.0);
        s.plugin().difficultyEngine().rebuild();
    }

    /** The player opens the table and stakes what give puts in hotbar slot 0 (raw slot 81). */
    private static void stake(TestServer s, String name, String material, int amount) {
        // Amount 0 skips the give so whatever already sits in hotbar slot 0 is staked.
        if (amount > 0) {
            s.run("give " + name + " " + material + " " + amount);
        }
        // Raw slot 81 is hotbar slot 0, so the stack to stake must be there.
        s.run("as " + name + " up", "click " + name + " 81", "click " + name + " 19");
    }

    /** Three diamonds for one apple, rolled on the roulette. */
    private static void roll(TestServer s, String name) {
        // "up search apple" opens the selector filtered, 0 picks the apple, 81 and 19 stake the
        // diamonds and 39 rolls; this relies on the diamonds landing in hotbar slot 0.
        s.run("give " + name + " DIAMOND 3", "as " + name + " up search apple", "click " + name + " 0",
                "click " + name + " 81", "click " + name + " 19", "click " + name + " 39");
    }

    private static void queue(TestServer s, String name, int diamonds) {
        // Puts one diamond stack straight into the pending store, with no roll.
        s.plugin().itemDelivery().toPending(s.player(name).getUniqueId(), List.of(new ItemStack(Material.DIAMOND, diamonds)));
    }

    private static boolean menuOpen(TestServer s, String name) {
        // 54 is the table's size, so any other 54-slot top inventory would count as open too.
        return s.player(name).getOpenInventory().getTopInventory().getSize() == 54;
    }

    private static boolean said(TestServer s, String name, String text) {
        return s.sent(name).stream().anyMatch(message -> message.contains(text));
    }

    private static int count(TestServer s, String name, Material material) {
        int total = 0;
        for (ItemStack item : s.player(name).getInventory().getContents()) {
            total += item != null && item.getType() == material ? item.getAmount() : 0;
        }
        return total;
    }

    private static String slotName(TestServer s, int slot) {
        // Fails with NullPointerException on an empty slot.
        return ChatColor.stripColor(s.player("Steve").getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getDisplayName());
    }

    /** Calls the event and tells whether a listener cancelled it. */
    private static boolean call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        // The cast fails for an event that is not Cancellable.
        return ((Cancellable) event).isCancelled();
    }

    /** A station whose prepare events the stand-in does not raise: an anvil, smithing table and grindstone in one. */
    private static InventoryView station(Player player, InventoryType type, ItemStack... slots) {
        ClassLoader loader = ServerEventsTest.class.getClassLoader();
        // getSize returns the slot count (2 for the star and the empty slot) and getContents
        // returns a copy; every other method returns null, so one with a primitive return type
        // throws NullPointerException.
        Object top = Proxy.newProxyInstance(loader, new Class<?>[] {AnvilInventory.class, SmithingInventory.class,
                GrindstoneInventory.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getType" -> type;
                    case "getSize" -> slots.length;
                    case "getContents" -> slots.clone();
                    default -> null;
                });
        // Every method not named here returns the player's inventory, so a call whose return type
        // cannot hold an Inventory fails with ClassCastException.
        return (InventoryView) Proxy.newProxyInstance(loader, new Class<?>[] {InventoryView.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getTopInventory" -> top;
                    case "getPlayer" -> player;
                    default -> player.getInventory();
                });
    }
}
