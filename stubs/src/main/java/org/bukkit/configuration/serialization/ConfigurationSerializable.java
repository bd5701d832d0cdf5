/*
 * Stand-in for the Bukkit/Paper API, written for this project: an object that YAML can save and
 * load. It is written as a map of its serialize() entries plus "==" naming its class; the class
 * has a public static deserialize(Map<String, Object>) that builds it back.
 */
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
