/*
 * Stand-in for the Bukkit/Paper API, written for this project: an event about an entity.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {

    protected Entity entity;

    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }
}
