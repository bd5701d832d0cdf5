/*
 * Stand-in for the Bukkit/Paper API, written for this project: a recipe known to the server.
 */
package org.bukkit.inventory;

public interface Recipe {

    ItemStack getResult();
}
