/*
 * Part of the stand-in server written for this project (not API): a player. The console verbs of
 * StandInServer move it around; messages sent to it are printed and kept for tests. It knows how
 * a click or a drag moves items between slots and the cursor once no listener has cancelled it.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;

import standin.item.DataContainer;

public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final StandInPlayerInventory inventory;
    private final StandInCraftingInventory crafting;
    private final PersistentDataContainer data = new DataContainer();
    /** Every message the player was sent, colour codes stripped. */
    final List<String> received = new CopyOnWriteArrayList<>();
    boolean online;
    boolean op;
    boolean dead;
    GameMode gameMode = GameMode.SURVIVAL;
    Location location;
    ItemStack cursor;
    StandInView view;

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        // The id an offline-mode server gives the name.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.inventory = new StandInPlayerInventory(this);
        this.crafting = new StandInCraftingInventory(InventoryType.CRAFTING, 4, this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        if (online) {
            String text = ChatColor.stripColor(message);
            received.add(text);
            server.print("[to " + name + "] " + text);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(op, permission);
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        StandInView opening = new StandInView((StandInInventory) top, this);
        InventoryOpenEvent event = new InventoryOpenEvent(opening);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        view = opening;
        return opening;
    }

    @Override
    public void closeInventory() {
        StandInView closing = view;
        if (closing == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (view == closing) {
            view = null;
        }
        // What the cursor held goes back into the inventory.
        if (cursor != null) {
            give(cursor);
            cursor = null;
        }
    }

    /**
     * With no view open, each call builds a fresh view over the player's own crafting grid, so two
     * calls give different objects, where Bukkit keeps returning the same view for that grid.
     */
    @Override
    public InventoryView getOpenInventory() {
        return view != null ? view : new StandInView(crafting, this);
    }

    /**
     * Does nothing here; on a server this resends the player's inventory to the client.
     */
    @Override
    public void updateInventory() {
    }

    /**
     * Plays nothing here; on a server this sends the sound to this player's client.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * Saves nothing here; on a server this writes the player's data to the world's player files.
     */
    @Override
    public void saveData() {
    }

    /** Puts the item into the inventory; what does not fit drops at the player's feet. */
    void give(ItemStack item) {
        for (ItemStack rest : inventory.addItem(item).values()) {
            server.print(name + " dropped " + StandInServer.describe(rest));
        }
    }

    /** Clicks a raw slot of the open view; the items move unless a listener cancels the click. */
    String click(int rawSlot, ClickType click) {
        StandInView clicked = view;
        ItemStack current = clicked.getItem(rawSlot);
        InventoryAction action = action(click, current);
        InventoryClickEvent event = new InventoryClickEvent(clicked, rawSlot, click, action, current, cursor);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return name + " clicked slot " + rawSlot + " (" + click + "): cancelled";
        }
        if (view == clicked) {
            apply(clicked, rawSlot, action);
        }
        return name + " clicked slot " + rawSlot + " (" + click + "): " + action;
    }

    /**
     * Drags the cursor's stack over raw slots of the open view, as a left drag: each slot gets an
     * even share (up to a full stack) unless a listener cancels; the rest stays on the cursor.
     */
    String drag(Set<Integer> rawSlots) {
        StandInView dragged = view;
        int share = cursor.getAmount() / rawSlots.size();
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        int left = cursor.getAmount();
        Integer taken = null;
        for (int rawSlot : rawSlots) {
            ItemStack slot = dragged.getItem(rawSlot);
            // The game drags over no slot holding another item; here the listeners still see it.
            boolean other = slot != null && !slot.isSimilar(cursor);
            if (other) {
                taken = rawSlot;
            }
            ItemStack placed = cursor.clone();
            int before = slot == null || other ? 0 : slot.getAmount();
            placed.setAmount(Math.min(before + share, cursor.getMaxStackSize()));
            left -= placed.getAmount() - before;
            newItems.put(rawSlot, placed);
        }
        ItemStack newCursor = cursor.clone();
        newCursor.setAmount(left);
        InventoryDragEvent event = new InventoryDragEvent(dragged, left > 0 ? newCursor : null, cursor, newItems);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return name + " dragged over slots " + rawSlots + ": cancelled";
        }
        if (taken != null) {
            return name + " dragged over slots " + rawSlots + ": slot " + taken + " holds another item, nothing moved";
        }
        if (view == dragged) {
            event.getNewItems().forEach(dragged::setItem);
            cursor = event.getCursor();
        }
        return name + " dragged over slots " + rawSlots + ": placed, " + left + " left on the cursor";
    }

    private InventoryAction action(ClickType click, ItemStack slot) {
        switch (click) {
            case LEFT, RIGHT -> {
                if (slot == null) {
                    return cursor == null ? InventoryAction.NOTHING
                            : click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
                }
                if (cursor == null) {
                    return click == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
                }
                if (!slot.isSimilar(cursor)) {
                    return InventoryAction.SWAP_WITH_CURSOR;
                }
                int room = slot.getMaxStackSize() - slot.getAmount();
                return room <= 0 ? InventoryAction.NOTHING
                        : click == ClickType.RIGHT ? InventoryAction.PLACE_ONE
                        : room >= cursor.getAmount() ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                return slot == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            }
            case MIDDLE -> {
                return slot != null && cursor == null && gameMode == GameMode.CREATIVE
                        ? InventoryAction.CLONE_STACK : InventoryAction.NOTHING;
            }
            // Every other click type, such as a number key, a drop key or a double click, moves
            // nothing here, where the game would swap with the hotbar, drop the item or collect
            // matching items onto the cursor.
            default -> {
                return InventoryAction.NOTHING;
            }
        }
    }

    private void apply(StandInView clicked, int rawSlot, InventoryAction action) {
        ItemStack slot = clicked.getItem(rawSlot);
        // A listener may have emptied the slot meanwhile.
        if (slot == null && action != InventoryAction.PLACE_ALL && action != InventoryAction.PLACE_ONE) {
            return;
        }
        switch (action) {
            case PICKUP_ALL -> {
                cursor = slot;
                clicked.setItem(rawSlot, null);
            }
            case PICKUP_HALF -> {
                cursor = slot.clone();
                cursor.setAmount((slot.getAmount() + 1) / 2);
                slot.setAmount(slot.getAmount() - cursor.getAmount());
                if (slot.getAmount() == 0) {
                    clicked.setItem(rawSlot, null);
                }
            }
            case PLACE_ALL -> {
                if (slot == null) {
                    clicked.setItem(rawSlot, cursor);
                } else {
                    slot.setAmount(slot.getAmount() + cursor.getAmount());
                }
                cursor = null;
            }
            case PLACE_SOME -> {
                cursor.setAmount(cursor.getAmount() - (slot.getMaxStackSize() - slot.getAmount()));
                slot.setAmount(slot.getMaxStackSize());
            }
            case PLACE_ONE -> {
                if (slot == null) {
                    ItemStack one = cursor.clone();
                    one.setAmount(1);
                    clicked.setItem(rawSlot, one);
                } else {
                    slot.setAmount(slot.getAmount() + 1);
                }
                cursor.setAmount(cursor.getAmount() - 1);
                if (cursor.getAmount() == 0) {
                    cursor = null;
                }
            }
            case SWAP_WITH_CURSOR -> {
                clicked.setItem(rawSlot, cursor);
                cursor = slot;
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = clicked.inventoryAt(rawSlot) == inventory
                        ? clicked.getTopInventory() : clicked.getBottomInventory();
                clicked.setItem(rawSlot, other.addItem(slot).get(0));
            }
            case CLONE_STACK -> {
                cursor = slot.clone();
                cursor.setAmount(slot.getMaxStackSize());
            }
            default -> {
            }
        }
    }
}
