/*
 * Stand-in for the Bukkit/Paper API, written for this project: thrown when a configuration text
 * cannot be read as a configuration (malformed YAML, or a top level that is not a map).
 */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
