/*
 * Part of the stand-in server written for this project (not API): a firework rocket in flight.
 */
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;

import standin.item.DataContainer;

public final class StandInFirework implements Firework {

    /** Ticks from launch to the explosion. */
    static final long FLIGHT_TICKS = 30L;

    private final UUID id = UUID.randomUUID();
    private final Location location;
    private final PersistentDataContainer data = new DataContainer();
    private FireworkMeta meta = (FireworkMeta) new ItemStack(Material.FIREWORK_ROCKET).getItemMeta();
    private boolean dead;

    StandInFirework(Location location) {
        this.location = location;
    }

    void explode() {
        dead = true;
    }

    @Override
    public FireworkMeta getFireworkMeta() {
        return meta;
    }

    @Override
    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = meta;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /**
     * The rocket never moves here, so this always gives a copy of the launch spot, whereas a real
     * firework's location changes as it flies.
     */
    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
