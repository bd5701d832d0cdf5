/*
 * Bukkit event raised before an upgrade roll. It carries cloned copies of the inputs and the
 * target, plus a probability that listeners may cancel or move within a window. The constructor
 * widens the given bounds so the base probability lies inside them, then clips them to 0..1.
 * setProbability clamps every later write into that window.
 */
package com.jaldevik.upgrader.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Intento de mejora. Puede cancelarse o alterarse la probabilidad dentro de sus límites.
 */
public final class UpgradeAttemptEvent extends Event implements Cancellable {
    /**
     * Bukkit requires one shared handler list per event class. getHandlers and the static
     * getHandlerList both return it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final List<ItemStack> inputs;
    private final ItemStack target;
    private final int amount;
    private final double baseProbability;
    private final double minProbability;
    private final double maxProbability;
    private double probability;
    private boolean cancelled;
    private String cancelMessage;

    public UpgradeAttemptEvent(Player player, List<ItemStack> inputs, ItemStack target, int amount, double baseProbability,
                               double minProbability, double maxProbability) {
        this.player = player;

        // Null entries are dropped and each stack is cloned, so later edits to the caller's stacks
        // and to the listeners' view don't affect each other.
        List<ItemStack> copied = new ArrayList<>();
        if (inputs != null) {
            for (ItemStack input : inputs) {
                if (input != null) copied.add(input.clone());
            }
        }

        this.inputs = Collections.unmodifiableList(copied);
        this.target = target == null ? null : target.clone();
        this.amount = amount;
        this.baseProbability = baseProbability;

        // The bounds are first widened to include the base, then limited to 0..1. Example: base
        // 0.4, min 0.5, max 0.9 gives a window of 0.4..0.9.
        this.minProbability = Math.max(0.0D, Math.min(minProbability, baseProbability));
        this.maxProbability = Math.min(1.0D, Math.max(maxProbability, baseProbability));
        this.probability = baseProbability;
    }

    public Player getPlayer() {
        return player;
    }

    public List<ItemStack> getInputs() {
        return inputs;
    }

    public ItemStack getTarget() {
        // Returns a new clone on every call, so callers can't change the event's own target.
        return target == null ? null : target.clone();
    }

    public int getAmount() {
        return amount;
    }

    public double getBaseProbability() {
        return baseProbability;
    }

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        // NaN is ignored and the current value stays. Infinities are clamped, so +Infinity becomes
        // maxProbability.
        if (Double.isNaN(probability)) return;
        this.probability = Math.max(minProbability, Math.min(maxProbability, probability));
    }

    public double getMinProbability() {
        return minProbability;
    }

    public double getMaxProbability() {
        return maxProbability;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * UpgraderEvents.fireAttempt sends its default message when this is null and sends nothing
     * when it is an empty string.
     */
    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
