/*
 * Holder attached to every plugin inventory. It records which screen the inventory is and which
 * player owns it, so handlers can recognize the inventory by holder rather than by title.
 */
package com.jaldevik.upgrader.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Holder de todos los inventarios del plugin. Los inventarios se reconocen por su
 * InventoryHolder y no por el título, que otros inventarios podrían repetir.
 */
public final class GuiHolder implements InventoryHolder {

    public enum Type {
        MAIN,
        PROFILE,
        SELECTOR,
        CATEGORIES,
        COSMETIC_PARTICLES,
        COSMETIC_FIREWORKS,
        HISTORY,
        SEASON,
        ROULETTE,
        ADMIN,
        ADMIN_ITEMS
    }

    private final Type type;
    private final UUID playerId;
    /**
     * Not set by the constructor. It is attached later through inventory(Inventory), and
     * getInventory returns null until then.
     */
    private Inventory inventory;

    public GuiHolder(Type type, UUID playerId) {
        this.type = type;
        this.playerId = playerId;
    }

    public Type type() {
        return this.type;
    }

    public UUID playerId() {
        return this.playerId;
    }

    /** @see #getInventory() */
    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return this.inventory;
    }
}
