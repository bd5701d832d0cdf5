/*
 * Stand-in for the Bukkit/Paper API, written for this project: an entity that can live and die.
 */
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
