/*
 * Stand-in for the Bukkit/Paper API, written for this project: a position in a world.
 */
package org.bukkit;

/**
 * Unlike Bukkit's Location, this stub keeps no yaw or pitch and does not implement
 * ConfigurationSerializable.
 */
public class Location implements Cloneable {

    private World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
