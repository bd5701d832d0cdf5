/*
 * Holds one player's editable upgrader state: the inputs placed, the chosen target (a bare
 * material or an exact item with a special type and key), the output amount, the open inventory,
 * browsing filter, category and page, flags for actions in progress, and a stored repeat shortcut.
 * Every ItemStack and Location is cloned on the way in and on the way out, so callers can change
 * what they receive without touching the session. Null and air stacks are never stored. The
 * setters clamp or default their values, so the string getters never return null and the page is
 * never negative.
 */
package com.jaldevik.upgrader.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Estado editable del upgrader de un jugador. */
public final class UpgraderSession {

    private final UUID playerId;
    // Lista de inputs que el jugador ha metido.
    private final List<ItemStack> inputs = new ArrayList<>();
    /**
     * When targetItem is null, target alone describes the target, and targetItem() builds a plain
     * single stack from it.
     */
    private Material target;
    private ItemStack targetItem;
    /**
     * Never null; empty type and key mean a plain material target with no special rule.
     */
    private String specialTargetType = "";
    private String specialTargetKey = "";
    /**
     * Always at least 1, because outputAmount(int) clamps it.
     */
    private int outputAmount = 1;
    private Inventory inventory;
    private boolean switching;
    private boolean rolling;
    // snapshot de inputs del intento en curso
    private final List<ItemStack> attemptInputs = new ArrayList<>();
    private String inflightId;
    private String filter = "";
    private String category = "all";
    private int page;
    private String adminClickMode = "normal";
    private Location lastSafeLocation;

    /** Atajo de repetición: los inputs guardados. */
    private final List<ItemStack> repeatInputs = new ArrayList<>();
    /** Si el atajo repite una tirada en modo slots y no en ruleta. */
    private boolean repeatSlotsMode;
    /** Probabilidad a aplicar al repetir (<0 = sin valor guardado). */
    private double repeatProbability = -1.0;

    public UpgraderSession(UUID playerId) {
        this.playerId = playerId;
    }

    public UUID playerId() {
        return playerId;
    }

    public ItemStack input() {
        // Only the first input is returned, as a copy, or null when there is none.
        return inputs.isEmpty() ? null : inputs.get(0).clone();
    }

    public void input(ItemStack input) {
        // Keeps at most one stack; a null or air argument leaves the session with no input.
        inputs.clear();
        if (input != null && !input.getType().isAir()) {
            inputs.add(input.clone());
        }
    }

    /** Copias defensivas de todos los inputs, en una lista no modificable. */
    public List<ItemStack> inputs() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack stack : inputs) {
            copy.add(stack.clone());
        }
        // The wrapper is unmodifiable, unlike the lists from attemptInputs() and repeatInputs(),
        // so callers can't add to it.
        return Collections.unmodifiableList(copy);
    }

    /** Reemplaza los inputs; null → sin inputs. Se ignoran los nulos y el aire. */
    public void inputs(List<ItemStack> stacks) {
        inputs.clear();
        if (stacks == null) {
            return;
        }
        for (ItemStack stack : stacks) {
            if (stack != null && !stack.getType().isAir()) {
                inputs.add(stack.clone());
            }
        }
    }

    public boolean hasInput() {
        return !inputs.isEmpty();
    }

    public void clearInput() {
        inputs.clear();
    }

    public Material target() {
        return target;
    }

    public void target(Material target) {
        this.target = target;
        // Picking a bare material drops any exact item and special target, so an old enchantment
        // or potion key can't stay attached to the new material.
        this.targetItem = null;
        this.specialTargetType = "";
        this.specialTargetKey = "";
    }

    public ItemStack targetItem() {
        if (targetItem != null) {
            return targetItem.clone();
        }
        // Without an exact item, a fresh single stack of the material stands in; both branches
        // return a new object.
        return target == null ? null : new ItemStack(target);
    }

    public void targetItem(ItemStack target, String targetType, String targetKey) {
        // A null or air stack clears the whole target, the same state as a new session.
        if (target == null || target.getType().isAir()) {
            this.target = null;
            this.targetItem = null;
            this.specialTargetType = "";
            this.specialTargetKey = "";
            return;
        }
        // target is taken from the stack, so target() and targetItem() always agree on the
        // material.
        this.target = target.getType();
        this.targetItem = target.clone();
        this.specialTargetType = targetType == null ? "" : targetType;
        this.specialTargetKey = targetKey == null ? "" : targetKey;
    }

    public String specialTargetType() {
        return specialTargetType;
    }

    public String specialTargetKey() {
        return specialTargetKey;
    }

    public int outputAmount() {
        return outputAmount;
    }

    public void outputAmount(int outputAmount) {
        // For example, 0 or -5 is stored as 1.
        this.outputAmount = Math.max(1, outputAmount);
    }

    public Inventory inventory() {
        return inventory;
    }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public boolean switching() {
        return switching;
    }

    public void switching(boolean switching) {
        this.switching = switching;
    }

    public boolean rolling() {
        return rolling;
    }

    public void rolling(boolean rolling) {
        this.rolling = rolling;
    }

    /** Snapshot de todos los inputs del intento en curso. */
    public List<ItemStack> attemptInputs() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack stack : attemptInputs) {
            copy.add(stack.clone());
        }
        // The copy is modifiable, and changing it doesn't affect the stored snapshot.
        return copy;
    }

    /** Fija el snapshot de inputs del intento en curso. */
    public void attemptInputs(List<ItemStack> stacks) {
        attemptInputs.clear();
        if (stacks == null) {
            return;
        }
        for (ItemStack stack : stacks) {
            // Uses the same filtering as inputs(List): null and air entries are dropped.
            if (stack != null && !stack.getType().isAir()) {
                attemptInputs.add(stack.clone());
            }
        }
    }

    public String inflightId() {
        return inflightId;
    }

    public void inflightId(String inflightId) {
        this.inflightId = inflightId;
    }

    public String filter() {
        return filter;
    }

    public void filter(String filter) {
        this.filter = filter == null ? "" : filter;
    }

    public String category() {
        return category;
    }

    public void category(String category) {
        // A null, empty or whitespace-only name falls back to "all".
        this.category = category == null || category.isBlank() ? "all" : category;
    }

    public int page() {
        return page;
    }

    public void page(int page) {
        // A negative page is stored as 0; no upper bound is applied here.
        this.page = Math.max(0, page);
    }

    public String adminClickMode() {
        return adminClickMode;
    }

    public void adminClickMode(String adminClickMode) {
        // Null resets to "normal"; any other string is stored as given.
        this.adminClickMode = adminClickMode == null ? "normal" : adminClickMode;
    }

    public Location lastSafeLocation() {
        return lastSafeLocation == null ? null : lastSafeLocation.clone();
    }

    public void lastSafeLocation(Location location) {
        // Cloned so that later changes to the caller's Location don't move the stored one.
        this.lastSafeLocation = location == null ? null : location.clone();
    }

    // ---- Atajo de repetición --------------------------------------------------

    /** Copia de los inputs del atajo. */
    public List<ItemStack> repeatInputs() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack stack : repeatInputs) {
            copy.add(stack.clone());
        }
        return copy;
    }

    /** Si el atajo repite una tirada en modo slots y no en ruleta. */
    public boolean repeatSlotsMode() {
        return repeatSlotsMode;
    }

    /** Probabilidad guardada, o {@code <0} si no hay ninguna. */
    public double repeatProbability() {
        return repeatProbability;
    }

    /** Fija el atajo con los inputs, el indicador de slots y la probabilidad dados. */
    public void repeat(List<ItemStack> inputs, boolean repeatSlotsMode, double repeatProbability) {
        // The old shortcut is always cleared first, so a null list leaves an empty shortcut while
        // the flag and probability are still updated.
        this.repeatInputs.clear();
        if (inputs != null) {
            for (ItemStack stack : inputs) {
                if (stack != null && !stack.getType().isAir()) {
                    this.repeatInputs.add(stack.clone());
                }
            }
        }
        this.repeatSlotsMode = repeatSlotsMode;
        // Stored as given; a negative value, as in the initial -1.0, means no saved probability.
        this.repeatProbability = repeatProbability;
    }
}
