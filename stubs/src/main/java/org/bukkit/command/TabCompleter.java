/*
 * Stand-in for the Bukkit/Paper API, written for this project: offers completions for a command's
 * last argument.
 */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
