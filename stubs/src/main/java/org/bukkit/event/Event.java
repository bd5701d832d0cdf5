/*
 * Stand-in for the Bukkit/Paper API, written for this project: something that happened on the
 * server. Each concrete event class keeps its listeners in a static HandlerList, reached through
 * getHandlers() and a static getHandlerList().
 */
package org.bukkit.event;

public abstract class Event {

    public Event() {
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();
}
