/*
 * Stand-in for the Bukkit/Paper API, written for this project: the listeners of one event class,
 * kept in priority order (registration order within a priority).
 */
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public synchronized void unregister(Plugin plugin) {
        listeners.removeIf(listener -> listener.getPlugin() == plugin);
    }

    /** Drops every listener of the plugin from every event, as when it is disabled. */
    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            for (HandlerList list : ALL) {
                list.unregister(plugin);
            }
        }
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }
}
