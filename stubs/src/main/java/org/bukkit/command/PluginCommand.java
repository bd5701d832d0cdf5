/*
 * Stand-in for the Bukkit/Paper API, written for this project: a command declared in a plugin's
 * plugin.yml, run by the executor and completed by the tab completer the plugin sets, while the
 * plugin is enabled.
 */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin owner) {
        this.owningPlugin = owner;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        return owningPlugin.isEnabled() && executor.onCommand(sender, this, commandLabel, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return owningPlugin.isEnabled() ? completer.onTabComplete(sender, this, alias, args) : List.of();
    }
}
