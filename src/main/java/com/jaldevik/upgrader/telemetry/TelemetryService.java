/*
 * Posts small JSON reports about this server to the collector at telemetry.endpoint. start reads
 * the telemetry settings into a snapshot and, when telemetry is enabled and an endpoint is set,
 * sends a start report at once (if asked) and then a heartbeat every interval-minutes on a Bukkit
 * async timer. restart applies config changes without a new start report, and sendShutdown posts a
 * last report on the disabling thread with short timeouts. A report carries the event, the server
 * id, the plugin name and version, the server version and, only when include-online-count is on,
 * the online player count. Failures are logged once and never reach the server; the next interval
 * simply tries again.
 */
package com.jaldevik.upgrader.telemetry;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.api.JsonUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitTask;

public final class TelemetryService {

    /** ConfigValidator warns that intervals under 15 minutes are used as 15. */
    private static final long MIN_INTERVAL_MINUTES = 15L;

    /** The settings one start works with; an empty endpoint means telemetry is not configured. */
    private record Settings(String endpoint, String serverId, boolean includeOnlineCount) {}

    private final UpgraderPlugin plugin;
    /**
     * The repeating async task, changed only inside the synchronized start and stop; non-null
     * exactly while telemetry is active.
     */
    private BukkitTask task;
    /** Replaced whole on every start, so a report never mixes old and new settings. */
    private volatile Settings settings;
    /**
     * Set by a failed post and cleared by the next one that succeeds, so an unreachable collector
     * gives one warning instead of one per interval.
     */
    private volatile boolean failing;

    public TelemetryService(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void start(boolean announce) {
        // Cancelling first makes a repeated start replace the timer instead of adding another.
        stop();
        FileConfiguration config = plugin.getConfig();
        // A null or blank endpoint is treated as not configured.
        String raw = config.getString("telemetry.endpoint", "");
        Settings current = new Settings(raw == null ? "" : raw.strip(),
                config.getString("telemetry.server-id", ""),
                config.getBoolean("telemetry.include-online-count", false));
        // The snapshot is kept even when telemetry is off, so isConfigured can still answer.
        settings = current;
        if (!config.getBoolean("telemetry.enabled", false) || current.endpoint().isEmpty()) {
            return;
        }
        // Minutes to ticks at 20 per second: the smallest interval, 15 minutes, is 18000 ticks.
        long minutes = Math.max(MIN_INTERVAL_MINUTES, config.getLong("telemetry.interval-minutes", 60L));
        long period = minutes * 60L * 20L;
        if (announce) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> send("start", current, 10_000));
        }
        // The first heartbeat comes one interval after the start.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                () -> send("heartbeat", current, 10_000), period, period);
    }

    /** Re-reads the settings and starts again, without a start report. */
    public synchronized void restart() {
        start(false);
    }

    /**
     * Runs on the disabling thread, so the report goes out before the plugin is gone; the
     * three-second timeouts bound how long shutdown can wait for the collector.
     */
    public void sendShutdown() {
        Settings current = settings;
        if (isActive() && current != null) {
            send("shutdown", current, 3_000);
        }
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Stops the timer and drops the settings snapshot that start made. */
    public synchronized void close() {
        stop();
        settings = null;
    }

    public synchronized boolean isActive() {
        return task != null;
    }

    /** True when the last start found an endpoint, whether or not telemetry is enabled. */
    public boolean isConfigured() {
        Settings current = settings;
        return current != null && !current.endpoint().isEmpty();
    }

    /** The report body; the online count is left out unless include-online-count is on. */
    private String report(String event, Settings current) {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("event", event);
        report.put("server_id", current.serverId());
        report.put("plugin", plugin.getDescription().getName());
        report.put("plugin_version", plugin.getDescription().getVersion());
        report.put("server_version", Bukkit.getVersion());
        if (current.includeOnlineCount()) {
            report.put("online_players", Bukkit.getOnlinePlayers().size());
        }
        // LinkedHashMap keeps the keys in the order above.
        return JsonUtil.object(report);
    }

    private void send(String event, Settings current, int timeoutMillis) {
        HttpURLConnection connection = null;
        try {
            // The report is built inside the try, so nothing it throws escapes into the scheduler.
            byte[] bytes = report(event, current).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) URI.create(current.endpoint()).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "Upgrader-Telemetry");
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            // getResponseCode completes the request; a code of 400 or more counts as a failure.
            int code = connection.getResponseCode();
            if (code >= 400) {
                fail("HTTP " + code);
                return;
            }
            failing = false;
        } catch (IOException | RuntimeException exception) {
            // Only the exception's class name is logged, as for the Discord webhook.
            fail(exception.getClass().getSimpleName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(String reason) {
        if (!failing) {
            failing = true;
            plugin.getLogger().warning("No se pudo enviar la telemetria (" + reason
                    + "); se reintentara en el siguiente intervalo.");
        }
    }
}
