/*
 * Stand-in for the Bukkit/Paper API, written for this project: the server console.
 */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
