/*
 * Part of the stand-in server written for this project (not API): an inventory of item slots, as
 * made by Bukkit.createInventory for chests. setItem stores a copy; getItem returns the stored
 * stack itself, so changing it changes the slot.
 */
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {

    private final InventoryType type;
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;
    /** addItem fills only the slots below this one (the player's storage slots). */
    private final int addLimit;

    StandInInventory(InventoryType type, int size, InventoryHolder holder, String title, int addLimit) {
        this.type = type;
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
        this.addLimit = addLimit;
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return empty(slots[index]) ? null : slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = empty(item) ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (empty(item)) {
                continue;
            }
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            // Similar stacks are topped up first, then empty slots are filled.
            for (int slot = 0; slot < addLimit && remaining > 0; slot++) {
                ItemStack here = getItem(slot);
                if (here != null && here.isSimilar(item) && here.getAmount() < max) {
                    int moved = Math.min(max - here.getAmount(), remaining);
                    here.setAmount(here.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < addLimit && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack stack = item.clone();
                    stack.setAmount(Math.min(max, remaining));
                    slots[slot] = stack;
                    remaining -= stack.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    /**
     * A shorter array empties the remaining slots, as Bukkit does, but items past the inventory's
     * size are silently ignored here, whereas Bukkit throws IllegalArgumentException for an array
     * longer than the inventory.
     */
    @Override
    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /**
     * The iterator walks a copy of the contents taken at this call, so slots set later are not
     * seen and it cannot write back, unlike Bukkit's iterator, which reads the live inventory slot
     * by slot.
     */
    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }
}
