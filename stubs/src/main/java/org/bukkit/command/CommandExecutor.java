/*
 * Stand-in for the Bukkit/Paper API, written for this project: runs a command.
 */
package org.bukkit.command;

public interface CommandExecutor {

    /** Returns false to have the command's usage sent to the sender. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
