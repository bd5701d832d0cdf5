/*
 * Stand-in for the Bukkit/Paper API, written for this project: whoever runs a command (a player or
 * the console).
 */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
