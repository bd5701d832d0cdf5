/*
 * Part of the stand-in server written for this project (not API): a world. Particles are only
 * shown to the player's eye, so here they leave no trace; the one entity the plugin spawns is a
 * firework rocket, which explodes a little later.
 */
package standin;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Firework;

public final class StandInWorld implements World {

    private final StandInServer server;
    private final String name;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Where players join, respawn and arrive by tp. */
    Location spawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
    }

    @Override
    public <T> T spawn(Location location, Class<T> type) {
        if (type != Firework.class) {
            throw new IllegalArgumentException("The stand-in server cannot spawn " + type.getSimpleName());
        }
        StandInFirework firework = new StandInFirework(location.clone());
        server.getScheduler().later(() -> server.explode(firework), StandInFirework.FLIGHT_TICKS);
        return type.cast(firework);
    }
}
