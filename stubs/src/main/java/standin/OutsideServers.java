/*
 * Placeholder for the stand-in's outside servers (Discord webhook receiver, Spiget, telemetry
 * collector), written for this project: starts nothing yet. The real replacements take its place.
 */
package standin;

public final class OutsideServers {

    public static OutsideServers start() {
        return new OutsideServers();
    }

    public void stop() {
    }
}
