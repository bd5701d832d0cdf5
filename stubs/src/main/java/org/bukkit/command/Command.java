/*
 * Stand-in for the Bukkit/Paper API, written for this project: a command the server knows.
 */
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String name;
    private String usageMessage;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Completions for the last argument; null means the names of online players. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
