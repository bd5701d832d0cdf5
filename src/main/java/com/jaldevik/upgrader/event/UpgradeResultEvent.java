/*
 * Bukkit event that reports a finished upgrade roll; it cannot be cancelled. It stores the
 * player's UUID and name instead of a Player, so it stays usable when that player is offline, and
 * getPlayer looks the player up again on demand. Inputs and target are cloned on construction, and
 * getTarget and getPrize return new clones. The rare-win flag and the input value are decided by
 * the caller; this class only normalizes the input value.
 */
package com.jaldevik.upgrader.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Resultado de un intento de mejora.
 */
public final class UpgradeResultEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Identifies the player even after logout. getPlayer turns it into an online Player only when
     * called.
     */
    private final UUID playerId;
    private final String playerName;
    private final boolean success;
    private final double probability;
    private final Material inputMaterial;
    private final int inputAmount;
    private final List<ItemStack> inputs;
    private final ItemStack target;
    private final int amount;
    private final boolean lossProtected;

    /** Indica si la victoria se logró con una probabilidad por debajo del umbral de rareza. */
    private final boolean rareWin;

    private final double inputValue;

    public UpgradeResultEvent(UUID playerId, String playerName, boolean success, double probability,
                              Material inputMaterial, int inputAmount, List<ItemStack> inputs, ItemStack target, int amount,
                              boolean lossProtected, boolean rareWin) {
        // Shorter constructor. It passes -1 as the input value, which getInputValue reports as not
        // applicable.
        this(playerId, playerName, success, probability, inputMaterial, inputAmount, inputs, target, amount,
                lossProtected, rareWin, -1.0D);
    }

    public UpgradeResultEvent(UUID playerId, String playerName, boolean success, double probability,
                              Material inputMaterial, int inputAmount, List<ItemStack> inputs, ItemStack target, int amount,
                              boolean lossProtected, boolean rareWin, double inputValue) {
        // NaN and infinities become -1, so listeners only ever see a finite number or the -1
        // marker. Other finite values, including other negatives, are kept as given.
        this.inputValue = Double.isFinite(inputValue) ? inputValue : -1.0D;
        this.playerId = playerId;
        this.playerName = playerName;
        this.success = success;
        this.probability = probability;
        this.inputMaterial = inputMaterial;
        this.inputAmount = inputAmount;

        // Null inputs are dropped and every stack is cloned, so the event holds its own snapshot
        // of what was offered.
        List<ItemStack> copied = new ArrayList<>();
        if (inputs != null) {
            for (ItemStack input : inputs) {
                if (input != null) copied.add(input.clone());
            }
        }

        this.inputs = Collections.unmodifiableList(copied);
        this.target = target == null ? null : target.clone();
        this.amount = amount;
        this.lossProtected = lossProtected;
        this.rareWin = rareWin;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    /**
     * Jugador si está conectado a este servidor; si no, null.
     */
    public Player getPlayer() {
        // Bukkit is queried on each call, so the answer can change between calls as the player
        // joins or leaves.
        return playerId == null ? null : Bukkit.getPlayer(playerId);
    }

    public boolean isSuccess() {
        return success;
    }

    public double getProbability() {
        return probability;
    }

    public Material getInputMaterial() {
        return inputMaterial;
    }

    public int getInputAmount() {
        return inputAmount;
    }

    public List<ItemStack> getInputs() {
        // The list cannot be modified, but it hands out the event's own cloned stacks rather than
        // new copies.
        return inputs;
    }

    public ItemStack getTarget() {
        return target == null ? null : target.clone();
    }

    public int getAmount() {
        return amount;
    }

    public ItemStack getPrize() {
        // Returns null on a failed roll or when no target was given. The stack size is raised to
        // at least 1: amount 0 or -3 gives a one-item prize, and amount 5 gives five items.
        if (!success || target == null) return null;
        ItemStack prize = target.clone();
        prize.setAmount(Math.max(1, amount));
        return prize;
    }

    public boolean isLossProtected() {
        return lossProtected;
    }

    /**
     * @return true si el intento fue exitoso y se consideró una victoria rara
     */
    public boolean isRareWin() {
        return rareWin;
    }

    /**
     * @return valor del insumo, o -1 si no aplica o no es finito
     */
    public double getInputValue() {
        return inputValue;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
