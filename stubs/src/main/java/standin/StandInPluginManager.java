/*
 * Part of the stand-in server written for this project (not API): the plugin list and the event
 * bus. An event class's listeners live in the HandlerList its getHandlerList() returns (found on
 * the class or the nearest superclass that declares one); a listener only receives events of the
 * type it registered for. A handler that throws is logged and the others still run.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

public final class StandInPluginManager implements PluginManager {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Unlike Bukkit, which throws IllegalPluginAccessException here for a plugin that is not
     * enabled, registration goes ahead whatever the plugin's state.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(),
                    (target, event) -> {
                        try {
                            method.invoke(target, event);
                        } catch (InvocationTargetException e) {
                            throw new EventException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new EventException(e);
                        }
                    }, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        EventExecutor typed = (target, called) -> {
            if (event.isInstance(called)) {
                executor.execute(target, called);
            }
        };
        handlerList(event).register(new RegisteredListener(listener, typed, priority, plugin, ignoreCancelled));
    }

    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                // Shares the listeners of a superclass.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Event " + type.getName() + " has no static getHandlerList method");
    }

    @Override
    public void callEvent(Event event) {
        // Unlike Bukkit, asynchronous events are not refused on the main thread, nor synchronous
        // ones off it.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) {
                continue;
            }
            try {
                listener.callEvent(event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                Logger.getLogger("").log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + listener.getPlugin().getName(), cause);
            }
        }
    }
}
