/*
 * Part of the stand-in server written for this project (not API): a player's inventory: slots
 * 0-8 the hotbar (one of them held in the main hand), 9-35 the rest of the storage, 36-39 armour,
 * 40 the off hand.
 */
package standin;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    /** The hotbar slot in the main hand. */
    int heldSlot;

    StandInPlayerInventory(Player owner) {
        super(InventoryType.PLAYER, 41, owner, owner.getName(), 36);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldSlot));
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(40));
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), 36);
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
