/*
 * Stand-in for the Bukkit/Paper API, written for this project: the root section of a
 * configuration, with its options and an optional configuration of defaults that its getters fall
 * back to.
 */
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {

    Configuration getDefaults();

    ConfigurationOptions options();
}
