/*
 * Stand-in for the Bukkit/Paper API, written for this project: something identified by a
 * namespaced key.
 */
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
