/*
 * Keeps upgrade-attempt statistics in memory and saves them to stats.yml through a background data
 * writer. record() changes the live StatsData under this object's monitor and marks each changed
 * total, player, season entry and pair in the dirty sets. flush() copies only those marked items
 * into a Delta, clears the marks and hands the Delta to the writer. There, applyAndWrite merges it
 * into a separate mirror copy under mirrorLock and serializes that copy. reload() must run first,
 * because until then data and file are null and most calls return early or return empty values.
 */
package com.jaldevik.upgrader.stats;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.data.ItemRegistry;
import com.jaldevik.upgrader.data.SafeYaml;
import com.jaldevik.upgrader.engine.ProbabilityResult;
import com.jaldevik.upgrader.stats.StatsData.PairStat;
import com.jaldevik.upgrader.stats.StatsData.PlayerStat;
import com.jaldevik.upgrader.stats.StatsData.Season;
import com.jaldevik.upgrader.stats.StatsData.SeasonEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class StatsStore {
    /**
     * One hour, 3,600,000 ms: flush runs the periodic maintenance only after this much time has
     * passed since lastMaintenance.
     */
    private static final long MAINTENANCE_INTERVAL_MS = 60L * 60L * 1000L;
    /**
     * A stale ranking is rebuilt on a non-forced read only once it is this old, so many records
     * within one second cost a single sort.
     */
    private static final long RANKING_CACHE_MS = 1000L;
    /**
     * Wait passed to the data writer for a forced flush.
     */
    private static final long FINAL_WAIT_SECONDS = 60L;
    /**
     * Wait passed to the data writer for periodic flushes and for the mirror reset in reload.
     */
    private static final long ASYNC_WAIT_SECONDS = 15L;
    /**
     * Upper bound for stats.history-size; readSettings clamps the configured value into 1..28.
     */
    private static final int MAX_HISTORY = 28;
    /**
     * Caps the cool-down after a write, which is four times the write's duration, at two minutes.
     */
    private static final long MAX_WRITE_BACKOFF_MS = 120_000L;

    private final UpgraderPlugin plugin;
    /**
     * Set only by reload. It is compared there with the freshly built path to decide whether
     * unsaved live data may be kept.
     */
    private File file;
    /**
     * Live data, read and changed only while holding this object's monitor; null until the first
     * reload.
     */
    private StatsData data;

    /** Mejor victoria registrada de un jugador: el ítem final, el ingrediente usado y su probabilidad. */
    public record BestWin(String item, String input, double probability) {
        /**
         * Turns the 0..1 probability into a percentage with three decimals, so 0.00125 becomes
         * 0.125.
         */
        public String percent() {
            return String.format(Locale.US, "%.3f", probability * 100.0D);
        }
    }

    /**
     * Entrada de clasificación.
     * Las probabilidades se guardan entre 0 y 1; el porcentaje se formatea al mostrarlo.
     */
    public record RankingEntry(
            int rank,
            UUID playerId,
            String name,
            long wins,
            long attempts,
            long losses,
            double score,
            String bestItem,
            double bestProbability) {

        /** Mejor victoria con su resultado y probabilidad exacta, o "-" si no hay victorias. */
        public String best() {
            // A blank item or a non-positive probability counts as no win, so the row shows a dash
            // instead of a 0.000% entry.
            if (bestItem == null || bestItem.isBlank() || bestProbability <= 0.0D) {
                return "-";
            }
            // For example, an item won at probability 0.02 prints as the item followed by
            // (2.000%).
            return bestItem + " (" + String.format(Locale.US, "%.3f", bestProbability * 100.0D) + "%)";
        }

        public String scoreText() {
            // The score is a sum of difficulty points, not a percentage, so it is shown with two
            // decimals and no percent sign.
            return String.format(Locale.US, "%.2f", score);
        }
    }

    /* ---- configuracion ---- */
    /** false si el YAML cargado no es escribible: se conservan los datos en memoria y no se escribe a disco. */
    private boolean writable = true;
    /**
     * Zone used for season keys, the weekly reset time and the history timestamps; readSettings
     * falls back to the system zone.
     */
    private ZoneId zone = ZoneId.systemDefault();
    /**
     * Either wins or score; readSettings replaces any other configured value with wins.
     */
    private String rankingMode = "wins";
    /**
     * Not clamped by readSettings: a value of zero or less turns off pruning of old seasons.
     */
    private int keepSeasons = 12;
    private int historySize = 25;
    private int inactiveDays = 30;
    /**
     * Zero stops record from storing pairs, and it also makes trimPairs drop every stored pair at
     * the next maintenance.
     */
    private int maxPairs = 2000;

    /**
     * Season that record writes into. rollSeasonIfNeeded moves it only when some call notices the
     * week has changed, so the weekly switch happens lazily.
     */
    private String lastSeasonKey;
    /**
     * Epoch milliseconds of the last maintenance run; flush compares it against
     * MAINTENANCE_INTERVAL_MS.
     */
    private long lastMaintenance;

    /* ---- dirty tracking: que cambio desde el ultimo flush para clonar/guardar lo minimo posible ---- */
    private boolean totalsDirty;
    /**
     * Players whose whole PlayerStat is copied into the next Delta.
     */
    private final Set<UUID> dirtyPlayers = new HashSet<>();
    /**
     * For each season key, the players whose entry changed. markSeasonEntry and pruneOldSeasons
     * keep these keys disjoint from removedSeasons.
     */
    private final Map<String, Set<UUID>> dirtySeasonEntries = new HashMap<>();
    private final Set<String> removedSeasons = new HashSet<>();
    /**
     * markPair and trimPairs keep this set and removedPairs disjoint, so a key is either written
     * or deleted on the mirror, never both.
     */
    private final Set<String> dirtyPairs = new HashSet<>();
    private final Set<String> removedPairs = new HashSet<>();

    /* ---- cache del ranking: se reutiliza hasta que queda obsoleto ---- */
    private List<RankingEntry> rankingCache;
    /**
     * Maps each player to their rank and is rebuilt together with rankingCache; a player missing
     * from it has rank 0.
     */
    private Map<UUID, Integer> rankingIndex = Map.of();

    /* ---- estado del worker (ver applyAndWrite / flush) ---- */
    private final Object mirrorLock = new Object();
    /**
     * Worker-side copy that is actually serialized. It is touched only inside mirrorLock, so
     * serialization reads this copy and never the live data guarded by the store monitor.
     */
    private StatsData mirror;
    /**
     * True while the mirror holds changes not yet on disk. flush uses it to retry a failed write
     * even when nothing new is dirty, and reload uses it to avoid throwing those changes away.
     */
    private final AtomicBoolean mirrorUnsaved = new AtomicBoolean();
    /**
     * Incremented on the server thread before each task is submitted and decremented when the task
     * starts on the worker. A positive value makes periodic flushes skip, and it lets
     * applyAndWrite leave the write to the last queued task.
     */
    private final AtomicInteger queuedWrites = new AtomicInteger();
    /** Las escrituras periodicas no se encolan antes de este instante (backoff adaptativo al tiempo de escritura). */
    private volatile long nextWriteAt;

    public StatsStore(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Applies the settings first. Then it either keeps the live data, when that data holds unsaved
     * changes for the same writable file, or loads stats.yml, runs immediate maintenance and sends
     * a deep copy to the worker as the new mirror.
     */
    public synchronized void reload() {
        readSettings();
        File file = new File(plugin.getDataFolder(), "stats.yml");
        // A failure to create the folder is only logged; loading still goes ahead against the same
        // path.
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            logger().warning("No se pudo crear carpeta de stats.");
        }
        // At this point this.file still holds the previous path, so live data is kept only when
        // the path has not changed and writes are allowed.
        if (data != null && writable && file.equals(this.file) && (hasDirty() || mirrorUnsaved.get())) {
            // Hay estadisticas en memoria aun no persistidas: releer el fichero las perderia.
            // Se conservan los datos vivos y se limpia solo la cache derivada de los ajustes.
            logger().warning("stats.yml tiene cambios sin guardar; se conservan los datos en memoria en lugar de releer el fichero.");
            // New settings may shorten the history or the number of seasons, so immediate cleanup
            // runs and its marks stay dirty for the next flush.
            lastSeasonKey = currentSeasonKey();
            maintenance(System.currentTimeMillis(), true);
            invalidateRanking();
            return;
        }
        this.file = file;
        SafeYaml.LoadResult result = SafeYaml.loadChecked(this.file, logger());
        // After a load that is not writable, the data stays in memory and flush returns before any
        // write.
        this.writable = result.writable();
        YamlConfiguration cfg = result.config();
        // A missing format-version counts as 1, which makes the file eligible for the backup
        // below.
        int version = cfg.getInt("format-version", 1);

        // Single-element array used as an out flag: fromYaml can set it to true, and a true value
        // is treated as a change that must be written.
        boolean[] migrated = {false};
        this.data = StatsData.fromYaml(cfg, migrated);
        // The loaded data is the new baseline, so nothing counts as dirty yet.
        clearDirty();
        invalidateRanking();

        this.lastSeasonKey = currentSeasonKey();
        this.lastMaintenance = System.currentTimeMillis();

        // Maintenance marks what it prunes. Those marks are cleared below because the worker
        // receives a whole copy instead of a delta.
        boolean changed = maintenance(this.lastMaintenance, true);
        if (migrated[0]) {
            changed = true;
        }
        // The backup is taken only when the old-format file is actually going to be rewritten.
        if (changed && writable && version < StatsData.FORMAT_VERSION) {
            preserveOriginal(version);
        }

        clearDirty();
        // El mirror del worker parte de una copia del dato vivo.
        StatsData copy = data.deepCopy();
        // The mirror is written right away only if loading changed something and the file is
        // writable.
        boolean pendingWrite = changed && writable;
        File target = file;
        // Counted before submission, so a flush that runs before the worker starts already sees
        // the queue as busy.
        queuedWrites.incrementAndGet();
        plugin.dataWriter().call(() -> resetMirror(target, copy, pendingWrite), false, ASYNC_WAIT_SECONDS, file.getName());
    }

    /**
     * forceWrite is the closing save. It skips both backoff checks, waits FINAL_WAIT_SECONDS and
     * gets three write tries in writeMirror.
     */
    public synchronized void flush(boolean forceWrite) {
        if (data == null || file == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Rolling first means a season pruned by the weekly change is already in removedSeasons
        // when the dirty state is checked.
        rollSeasonIfNeeded();
        if (now - lastMaintenance >= MAINTENANCE_INTERVAL_MS) {
            lastMaintenance = now;
            // Passes false, so only the history of inactive players is cleared here; over-long
            // histories are trimmed only by record and reload.
            maintenance(now, false);
        }
        // Sin escritura no hay nada que persistir: mantenimiento al dia y fuera.
        if (!writable) {
            return;
        }

        boolean dirty = hasDirty();
        // A failed earlier write leaves mirrorUnsaved set, so a flush with no new changes still
        // retries it.
        if (!dirty && !mirrorUnsaved.get()) {
            return;
        }
        // Backoff: las escrituras periodicas se saltan mientras el worker este ocupado o se
        // este en el periodo de enfriamiento de una escritura lenta; el cierre siempre escribe.
        if (!forceWrite && queuedWrites.get() > 0) {
            return;
        }
        if (!forceWrite && now < nextWriteAt) {
            return;
        }

        // Solo los jugadores, temporadas y combinaciones tocados desde el ultimo flush se
        // clonan; el worker fusiona sobre una copia suya.
        Delta delta = dirty ? buildDelta() : null;
        // Marks are cleared as soon as the delta is copied; anything recorded after this point
        // belongs to the next flush.
        clearDirty();
        File target = file;
        queuedWrites.incrementAndGet();
        Boolean ok = plugin.dataWriter().call(
                () -> applyAndWrite(target, delta, forceWrite),
                forceWrite,
                forceWrite ? FINAL_WAIT_SECONDS : ASYNC_WAIT_SECONDS,
                file.getName());
        // Only a forced flush checks the result here. After a failed periodic write, mirrorUnsaved
        // stays true and a later flush tries again.
        if (forceWrite && (ok == null || !ok)) {
            // Se reintentara en el siguiente guardado.
            logger().severe("stats.yml no se pudo guardar. Los datos siguen en memoria y se reintentara en el siguiente guardado.");
        }
    }

    /** Marca los totales como modificados para que el siguiente flush los escriba. */
    public synchronized void save() {
        // Only the totals are marked here; player, season and pair changes are marked where they
        // happen.
        totalsDirty = true;
    }

    /* ---------------------------------------------------------------------
     * Registro de intentos
     * ------------------------------------------------------------------- */

    public synchronized void record(String playerName, ProbabilityResult result, boolean success, String recipeId) {
        // Without a player id, only the pair and the totals are updated.
        record(playerName, null, result, success, recipeId);
    }

    /**
     * Without an input summary, the history and best wins fall back to the generic input id.
     */
    public synchronized void record(String playerName, UUID playerId, ProbabilityResult result, boolean success, String recipeId) {
        record(playerName, playerId, result, success, recipeId, null);
    }

    /**
     * By default the attempt counts toward the season ranking.
     */
    public synchronized void record(String playerName, UUID playerId, ProbabilityResult result, boolean success, String recipeId, String inputSummary) {
        record(playerName, playerId, result, success, recipeId, inputSummary, true);
    }

    /**
     * @param inputSummary descripcion del ingrediente exacto, para mostrar el ingrediente real
     *                     del historial en vez del material generico.
     * @param countInSeason si el intento cuenta para las estadisticas de temporada (el ranking).
     *                      Con false se registra en totales, combinaciones y en el historial del
     *                      jugador, pero no compite en el ranking.
     */
    public synchronized void record(String playerName, UUID playerId, ProbabilityResult result, boolean success, String recipeId, String inputSummary, boolean countInSeason) {
        // Nothing is recorded before the first reload or when there is no result.
        if (data == null || result == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Rolled before writing, so an attempt after the weekly reset lands in the new season.
        rollSeasonIfNeeded();
        double probability = result.probability();

        // 1) Combinacion exacta (input + output). Si su limite se desactiva, no se registra.
        if (maxPairs > 0) {
            String key = key(result);
            // The pair is removed and put back so the key is inserted again. If data.pairs keeps
            // insertion order, the pairs used most recently are the last ones trimPairs reaches.
            StatsData.PairStat pair = data.pairs.remove(key);
            if (pair == null) {
                pair = new StatsData.PairStat();
            }
            // The descriptive fields are overwritten on every attempt; only attempts, successes
            // and expected build up over time.
            pair.input = ItemRegistry.id(result.input());
            pair.inputAmount = result.inputAmount();
            pair.inputEnchantments = copyMap(result.inputEnchantments());
            pair.output = ItemRegistry.id(result.output());
            pair.outputAmount = result.outputAmount();
            pair.outputEnchantments = copyMap(result.outputEnchantments());
            pair.attempts++;
            if (success) {
                pair.successes++;
            }
            // Sum of probabilities, which is the expected number of successes: three attempts at
            // 0.2 add 0.6.
            pair.expected += probability;
            pair.lastProbability = probability;
            pair.lastPlayer = playerName;
            pair.lastSource = recipeId;
            pair.lastUpdated = now;
            data.pairs.put(key, pair);
            markPair(key);
            // Trimmed right after the insert: with maxPairs at 2000, adding a 2001st pair evicts
            // the first pair in iteration order.
            trimPairs();
        }

        // 2) Totales generales.
        data.totalAttempts++;
        if (success) {
            data.totalSuccesses++;
        }
        data.totalExpected += probability;
        totalsDirty = true;

        if (playerId == null) {
            return;
        }

        // Reaching this point with a player id creates a PlayerStat for a new player on their
        // first attempt.
        StatsData.PlayerStat player = data.players.computeIfAbsent(playerId, ignored -> new StatsData.PlayerStat());
        String riskKey = riskKey(probability);
        // Label in the form amount x id, used by best wins, history rows and season entries.
        String output = result.outputAmount() + "x " + ItemRegistry.id(result.output());
        // Ingrediente exacto; si no se pasó, el material generico.
        String inputLabel = (inputSummary != null && !inputSummary.isBlank())
                ? inputSummary
                : result.inputAmount() + "x " + ItemRegistry.id(result.input());
        player.name = playerName;
        player.attempts++;
        if (success) {
            // A win is counted twice, once under total and once under the risk bucket of this
            // attempt.
            player.wins.put("total", player.wins("total") + 1L);
            player.wins.put(riskKey, player.wins(riskKey) + 1L);
            player.consecutiveLosses = 0L;
            // El menor probability gana (empates -> victoria mas reciente).
            if (probability > 0.0D && (player.bestWinProbability <= 0.0D || probability <= player.bestWinProbability)) {
                player.bestWinProbability = probability;
                player.bestWinOutput = output;
                player.bestWinInput = inputLabel;
            }
        } else {
            player.losses++;
            player.consecutiveLosses++;
        }
        player.lastRisk = riskKey;
        player.lastUpdated = now;

        // Keeps history times strictly increasing: if the last entry's millis equals now, this
        // entry gets now + 1, so its string id stays unique.
        long recordTime = now;
        if (!player.history.isEmpty()) {
            recordTime = Math.max(recordTime, player.history.get(player.history.size() - 1).millis() + 1L);
        }
        player.history.add(new StatsData.HistoryEntry(
                Long.toString(recordTime),
                recordTime,
                success,
                ItemRegistry.id(result.input()),
                inputLabel,
                result.output().name(),
                output,
                result.percent(),
                DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(zone).format(Instant.ofEpochMilli(now)),
                null));
        // Entries are appended at the end, so trimming removes index 0 until historySize entries
        // remain.
        while (player.history.size() > historySize) {
            player.history.remove(0);
        }
        dirtyPlayers.add(playerId);

        // Attempts that do not count for the season are already counted above in the totals, the
        // pairs and the player's history.
        if (!countInSeason) {
            return;
        }
        // lastSeasonKey was refreshed by rollSeasonIfNeeded at the start of this call.
        String seasonKey = lastSeasonKey;
        StatsData.Season season = data.seasons.get(seasonKey);
        if (season == null) {
            season = new StatsData.Season();
            data.seasons.put(seasonKey, season);
            // A new season can push the count above keepSeasons. Pruning stops at the current
            // season, so the season just created survives.
            pruneOldSeasons();
        }
        StatsData.SeasonEntry entry = season.players.computeIfAbsent(playerId, ignored -> new StatsData.SeasonEntry());
        entry.name = playerName;
        entry.attempts++;
        if (success) {
            entry.wins++;
            // Each win adds -ln(p) to the score, so a win at 0.10 adds about 2.30.
            entry.score += difficultyScore(probability);
            // Unlike the player's best, a season entry without a best accepts any probability.
            // Without a summary it stores the bare input id, not the amount-prefixed label.
            if (!entry.hasBest() || probability <= entry.bestWinProbability) {
                entry.bestWinProbability = probability;
                entry.bestWinOutput = output;
                entry.bestWinInput = (inputSummary != null && !inputSummary.isBlank()) ? inputSummary : ItemRegistry.id(result.input());
            }
        } else {
            entry.losses++;
        }
        entry.lastUpdated = now;
        markSeasonEntry(seasonKey, playerId);
        // The ranking is marked stale instead of cleared, so reads within RANKING_CACHE_MS may
        // still return the previous order.
        rankingStale = true;
    }

    /**
     * Zeroes the streak outside of a win. The player is marked dirty only when the streak was
     * non-zero, so no needless write is queued.
     */
    public synchronized void resetConsecutiveLosses(UUID playerId) {
        if (data == null || playerId == null) {
            return;
        }
        StatsData.PlayerStat player = data.players.get(playerId);
        if (player != null && player.consecutiveLosses != 0L) {
            player.consecutiveLosses = 0L;
            dirtyPlayers.add(playerId);
        }
    }

    public synchronized long playerRiskWins(UUID playerId, String riskLevel) {
        StatsData.PlayerStat player = player(playerId);
        // Unknown risk levels read the low bucket, as normalizeRisk decides.
        return player == null ? 0L : player.wins(normalizeRisk(riskLevel));
    }

    public synchronized long playerTotalWins(UUID playerId) {
        StatsData.PlayerStat player = player(playerId);
        return player == null ? 0L : player.wins("total");
    }

    public synchronized long playerAttempts(UUID playerId) {
        StatsData.PlayerStat player = player(playerId);
        return player == null ? 0L : player.attempts;
    }

    public synchronized long playerLosses(UUID playerId) {
        StatsData.PlayerStat player = player(playerId);
        return player == null ? 0L : player.losses;
    }

    public synchronized long playerConsecutiveLosses(UUID playerId) {
        StatsData.PlayerStat player = player(playerId);
        return player == null ? 0L : player.consecutiveLosses;
    }

    /** Mejor resultado conseguido por el jugador (null si nunca ha ganado nada con probabilidad exacta). */
    public synchronized BestWin playerBestWin(UUID playerId) {
        StatsData.PlayerStat player = player(playerId);
        // Returns null for players who never won with a positive probability, even if they have
        // wins.
        if (player == null || player.bestWinProbability <= 0.0D || player.bestWinOutput == null) {
            return null;
        }
        return new BestWin(player.bestWinOutput, player.bestWinInput, player.bestWinProbability);
    }

    /** Ultimos intentos del jugador, del mas reciente al mas antiguo. */
    public synchronized List<Map<String, String>> recentHistory(UUID playerId, int limit) {
        List<Map<String, String>> rows = new ArrayList<>();
        StatsData.PlayerStat player = player(playerId);
        if (player == null) {
            return rows;
        }
        // A limit of zero or less still returns the newest entry.
        int max = Math.max(1, limit);
        // Walks backwards because record appends new entries at the end, which gives newest-first
        // rows.
        for (int i = player.history.size() - 1; i >= 0 && rows.size() < max; i--) {
            StatsData.HistoryEntry entry = player.history.get(i);
            Map<String, String> row = new LinkedHashMap<>();
            row.put("success", Boolean.toString(entry.success()));
            // Entries written without a summary fall back to the input id.
            row.put("input", entry.inputSummary() != null ? entry.inputSummary() : entry.input());
            row.put("output", entry.output());
            row.put("output-summary", entry.outputSummary());
            row.put("probability", entry.probability());
            row.put("time", entry.time());
            rows.add(row);
        }
        return rows;
    }

    public synchronized String currentSeasonKey() {
        // ISO week key of today's date in the configured zone.
        return seasonKey(LocalDate.now(zone));
    }

    public synchronized String previousSeasonKey() {
        // Subtracting one week gives the previous ISO week's key, even across a week-based-year
        // boundary.
        return seasonKey(LocalDate.now(zone).minusWeeks(1L));
    }

    /** Milisegundos hasta el reinicio semanal (lunes 00:00 en el huso horario configurado). */
    public synchronized long seasonEndsInMillis() {
        ZonedDateTime now = ZonedDateTime.now(zone);
        // next() is strictly after today, so on a Monday just after midnight the result is almost
        // seven days. Math.max clamps any negative duration to zero.
        ZonedDateTime nextMonday = now.toLocalDate()
                .with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                .atStartOfDay(zone);
        return Math.max(0L, Duration.between(now, nextMonday).toMillis());
    }

    public synchronized String rankingMode() {
        return rankingMode;
    }

    public synchronized long seasonWins(UUID playerId) {
        SeasonEntry entry = seasonEntry(playerId);
        return entry == null ? 0L : entry.wins;
    }

    public synchronized long seasonAttempts(UUID playerId) {
        SeasonEntry entry = seasonEntry(playerId);
        return entry == null ? 0L : entry.attempts;
    }

    public synchronized double seasonScore(UUID playerId) {
        SeasonEntry entry = seasonEntry(playerId);
        return entry == null ? 0.0D : entry.score;
    }

    /** Posicion en la clasificacion de la temporada (1 = primero), o 0 si no tiene entradas. */
    public synchronized int seasonRank(UUID playerId) {
        if (playerId == null) {
            return 0;
        }
        // Refreshes the cache when needed, then reads the rank from the index built with it.
        currentRanking(false);
        Integer rank = rankingIndex.get(playerId);
        return rank == null ? 0 : rank;
    }

    /** Top N de la temporada actual ordenado segun el modo configurado. */
    public synchronized List<RankingEntry> topSeason(int limit) {
        List<RankingEntry> ranking = currentRanking(false);
        // The sublist is copied so callers cannot change the cached list; a negative limit gives
        // an empty list.
        return new ArrayList<>(ranking.subList(0, Math.min(ranking.size(), Math.max(0, limit))));
    }

    /** Entrada concreta de la clasificacion (1 = primero), o null. */
    public synchronized RankingEntry topSeasonEntry(int rank) {
        List<RankingEntry> ranking = currentRanking(false);
        return rank < 1 || rank > ranking.size() ? null : ranking.get(rank - 1);
    }

    /** Top N de una temporada concreta (la actual tambien puede consultarse por su clave). */
    public synchronized List<RankingEntry> seasonTop(String seasonKey, int limit) {
        // The current season is forced fresh. Other seasons are rebuilt on each call and never
        // cached, and an unknown key gives an empty list.
        List<RankingEntry> ranking = seasonKey != null && seasonKey.equals(currentSeasonKey())
                ? currentRanking(true)
                : buildRanking(seasonKey);
        return new ArrayList<>(ranking.subList(0, Math.min(ranking.size(), Math.max(0, limit))));
    }

    public synchronized List<Map<String, String>> seasonRanking(int limit) {
        // Limits below 1 are raised to 1 before the lookup.
        return toRows(seasonTop(currentSeasonKey(), Math.max(1, limit)));
    }

    public synchronized List<Map<String, String>> seasonRanking(String seasonKey, int limit) {
        return toRows(seasonTop(seasonKey, Math.max(1, limit)));
    }

    /* ---------------------------------------------------------------------
     * Estado y resumen
     * ------------------------------------------------------------------- */

    public synchronized Map<String, Object> snapshot() {
        // Builds a plain map of the totals and every pair. It copies the enchantment maps and
        // replaces null ids with empty strings, so callers do not hold the live maps.
        Map<String, Object> root = new LinkedHashMap<>();
        if (data == null) {
            return root;
        }
        root.put("attempts", data.totalAttempts);
        root.put("successes", data.totalSuccesses);
        root.put("expected_successes", data.totalExpected);
        Map<String, Object> pairs = new LinkedHashMap<>();
        for (Map.Entry<String, PairStat> entry : data.pairs.entrySet()) {
            PairStat pair = entry.getValue();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("input", pair.input == null ? "" : pair.input);
            row.put("input_amount", pair.inputAmount);
            row.put("input_enchantments", pair.inputEnchantments == null ? Map.of() : new LinkedHashMap<>(pair.inputEnchantments));
            row.put("output", pair.output == null ? "" : pair.output);
            row.put("output_amount", pair.outputAmount);
            row.put("output_enchantments", pair.outputEnchantments == null ? Map.of() : new LinkedHashMap<>(pair.outputEnchantments));
            row.put("attempts", pair.attempts);
            row.put("successes", pair.successes);
            row.put("expected_successes", pair.expected);
            row.put("actual_rate", pair.actualRate());
            row.put("last_probability", pair.lastProbability);
            pairs.put(entry.getKey(), row);
        }
        root.put("pairs", pairs);
        return root;
    }

    public synchronized String summary() {
        long attempts = data == null ? 0L : data.totalAttempts;
        long successes = data == null ? 0L : data.totalSuccesses;
        double expected = data == null ? 0.0D : data.totalExpected;
        // The rate is a percentage: 3 successes in 8 attempts give 37.500.
        double rate = attempts == 0L ? 0.0D : ((double) successes / (double) attempts) * 100.0D;

        // Also works before reload, reporting zeros and no players.
        return plugin.messages().text("stats-summary", Map.of(
                "attempts", Long.toString(attempts),
                "successes", Long.toString(successes),
                "expected", String.format(Locale.US, "%.3f", expected),
                "rate", String.format(Locale.US, "%.3f", rate),
                "players", Integer.toString(data == null ? 0 : data.players.size())));
    }

    /* ---------------------------------------------------------------------
     * Internos
     * ------------------------------------------------------------------- */

    private void readSettings() {
        // Reads every stats setting with clamping and fallbacks, then drops the ranking cache,
        // because the mode may have changed.
        FileConfiguration cfg = plugin.getConfig();

        String timezone = cfg.getString("stats.timezone", "");
        // Reset first, so a removed or invalid setting returns to the system zone; the warning
        // then prints that zone.
        this.zone = ZoneId.systemDefault();
        if (timezone != null && !timezone.isBlank()) {
            try {
                this.zone = ZoneId.of(timezone.trim());
            } catch (DateTimeException exception) {
                logger().warning("stats.timezone '" + timezone + "' no es valida; se usa la del sistema (" + zone + ").");
            }
        }

        String mode = cfg.getString("stats.ranking-mode", "wins");
        if (mode == null) {
            mode = "wins";
        } else {
            // Trimmed and lowercased, so a configured Score is accepted as score.
            mode = mode.trim().toLowerCase(Locale.ROOT);
        }
        if (!mode.equals("wins") && !mode.equals("score")) {
            logger().warning("stats.ranking-mode '" + mode + "' no es valido (wins|score); se usa wins.");
            mode = "wins";
        }
        this.rankingMode = mode;

        this.keepSeasons = cfg.getInt("stats.keep-seasons", 12);
        // Clamped into 1..MAX_HISTORY, so 100 becomes 28 and 0 becomes 1.
        this.historySize = Math.max(1, Math.min(MAX_HISTORY, cfg.getInt("stats.history-size", 25)));
        this.inactiveDays = Math.max(0, cfg.getInt("stats.history-inactive-days", 30));
        // Clamped into 0..100000; zero disables pairs entirely.
        this.maxPairs = Math.max(0, Math.min(100_000, cfg.getInt("stats.max-pairs", 2000)));
        invalidateRanking();
    }

    /**
     * Poda de mantenimiento. Marca como modificado solo lo realmente recortado (si no hay nada
     * que podar, no se fuerza una escritura inutil).
     */
    private boolean maintenance(long now, boolean immediateHistoryClean) {
        // Prunes seasons first, then each player's history, then pairs, and returns whether
        // anything was removed.
        boolean changed = pruneOldSeasons();

        // 30 days is 2,592,000,000 ms. Zero days disables the inactivity rule by using
        // Long.MIN_VALUE, which no activity time is below.
        long inactiveCutoff = inactiveDays > 0 ? now - ((long) inactiveDays * 86_400_000L) : Long.MIN_VALUE;
        for (Map.Entry<UUID, PlayerStat> entry : data.players.entrySet()) {
            PlayerStat player = entry.getValue();
            if (player.history.isEmpty()) {
                continue;
            }
            boolean touched = false;
            // An inactive player loses the whole history, but their counters and best win are
            // kept.
            if (player.lastActivity() < inactiveCutoff) {
                player.history.clear();
                touched = true;
            } else if (immediateHistoryClean) {
                while (player.history.size() > historySize) {
                    player.history.remove(0);
                    touched = true;
                }
            }
            if (touched) {
                dirtyPlayers.add(entry.getKey());
                changed = true;
            }
        }

        // The non-short-circuit | makes trimPairs always run, even when something else already
        // changed.
        return changed | trimPairs();
    }

    /**
     * Notices the weekly change lazily from any call that reads or writes season data, and
     * invalidates the ranking built for the old week.
     */
    private void rollSeasonIfNeeded() {
        String current = currentSeasonKey();
        if (!current.equals(lastSeasonKey)) {
            lastSeasonKey = current;
            pruneOldSeasons();
            invalidateRanking();
        }
    }

    /**
     * Conserva las ultimas keep-seasons temporadas (claves ordenadas cronologicamente).
     * Marca dirty solo si realmente se recorto algo.
     */
    private boolean pruneOldSeasons() {
        // Keys are year-Wweek with two-digit weeks, so the sorted map's first key is the oldest
        // season.
        if (keepSeasons <= 0 || data.seasons.size() <= keepSeasons) {
            return false;
        }
        boolean changed = false;
        while (data.seasons.size() > keepSeasons) {
            String oldest = data.seasons.firstKey();
            if (oldest.equals(lastSeasonKey)) {
                break; // nunca se recorta la temporada vigente
            }
            data.seasons.remove(oldest);
            // Dropping pending entries and recording the removal makes the mirror delete this
            // season instead of recreating it from the delta.
            dirtySeasonEntries.remove(oldest);
            removedSeasons.add(oldest);
            changed = true;
        }
        return changed;
    }

    private boolean trimPairs() {
        boolean changed = false;
        Iterator<String> iterator = data.pairs.keySet().iterator();
        // Removes pairs in the map's iteration order until at most maxPairs remain.
        while (data.pairs.size() > maxPairs && iterator.hasNext()) {
            String key = iterator.next();
            iterator.remove();
            // A trimmed pair is no longer written; it is deleted on the mirror instead.
            dirtyPairs.remove(key);
            removedPairs.add(key);
            changed = true;
        }
        return changed;
    }

    /**
     * Copies the file once before an old-format file is rewritten. An existing backup is never
     * overwritten, and a failed copy is only logged.
     */
    private void preserveOriginal(int version) {
        if (!file.exists()) {
            return;
        }
        File backup = new File(file.getParentFile(), file.getName() + ".pre-0.6.0");
        if (backup.exists()) {
            return;
        }
        try {
            Files.copy(file.toPath(), backup.toPath());
            logger().info("stats.yml (formato " + version + ") se actualiza al formato 2; copia del original en " + backup.getName() + ".");
        } catch (IOException exception) {
            logger().warning("No se pudo copiar stats.yml antes de actualizarlo: " + exception.getMessage());
        }
    }

    private void invalidateRanking() {
        // Clearing the cache forces a rebuild on the next read, whatever RANKING_CACHE_MS says.
        rankingStale = true;
        rankingCache = null;
    }

    /**
     * True when season data changed after the last build. While a cache exists, a stale flag
     * triggers a rebuild only on a forced read or once the cache is RANKING_CACHE_MS old.
     */
    private boolean rankingStale = true;
    private String rankingCacheSeason;
    private long rankingBuiltAt;

    /**
     * Devuelve el ranking cacheado, reconstruyendolo si cambia la temporada o si las
     * estadisticas cambiaron y se fuerza o ha pasado el intervalo minimo.
     */
    private List<RankingEntry> currentRanking(boolean force) {
        rollSeasonIfNeeded(); // el cambio de temporada ya invalida rankingStale
        long now = System.currentTimeMillis();
        // A rebuild happens when there is no cache, when the cache belongs to another season, or
        // when stale data has waited long enough or the read is forced.
        if (rankingCache == null
                || !lastSeasonKey.equals(rankingCacheSeason)
                || (rankingStale && (force || now - rankingBuiltAt >= RANKING_CACHE_MS))) {
            rankingCache = buildRanking(lastSeasonKey);
            // A new index map is built and swapped in, so it always matches rankingCache.
            Map<UUID, Integer> index = new HashMap<>();
            for (RankingEntry entry : rankingCache) {
                index.put(entry.playerId(), entry.rank());
            }
            rankingIndex = index;
            rankingCacheSeason = lastSeasonKey;
            rankingStale = false;
            rankingBuiltAt = now;
        }
        return rankingCache;
    }

    /**
     * Sorts one season's entries by the configured mode and numbers them from 1; a missing season
     * or no data gives an empty list.
     */
    private List<RankingEntry> buildRanking(String seasonKey) {
        List<RankingEntry> ranking = new ArrayList<>();
        Season season = seasonKey == null || data == null ? null : data.seasons.get(seasonKey);
        if (season == null) {
            return ranking;
        }
        List<Map.Entry<UUID, SeasonEntry>> entries = new ArrayList<>(season.players.entrySet());
        Comparator<Map.Entry<UUID, SeasonEntry>> byWins =
                (left, right) -> Long.compare(right.getValue().wins, left.getValue().wins);
        Comparator<Map.Entry<UUID, SeasonEntry>> byScore =
                (left, right) -> Double.compare(right.getValue().score, left.getValue().score);
        // Ties go first to fewer attempts, then to the name compared case-insensitively, then to
        // the UUID text, so the order is total and repeatable.
        Comparator<Map.Entry<UUID, SeasonEntry>> tieBreak = Comparator
                .<Map.Entry<UUID, SeasonEntry>>comparingLong(entry -> entry.getValue().attempts)
                .thenComparing(entry -> displayName(entry.getKey(), entry.getValue()).toLowerCase(Locale.ROOT))
                .thenComparing(entry -> entry.getKey().toString());
        // In score mode, equal scores fall back to wins; wins mode ignores score. Two players with
        // 5 wins after 10 and 12 attempts rank in that order.
        entries.sort("score".equals(rankingMode)
                ? byScore.thenComparing(byWins).thenComparing(tieBreak)
                : byWins.thenComparing(tieBreak));

        // Ranks are always consecutive, because the comparator leaves no ties.
        int rank = 1;
        for (Map.Entry<UUID, SeasonEntry> entry : entries) {
            SeasonEntry stats = entry.getValue();
            ranking.add(new RankingEntry(
                    rank++,
                    entry.getKey(),
                    displayName(entry.getKey(), stats),
                    stats.wins,
                    stats.attempts,
                    stats.losses,
                    stats.score,
                    stats.hasBest() ? stats.bestWinOutput : null,
                    stats.hasBest() ? stats.bestWinProbability : 0.0D));
        }
        return ranking;
    }

    /**
     * Converts ranking entries into string rows, with formatted best and score text.
     */
    private static List<Map<String, String>> toRows(List<RankingEntry> entries) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (RankingEntry entry : entries) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("uuid", entry.playerId().toString());
            row.put("name", entry.name());
            row.put("attempts", Long.toString(entry.attempts()));
            row.put("wins", Long.toString(entry.wins()));
            row.put("losses", Long.toString(entry.losses()));
            row.put("best", entry.best());
            row.put("score", entry.scoreText());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Entries without a recorded name show the UUID text.
     */
    private static String displayName(UUID playerId, SeasonEntry stats) {
        return stats.name == null || stats.name.isBlank() ? playerId.toString() : stats.name;
    }

    /* ---------------------------------------------------------------------
     * Dirty tracking: solo lo tocado desde el ultimo flush se clona y se escribe
     * ------------------------------------------------------------------- */

    private boolean hasDirty() {
        // True when any mark exists, including removals only.
        return totalsDirty
                || !dirtyPlayers.isEmpty()
                || !dirtySeasonEntries.isEmpty()
                || !removedSeasons.isEmpty()
                || !dirtyPairs.isEmpty()
                || !removedPairs.isEmpty();
    }

    /**
     * Called after every delta is built and after reload, so marks never carry over a flush.
     */
    private void clearDirty() {
        totalsDirty = false;
        dirtyPlayers.clear();
        dirtySeasonEntries.clear();
        removedSeasons.clear();
        dirtyPairs.clear();
        removedPairs.clear();
    }

    /**
     * Marking a pair again cancels a pending deletion of it, for a pair trimmed and then recorded
     * again before the flush.
     */
    private void markPair(String key) {
        dirtyPairs.add(key);
        removedPairs.remove(key);
    }

    /**
     * Marking a season again cancels a pending removal of it.
     */
    private void markSeasonEntry(String seasonKey, UUID playerId) {
        dirtySeasonEntries.computeIfAbsent(seasonKey, ignored -> new HashSet<>()).add(playerId);
        removedSeasons.remove(seasonKey);
    }

    /** Clona los datos sucios del dato vivo (hilo del servidor). */
    private Delta buildDelta() {
        // Runs under the store monitor. It copies the changed objects so the worker never reads
        // live ones, and it copies the totals as absolute values, not increments.
        Delta delta = new Delta();
        delta.totalAttempts = data.totalAttempts;
        delta.totalSuccesses = data.totalSuccesses;
        delta.totalExpected = data.totalExpected;
        for (UUID playerId : dirtyPlayers) {
            PlayerStat player = data.players.get(playerId);
            // A dirty id whose player no longer exists is skipped.
            if (player != null) {
                delta.players.put(playerId, player.copy());
            }
        }
        delta.removedSeasons.addAll(removedSeasons);
        for (Map.Entry<String, Set<UUID>> entry : dirtySeasonEntries.entrySet()) {
            Season season = data.seasons.get(entry.getKey());
            // A season pruned after being marked has no live entry and is skipped; its removal
            // travels in removedSeasons.
            if (season == null) {
                continue;
            }
            Map<UUID, SeasonEntry> copies = new HashMap<>();
            for (UUID playerId : entry.getValue()) {
                SeasonEntry stats = season.players.get(playerId);
                if (stats != null) {
                    copies.put(playerId, stats.copy());
                }
            }
            delta.seasons.put(entry.getKey(), copies);
        }
        delta.removedPairs.addAll(removedPairs);
        for (String key : dirtyPairs) {
            PairStat pair = data.pairs.get(key);
            if (pair != null) {
                delta.pairs.put(key, pair.copy());
            }
        }
        return delta;
    }

    /** En el worker: instala la copia como mirror y la escribe si hay cambios pendientes. */
    private Boolean resetMirror(File target, StatsData copy, boolean needsWrite) {
        // Runs on the worker. It installs the copy as the mirror and writes it when reload found
        // changes.
        synchronized (mirrorLock) {
            // Balances the increment made in reload before submission.
            queuedWrites.decrementAndGet();
            this.mirror = copy;
            mirrorUnsaved.set(needsWrite);
            // With nothing pending, the mirror is only installed and success is reported.
            return needsWrite ? writeMirror(target, false) : Boolean.TRUE;
        }
    }

    /** Fusiona el delta sobre el mirror (worker) y escribe si hay cambios pendientes. */
    private Boolean applyAndWrite(File target, Delta delta, boolean forceWrite) {
        // Runs on the worker. It merges the delta into the mirror and writes unless later tasks
        // are still queued.
        synchronized (mirrorLock) {
            int remaining = queuedWrites.decrementAndGet();
            // A missing mirror means no reload has reached the worker yet; the delta is not
            // applied and false is returned.
            if (mirror == null) {
                return Boolean.FALSE;
            }
            if (delta != null) {
                delta.applyTo(mirror);
                mirrorUnsaved.set(true);
            }
            // remaining counts tasks submitted after this one. They will merge their deltas into
            // the same mirror and write once, while a forced flush writes regardless.
            if (!forceWrite && remaining > 0) {
                return Boolean.TRUE; // entran mas escrituras en cola; se consolida sobre el mirror
            }
            return writeMirror(target, forceWrite);
        }
    }

    /**
     * Called only inside mirrorLock. It serializes the mirror once and writes it, returning true
     * at once when nothing is unsaved.
     */
    private boolean writeMirror(File target, boolean forceWrite) {
        if (!mirrorUnsaved.get()) {
            return true;
        }
        long started = System.currentTimeMillis();
        // Every exit path below replaces this value, so the block on periodic flushes lasts only
        // as long as the write.
        nextWriteAt = Long.MAX_VALUE; // durante la escritura no se encola otra periodica
        String yaml;
        try {
            yaml = serialize(mirror);
        } catch (RuntimeException exception) {
            // Reset so the next periodic flush can try again without waiting.
            nextWriteAt = 0L;
            logger().severe("No se pudo convertir stats.yml a YAML: " + exception);
            return false;
        }
        // A forced write gets three tries with 300 ms pauses; periodic writes try once and leave
        // retries to later flushes.
        int attempts = forceWrite ? 3 : 1;
        for (int attempt = 0; attempt < attempts; attempt++) {
            if (plugin.dataWriter().writeNow(target, yaml)) {
                mirrorUnsaved.set(false);
                long took = System.currentTimeMillis() - started;
                // Ajuste proporcional: las escrituras lentas obligan a esperar mas antes de
                // encolar la siguiente escritura periodica.
                nextWriteAt = System.currentTimeMillis() + Math.min(MAX_WRITE_BACKOFF_MS, took * 4L);
                return true;
            }
            if (attempt + 1 < attempts) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag and gives up the remaining tries.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // A failure sets no cool-down and leaves mirrorUnsaved true, so the next periodic flush
        // retries at once.
        nextWriteAt = 0L;
        return false;
    }

    /** Serializa el dato a YAML. */
    static String serialize(StatsData data) {
        // Package-private and static, so it works on any StatsData and not only on the mirror.
        return YamlEmitter.emit(data.toTree());
    }

    /** Cambios desde el ultimo flush: copias del dato vivo (hilo del servidor) y lo borrado. */
    private static final class Delta {
        /**
         * Totals are absolute values copied from live data; applying them overwrites the mirror's
         * totals instead of adding.
         */
        long totalAttempts;
        long totalSuccesses;
        double totalExpected;
        final Map<UUID, PlayerStat> players = new HashMap<>();
        final Map<String, Map<UUID, SeasonEntry>> seasons = new HashMap<>();
        final Set<String> removedSeasons = new HashSet<>();
        final Map<String, PairStat> pairs = new LinkedHashMap<>();
        final Set<String> removedPairs = new HashSet<>();

        /**
         * Players replace whole objects on the mirror. Removals are applied before additions, and
         * the disjoint dirty sets keep the two from conflicting.
         */
        void applyTo(StatsData data) {
            data.totalAttempts = totalAttempts;
            data.totalSuccesses = totalSuccesses;
            data.totalExpected = totalExpected;
            data.players.putAll(players);
            for (String key : removedSeasons) {
                data.seasons.remove(key);
            }
            for (var entry : seasons.entrySet()) {
                data.seasons.computeIfAbsent(entry.getKey(), ignored -> new Season()).players.putAll(entry.getValue());
            }
            for (String key : removedPairs) {
                data.pairs.remove(key);
            }
            for (var entry : pairs.entrySet()) {
                // Remove and put, as in record, so the mirror's pair order follows the same
                // re-insertion as the live map.
                data.pairs.remove(entry.getKey());
                data.pairs.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private StatsData.PlayerStat player(UUID playerId) {
        // Null-safe lookup that returns null before reload or for an unknown or null id.
        return data == null || playerId == null ? null : data.players.get(playerId);
    }

    private SeasonEntry seasonEntry(UUID playerId) {
        if (data == null || playerId == null) {
            return null;
        }
        // Rolls first, so a read after the weekly reset sees the new, empty season and not last
        // week's entry.
        rollSeasonIfNeeded();
        Season season = data.seasons.get(lastSeasonKey);
        return season == null ? null : season.players.get(playerId);
    }

    private static String seasonKey(LocalDate date) {
        // Uses the ISO week-based year, so early-January days that fall in the previous year's
        // last ISO week get that year's key. Weeks are zero-padded so the keys sort in time order.
        WeekFields fields = WeekFields.ISO;
        int week = date.get(fields.weekOfWeekBasedYear());
        int year = date.get(fields.weekBasedYear());
        return String.format(Locale.US, "%d-W%02d", year, week);
    }

    /**
     * Puntos de dificultad de un acierto: el negativo logaritmico de la probabilidad.
     * 1 acierto a 0,10 % = ~6,9 puntos; uno al 50 % = ~0,69 puntos. El umbral de ruido
     * minimo (1e-9) evita infinitos por un 0 exacto.
     */
    static double difficultyScore(double probability) {
        // Probabilities are clamped into 1e-9..1: a value of 1 or more scores 0, and a value of 0
        // scores about 20.72 instead of infinity.
        double safe = Math.max(1e-9D, Math.min(1.0D, probability));
        return -Math.log(safe);
    }

    /**
     * Copies into a new LinkedHashMap so the pair does not share the result's map; a null source
     * gives an empty map.
     */
    private static Map<String, Object> copyMap(Map<String, Integer> source) {
        Map<String, Object> copy = new LinkedHashMap<>();
        if (source != null) {
            copy.putAll(source);
        }
        return copy;
    }

    private Logger logger() {
        return plugin.getLogger();
    }

    /**
     * Lowercased, and every run of characters outside a-z, 0-9 and underscore becomes a single
     * underscore, so inputs that differ only in those characters share a key.
     */
    private String key(ProbabilityResult result) {
        return (result.input().name() + "__x" + result.inputAmount() + "__e" + result.inputEnchantments()
                + "__" + result.output().name() + "__x" + result.outputAmount() + "__e" + result.outputEnchantments())
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_");
    }

    /**
     * Buckets by probability: 0.50 and above is low, 0.18 and above medium, 0.05 and above high,
     * anything lower extreme. So 0.30 is medium and 0.01 is extreme.
     */
    private String riskKey(double probability) {
        if (probability >= 0.50D) {
            return "low";
        }
        if (probability >= 0.18D) {
            return "medium";
        }
        if (probability >= 0.050D) {
            return "high";
        }
        return "extreme";
    }

    /**
     * Case-insensitive: null and any unknown level map to low, so HIGH gives high and an
     * unrecognised word gives low.
     */
    private String normalizeRisk(String riskLevel) {
        if (riskLevel == null) {
            return "low";
        }
        return switch (riskLevel.toLowerCase(Locale.ROOT)) {
            case "medium", "high", "extreme" -> riskLevel.toLowerCase(Locale.ROOT);
            default -> "low";
        };
    }
}
