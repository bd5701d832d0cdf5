/*
 * Part of the stand-in server written for this project (not API): an open view. Raw slots number
 * the top inventory first; then come the player's storage slots 9-35 and the hotbar 0-8, in the
 * order the game shows them.
 */
package standin;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class StandInView implements InventoryView {

    private final StandInInventory top;
    private final Player player;

    StandInView(StandInInventory top, Player player) {
        this.top = top;
        this.player = player;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public Player getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return top.getTitle();
    }

    int size() {
        return top.getSize() + 36;
    }

    /** The inventory a raw slot lies in. */
    Inventory inventoryAt(int rawSlot) {
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** The slot of inventoryAt(rawSlot) that a raw slot stands for. */
    int slotAt(int rawSlot) {
        int own = rawSlot - top.getSize();
        return own < 0 ? rawSlot : own < 27 ? own + 9 : own - 27;
    }

    /** The raw slot showing a slot of the player's inventory, or -1 (armour and off hand). */
    int rawSlotOf(int playerSlot) {
        return playerSlot < 9 ? top.getSize() + 27 + playerSlot : playerSlot < 36 ? top.getSize() + playerSlot - 9 : -1;
    }

    ItemStack getItem(int rawSlot) {
        return inventoryAt(rawSlot).getItem(slotAt(rawSlot));
    }

    void setItem(int rawSlot, ItemStack item) {
        inventoryAt(rawSlot).setItem(slotAt(rawSlot), item);
    }
}
