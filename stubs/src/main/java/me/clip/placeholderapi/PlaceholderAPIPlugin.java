/*
 * Stand-in for PlaceholderAPI, written for this project: the plugin named PlaceholderAPI that the
 * stand-in server lists as installed and enabled.
 */
package me.clip.placeholderapi;

import org.bukkit.plugin.Plugin;

public final class PlaceholderAPIPlugin implements Plugin {

    @Override
    public String getName() {
        return "PlaceholderAPI";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
