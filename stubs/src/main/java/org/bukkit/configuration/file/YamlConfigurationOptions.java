/*
 * Stand-in for the Bukkit/Paper API, written for this project: the options of a YamlConfiguration.
 * parseComments (on by default) keeps comments through load and save; width is the line length
 * after which long values are folded (80 by default).
 */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

public class YamlConfigurationOptions extends ConfigurationOptions {

    private boolean parseComments = true;
    private int width = 80;

    protected YamlConfigurationOptions() {
    }

    public boolean parseComments() {
        return parseComments;
    }

    public YamlConfigurationOptions parseComments(boolean value) {
        this.parseComments = value;
        return this;
    }

    public int width() {
        return width;
    }

    public YamlConfigurationOptions width(int value) {
        this.width = value;
        return this;
    }

    @Override
    public YamlConfigurationOptions pathSeparator(char value) {
        super.pathSeparator(value);
        return this;
    }
}
