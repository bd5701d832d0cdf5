/*
 * Stand-in for the Bukkit/Paper API, written for this project: an event whose action a listener
 * can stop.
 */
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
