/*
 * Serves %upgrader_...% placeholders for PlaceholderAPI by turning StatsReader values into text.
 * registerFor builds and registers one instance and returns it as a plain Object handle, so
 * callers never touch the PlaceholderAPI types; unregisterQuietly takes that handle back. Every
 * request enters onRequest, which lowercases the key and answers podium and season-end keys
 * without a player. It routes per-player keys by UUID and leaves formatting to winrate, best and
 * top. Any RuntimeException from the stats layer is logged at fine level and shown as an empty
 * string.
 */
package com.jaldevik.upgrader.integrations;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.gui.UpgraderGui;

import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Expansión de PlaceholderAPI: {@code %upgrader_...%}. Cada valor se lee a través de
 * {@link StatsReader}.
 *
 * <p>Las claves por jugador resuelven contra el objetivo del placeholder; las de podio
 * ({@code top_<n>_...}) son globales.
 */
final class UpgraderExpansion extends PlaceholderExpansion {

    /** Tope de podios: {@code top_N_name|wins|score} con N en 1..MAX_TOP. */
    private static final int MAX_TOP = 100;

    private final UpgraderPlugin plugin;
    /**
     * Source of every number shown; it is queried on each request and nothing is cached in this
     * class.
     */
    private final StatsReader stats;

    private UpgraderExpansion(UpgraderPlugin plugin, StatsReader stats) {
        this.plugin = plugin;
        this.stats = stats;
    }

    /**
     * Instancia y registra la expansión. Devuelve un handle opaco que más tarde se le pasa a
     * {@link #unregisterQuietly}.
     *
     * @return el handle, o {@code null} si PAPI no aceptó el registro.
     */
    static Object registerFor(UpgraderPlugin plugin, StatsReader stats) {
        UpgraderExpansion expansion = new UpgraderExpansion(plugin, stats);
        // A refused registration yields null, which unregisterQuietly later ignores, so callers
        // can store the result without checking it.
        return expansion.register() ? expansion : null;
    }

    /** Deja de servir los placeholders. {@code null} o un handle ajeno a esta clase: no-op. */
    static void unregisterQuietly(Object handle) {
        // The pattern match rejects null and foreign handles in one step, and isRegistered stops a
        // second call from unregistering twice.
        if (handle instanceof UpgraderExpansion expansion && expansion.isRegistered()) {
            expansion.unregister();
        }
    }

    @Override public String getIdentifier() {
        return "upgrader";
    }

    @Override public String getAuthor() {
        return "example-author";
    }

    @Override public String getVersion() {
        // Reports the plugin's own descriptor version, so it follows the plugin without a separate
        // constant.
        return plugin.getDescription().getVersion();
    }

    /** Sobrevive a {@code /papi reload}. */
    @Override public boolean persist() {
        return true;
    }

    @Override public boolean canRegister() {
        return true;
    }

    @Override
    public List<String> getPlaceholders() {
        return List.of(
                "%upgrader_wins%",
                "%upgrader_losses%",
                "%upgrader_attempts%",
                "%upgrader_winrate%",
                "%upgrader_best%",
                "%upgrader_season_wins%",
                "%upgrader_season_rank%",
                "%upgrader_luck_charges%",
                "%upgrader_top_<n>_name%",
                "%upgrader_top_<n>_wins%",
                "%upgrader_season_score%",
                "%upgrader_top_<n>_score%",
                "%upgrader_season_ends%");
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (params == null) {
            return null;
        }
        // Locale.ROOT keeps matching independent of the server locale, so TOP_1_NAME and
        // top_1_name resolve the same.
        String key = params.toLowerCase(Locale.ROOT);
        try {
            // Podio: global, no depende del jugador.
            if (key.startsWith("top_")) {
                return top(key);
            }
            if (key.equals("season_ends")) {
                // The season end is global too, so it is answered before the player check; turning
                // the remaining millis into text is left to UpgraderGui.durationText.
                return UpgraderGui.durationText(stats.seasonEndsInMillis());
            }
            // The player can be null when the placeholder is parsed without a target.
            UUID uuid = player == null ? null : player.getUniqueId();
            if (uuid == null) {
                // Sin jugador: las personales son vacías; desconocidas, null.
                return isPlayerKey(key) ? "" : null;
            }
            // An unknown key reaches default and yields null, which tells PlaceholderAPI the key
            // is not handled, unlike the empty string used for a known key that failed.
            return switch (key) {
                case "wins" -> Long.toString(stats.wins(uuid));
                case "losses" -> Long.toString(stats.losses(uuid));
                case "attempts" -> Long.toString(stats.attempts(uuid));
                case "winrate" -> winrate(uuid);
                case "best" -> best(uuid);
                case "season_wins" -> Long.toString(stats.seasonWins(uuid));
                // Locale.US forces a dot as decimal separator: 12.5 prints as 12.50 on every
                // server.
                case "season_score" -> String.format(Locale.US, "%.2f", stats.seasonScore(uuid));
                case "season_rank" -> {
                    int rank = stats.seasonRank(uuid);
                    // A rank of zero or below is treated as unranked and shown as a dash.
                    yield rank <= 0 ? "-" : Integer.toString(rank);
                }
                case "luck_charges" -> Integer.toString(stats.luckCharges(uuid));
                default -> null;
            };
        } catch (RuntimeException e) {
            // Nunca romper el pipeline de PlaceholderAPI por un placeholder defectuoso.
            plugin.getLogger().fine("Placeholder %upgrader_" + params + "% fallo: " + e);
            return "";
        }
    }

    /** Claves atadas a un jugador concreto (las de podio, no). */
    private static boolean isPlayerKey(String key) {
        // Must list the same per-player keys as the switch in onRequest; a key added there but not
        // here returns null instead of an empty string when no player is given.
        return switch (key) {
            case "wins", "losses", "attempts", "winrate", "best", "season_wins",
                 "season_rank", "luck_charges", "season_score" -> true;
            default -> false;
        };
    }

    private String winrate(UUID uuid) {
        long attempts = stats.attempts(uuid);
        // Zero attempts would divide by zero, so 0.0% is returned directly.
        if (attempts <= 0L) {
            return "0.0%";
        }
        // Example: 3 wins over 8 attempts gives 3 * 100.0 / 8 = 37.5, printed as 37.5%.
        return String.format(Locale.US, "%.1f%%", stats.wins(uuid) * 100.0 / attempts);
    }

    private String best(UUID uuid) {
        OptionalDouble best = stats.bestWinProbability(uuid);
        // The stored value is a fraction: 0.12345 prints as 12.345%; an empty value prints a dash.
        return best.isPresent()
                ? String.format(Locale.US, "%.3f%%", best.getAsDouble() * 100.0)
                : "-";
    }

    /** {@code top_<n>_<name|wins|score>} — {@code -} nombre y {@code 0} valores cuando falta el puesto. */
    private String top(String key) {
        // key = top_<digitos>_<campo>; el primer '_' tras el prefijo separa el puesto del campo.
        int sep = key.indexOf('_', 4);
        // The search starts at index 4, just past top_, so top_12_wins gives sep 6; a key without
        // a second underscore is not a podium key.
        if (sep < 0) {
            return null;
        }
        int rank;
        try {
            // An empty or non-numeric rank, as in top__name or top_x_name, throws and the key
            // counts as unknown.
            rank = Integer.parseInt(key.substring(4, sep));
        } catch (NumberFormatException badNumber) {
            return null;
        }
        String field = key.substring(sep + 1);
        // Ranks outside 1..MAX_TOP and fields other than name, wins and score are unknown keys and
        // return null.
        if (rank < 1 || rank > MAX_TOP || (!field.equals("name") && !field.equals("wins") && !field.equals("score"))) {
            return null;
        }
        // Asks for the first rank entries; if fewer come back, that podium place is empty.
        List<StatsReader.TopEntry> top = stats.seasonTop(rank);
        if (top.size() < rank) {
            // An empty place keeps the field's shape: a dash for name, 0.00 for score and 0 for
            // wins.
            return field.equals("name") ? "-" : field.equals("score") ? "0.00" : "0";
        }
        // Ranks are 1-based and list indices 0-based, so top_1 reads index 0.
        StatsReader.TopEntry entry = top.get(rank - 1);
        if (field.equals("score")) {
            return String.format(Locale.US, "%.2f", entry.score());
        }
        return field.equals("name") ? entry.name() : Long.toString(entry.wins());
    }
}
