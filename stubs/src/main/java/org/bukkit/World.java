/*
 * Stand-in for the Bukkit/Paper API, written for this project: a world of the stand-in server.
 * Holds only the members the plugin calls.
 */
package org.bukkit;

public interface World {

    String getName();

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                       double offsetZ, double extra);

    <T> T spawn(Location location, Class<T> type);
}
