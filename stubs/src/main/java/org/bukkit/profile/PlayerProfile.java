/*
 * Stand-in for the Bukkit/Paper API, written for this project: a player's profile (id and name), as used for skulls.
 */
package org.bukkit.profile;

import java.util.UUID;

public interface PlayerProfile {

    UUID getUniqueId();

    String getName();
}
