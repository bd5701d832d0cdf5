/*
 * Stand-in for the Bukkit/Paper API, written for this project: a loaded plugin.
 */
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    boolean isEnabled();
}
