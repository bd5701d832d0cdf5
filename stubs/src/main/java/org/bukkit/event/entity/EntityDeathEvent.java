/*
 * Stand-in for the Bukkit/Paper API, written for this project: an entity dies and drops items.
 * Its subclasses share this class's listeners. It is not Cancellable here: the project tests
 * `event instanceof Cancellable`, which Java 17 refuses for a type that always is one.
 */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final List<ItemStack> drops;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops) {
        super(entity);
        this.drops = drops;
    }

    /** The items that will drop; listeners may change the list. */
    public List<ItemStack> getDrops() {
        return drops;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
