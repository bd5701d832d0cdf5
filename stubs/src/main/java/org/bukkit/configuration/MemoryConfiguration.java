/*
 * Stand-in for the Bukkit/Paper API, written for this project: a configuration held in memory, the
 * root section, with its options and its defaults.
 */
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {

    private Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {
    }

    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationOptions options() {
        if (options == null) {
            options = new ConfigurationOptions();
        }
        return options;
    }
}
