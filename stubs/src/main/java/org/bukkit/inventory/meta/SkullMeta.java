/*
 * Stand-in for the Bukkit/Paper API, written for this project: the meta of a head, with the
 * player whose skin it shows.
 */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {

    /** Null clears the owner. True when it was set. */
    boolean setOwningPlayer(OfflinePlayer owner);

    void setOwnerProfile(PlayerProfile profile);
}
