/*
 * Stand-in for the Bukkit/Paper API, written for this project: a command the server knows. The
 * plugin only receives it as a parameter; running and completing it is PluginCommand's.
 */
package org.bukkit.command;

public abstract class Command {
}
