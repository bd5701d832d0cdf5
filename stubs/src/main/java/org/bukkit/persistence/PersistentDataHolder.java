/*
 * Stand-in for the Bukkit/Paper API, written for this project: something that carries a
 * persistent data container.
 */
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
