/*
 * Stand-in for the Bukkit/Paper API, written for this project: runs tasks by server tick (20 a
 * second), on the main thread or, for the asynchronous kinds, on a small pool. Delays and periods
 * are in ticks; a delay of 0 means the next tick.
 */
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** The task receives itself, so it can cancel itself. */
    void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** Runs the task on the main thread at the next tick; the future completes there. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
}
