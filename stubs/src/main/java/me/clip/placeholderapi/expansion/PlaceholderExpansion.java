/*
 * Stand-in for PlaceholderAPI, written for this project: a provider of %identifier_...%
 * placeholders, registered with PlaceholderAPI under its identifier.
 */
package me.clip.placeholderapi.expansion;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public List<String> getPlaceholders() {
        return List.of();
    }

    /** The value for %identifier_params%, or null when the expansion does not know it. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }

    public boolean isRegistered() {
        return PlaceholderAPI.isRegistered(getIdentifier());
    }

    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }
}
