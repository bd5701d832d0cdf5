/*
 * Stand-in for the Bukkit/Paper API, written for this project: the options of a configuration.
 * Here only the path separator, '.' unless changed.
 */
package org.bukkit.configuration;

public class ConfigurationOptions {

    private char pathSeparator = '.';

    protected ConfigurationOptions() {
    }

    public char pathSeparator() {
        return pathSeparator;
    }

    public ConfigurationOptions pathSeparator(char value) {
        this.pathSeparator = value;
        return this;
    }
}
