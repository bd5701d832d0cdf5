/*
 * Stand-in for the Bukkit/Paper API, written for this project: a player known to the server, online or not.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    boolean isOnline();

    UUID getUniqueId();

    String getName();
}
