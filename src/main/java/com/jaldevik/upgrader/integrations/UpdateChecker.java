/*
 * Polls Spiget on a Bukkit async timer for the latest published version name, stores it, and
 * compares it with the running plugin version. check runs on the async thread, while
 * availableUpdate and notifyIfNeeded read the stored value from the main thread, which is why
 * those fields are volatile. start begins polling and also applies config changes, and stop
 * cancels the timer. The console warning is logged once per new version, and admins get a chat
 * notice when they join.
 */
package com.jaldevik.upgrader.integrations;

import com.jaldevik.upgrader.Permissions;
import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.api.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Checks Spiget (the SpigotMC resources API) for a newer version once per
 * interval and notifies admins who join when the server runs an outdated
 * build. Async and best-effort: network failures never touch gameplay.
 */
final class UpdateChecker {

    /** The SpigotMC resource id this plugin is published under. */
    static final String RESOURCE_ID = "138720";

    /**
     * The endpoint returns the newest version as a JSON object whose "name" field is read.
     */
    static final String LATEST_URL = "https://api.spiget.org/v2/resources/"
            + RESOURCE_ID + "/versions/latest";

    /**
     * The link shown to admins in both the console warning and the join notice.
     */
    static final String DOWNLOAD_URL = "https://www.spigotmc.org/resources/" + RESOURCE_ID + "/";

    /** The latest version is a small JSON object; cap the download anyway. */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    private final UpgraderPlugin plugin;
    private final String currentVersion;

    /**
     * The repeating async task, changed only inside the synchronized start and stop.
     */
    private BukkitTask task;
    /** Newest version seen, e.g. "1.0.2"; null until the first successful check. */
    private volatile String latestVersion;
    /** Set right before the one-time console warning; log dedup only. */
    private volatile String announcedVersion;
    /**
     * Refreshed on every start and read when a notice would be sent.
     */
    private volatile boolean notifyAdmins;

    UpdateChecker(UpgraderPlugin plugin) {
        this.plugin = plugin;
        this.currentVersion = plugin.getDescription().getVersion();
    }

    /** Re-reads the config and (re)starts the check schedule. Idempotent. */
    synchronized void start() {
        // Cancelling first makes a repeated start replace the timer instead of adding another.
        stop();
        notifyAdmins = plugin.getConfig().getBoolean("update-checker.notify-admins", true);
        if (!plugin.getConfig().getBoolean("update-checker.enabled", true)) {
            // Clearing the last result makes availableUpdate return null while checks are off.
            latestVersion = null;
            return;
        }
        // The interval is clamped to 1 to 168 hours, so 0 becomes 1 and 500 becomes 168.
        long hours = Math.max(1L, Math.min(168L, plugin.getConfig().getLong("update-checker.interval-hours", 12L)));
        // Hours to ticks at 20 per second: the default 12 hours gives 12 * 3600 * 20 = 864000
        // ticks, and the initial 200-tick delay is ten seconds.
        long period = hours * 60L * 60L * 20L;
        // First check a few seconds after enable, then on the configured interval.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::check, 200L, period);
    }

    synchronized void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** The newer version tag, or null when up-to-date, unchecked, or offline. */
    String availableUpdate() {
        String latest = latestVersion;
        // Returns only a strictly newer version; an equal or older remote version yields null.
        return latest != null && compareVersions(latest, currentVersion) > 0 ? latest : null;
    }

    /** Sends the join notice to an admin player when an update is pending. */
    void notifyIfNeeded(Player player) {
        String latest = availableUpdate();
        // Online state and admin permission are checked again because this runs after a delay.
        if (latest == null || !notifyAdmins || player == null || !player.isOnline()
                || !Permissions.anyAdmin(player)) {
            return;
        }
        plugin.messages().send(player, "update-available", Map.of(
                "current", currentVersion, "latest", latest, "url", DOWNLOAD_URL));
    }

    private void check() {
        try {
            String fetched = fetchLatest();
            // A failed or blank fetch keeps the previous latestVersion instead of clearing it.
            if (fetched == null || fetched.isBlank()) {
                return;
            }
            latestVersion = fetched;
            // announcedVersion stops the same warning from repeating every interval; a still newer
            // version is warned about once more.
            if (compareVersions(fetched, currentVersion) > 0 && !fetched.equals(announcedVersion)) {
                announcedVersion = fetched;
                plugin.getLogger().warning("Hay una version nueva de Upgrader: " + fetched
                        + " (tienes " + currentVersion + "). Descarga: " + DOWNLOAD_URL);
            }
        } catch (IOException | RuntimeException exception) {
            // Failures are logged at fine level only, so an offline server does not fill the
            // console.
            plugin.getLogger().fine("No se pudo comprobar si hay actualizaciones: " + exception.getMessage());
        }
    }

    private String fetchLatest() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(LATEST_URL).toURL().openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Upgrader-UpdateChecker");
            int status = connection.getResponseCode();
            // Any status other than 200 is treated as no result.
            if (status != HttpURLConnection.HTTP_OK) {
                plugin.getLogger().fine("Spiget respondio HTTP " + status + " al comprobar actualizaciones.");
                return null;
            }
            try (InputStream input = connection.getInputStream()) {
                // Reads at most 64 KiB and cuts a longer body before parsing. Only a JSON object
                // with a string "name" yields a version; anything else returns null.
                byte[] body = input.readNBytes(MAX_RESPONSE_BYTES);
                return JsonUtil.parse(new String(body, StandardCharsets.UTF_8)) instanceof Map<?, ?> json
                        && json.get("name") instanceof String name ? name.strip() : null;
            }
        } finally {
            // Disconnect runs on every path, including the early return for a bad status.
            connection.disconnect();
        }
    }

    /**
     * Compares two version strings numerically, segment by segment
     * ({@code "1.0.2" < "1.0.10"}). A stable release ranks above a pre-release
     * of the same numbers ({@code "1.2.0" > "1.2.0-rc1"}); pre-release labels
     * compare lexicographically, case-insensitively. Leading "v" is ignored.
     */
    static int compareVersions(String a, String b) {
        // Example: "1.0.2" against "1.0.10" compares 2 with 10 at the third segment and returns a
        // negative value.
        Parsed pa = Parsed.of(a);
        Parsed pb = Parsed.of(b);
        for (int i = 0, n = Math.max(pa.numbers.size(), pb.numbers.size()); i < n; i++) {
            // Missing segments count as 0, so "1.2" and "1.2.0" are equal at this stage.
            long x = i < pa.numbers.size() ? pa.numbers.get(i) : 0L;
            long y = i < pb.numbers.size() ? pb.numbers.get(i) : 0L;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        boolean stableA = pa.suffix.isEmpty();
        boolean stableB = pb.suffix.isEmpty();
        if (stableA != stableB) {
            // Example: for "1.2.0" against "1.2.0-rc1" the numbers match and only the second has a
            // suffix, so the first ranks higher.
            return stableA ? 1 : -1;
        }
        // Two stable versions give 0; two pre-releases compare their labels, so "RC2" ranks above
        // "rc1".
        return pa.suffix.compareToIgnoreCase(pb.suffix);
    }

    /** Leading dot-separated numeric segments plus whatever follows ("-rc1" -> "rc1"). */
    private record Parsed(List<Long> numbers, String suffix) {

        static Parsed of(String version) {
            // A null version parses as no numbers and no suffix, which compares equal to "0".
            String text = version == null ? "" : version.strip();
            if (text.startsWith("v") || text.startsWith("V")) {
                text = text.substring(1);
            }
            List<Long> numbers = new ArrayList<>();
            int i = 0;
            while (i < text.length()) {
                int start = i;
                while (i < text.length() && Character.isDigit(text.charAt(i))) {
                    i++;
                }
                if (i == start) {
                    break; // first non-numeric char starts the suffix
                }
                try {
                    // At most the first 18 digits of a segment are parsed, which always fits in a
                    // long; longer segments lose their trailing digits.
                    numbers.add(Long.parseLong(text.substring(start, Math.min(i, start + 18))));
                } catch (NumberFormatException overflow) {
                    numbers.add(0L);
                }
                // Only a dot continues the numeric part, so "1.2-beta" stops after 2 and keeps
                // "-beta" for the suffix.
                if (i < text.length() && text.charAt(i) == '.') {
                    i++;
                } else {
                    break;
                }
            }
            // Leading separators are dropped from the suffix: "1.2.0-rc1" gives "rc1", and "1.2."
            // ends with an empty suffix.
            String suffix = i < text.length() ? text.substring(i).replaceFirst("^[-+. ]+", "") : "";
            return new Parsed(numbers, suffix);
        }
    }
}
