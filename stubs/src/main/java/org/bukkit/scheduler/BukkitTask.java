/*
 * Stand-in for the Bukkit/Paper API, written for this project: a scheduled task.
 */
package org.bukkit.scheduler;

public interface BukkitTask {

    /** Stops the task; a run already under way finishes. */
    void cancel();
}
