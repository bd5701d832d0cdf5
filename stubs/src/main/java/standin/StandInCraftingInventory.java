/*
 * Part of the stand-in server written for this project (not API): a crafting grid: slot 0 the
 * result, then the matrix (4 slots for a player's own grid, 9 for a crafting table).
 */
package standin;

import java.util.Arrays;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;

public final class StandInCraftingInventory extends StandInInventory implements CraftingInventory {

    StandInCraftingInventory(InventoryType type, int matrixSize, Player owner) {
        super(type, matrixSize + 1, owner, "Crafting", 0);
    }

    @Override
    public ItemStack[] getMatrix() {
        ItemStack[] contents = getContents();
        return Arrays.copyOfRange(contents, 1, contents.length);
    }

    @Override
    public ItemStack getResult() {
        return getItem(0);
    }

    @Override
    public void setResult(ItemStack result) {
        setItem(0, result);
    }
}
