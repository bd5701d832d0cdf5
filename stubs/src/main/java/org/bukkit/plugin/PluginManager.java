/*
 * Stand-in for the Bukkit/Paper API, written for this project: the loaded plugins and the event
 * bus.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin getPlugin(String name);

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    /** Calls the event's listeners in priority order. */
    void callEvent(Event event);
}
