/*
 * Stand-in for the Bukkit/Paper API, written for this project: hands an event to a listener.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

@FunctionalInterface
public interface EventExecutor {

    void execute(Listener listener, Event event) throws EventException;
}
