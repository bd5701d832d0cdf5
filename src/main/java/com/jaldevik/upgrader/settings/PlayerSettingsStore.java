/*
 * Keeps per-player preferences, luck-boost counts, loss streaks and luck progress in one YAML tree
 * under "players.<uuid>", loaded by reload() and held in memory. Every mutator edits the in-memory
 * config and calls save(), which only raises the dirty flag. flush() later serializes a snapshot
 * and hands it to the plugin's data writer. reload() will not discard dirty memory, and after an
 * unreadable load it merges memory into the recovered file. Until reload() has run, config is
 * null: getters return their defaults and setters do nothing.
 */
package com.jaldevik.upgrader.settings;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.data.SafeYaml;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class PlayerSettingsStore {
    private final UpgraderPlugin plugin;
    private File file;
    private FileConfiguration config;
    /**
     * False when the last load reported the file unreadable; flush() then never writes it, and
     * problem() reports the file name.
     */
    private boolean writable = true;
    /**
     * Raised by save() and by the failure callback handed to the data writer, cleared by flush()
     * with getAndSet, so an edit made after the clear raises it again for the next flush.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();

    public PlayerSettingsStore(UpgraderPlugin plugin) { this.plugin = plugin; }

    /**
     * Rebuilds the path on every call and compares it with the current file in keepUnsaved, so
     * only a reload of the same file can be refused.
     */
    public void reload() {
        File next = new File(plugin.getDataFolder(), "player-settings.yml");
        // With unsaved changes in memory, keep the in-memory config instead of
        // re-reading the file.
        if (keepUnsaved(next)) return;
        // The file field is only replaced once keepUnsaved has declined, so a refused reload
        // leaves file, config and writable untouched.
        file = next;
        // A failed mkdirs is only logged; the load below still runs and decides writability
        // itself.
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
            plugin.getLogger().warning("No se pudo crear carpeta de player-settings.");
        SafeYaml.LoadResult load = SafeYaml.loadChecked(file, plugin.getLogger());
        config = load.config();
        writable = load.writable();
        // A fresh load matches what is on disk, so there is nothing left to flush.
        dirty.set(false);
    }

    /**
     * Particles and fireworks default to on, the styles to "happy" and "aqua"; each toggle stores
     * the negation of the effective value, so a player with no entry gets false on the first
     * toggle.
     */
    public boolean particlesEnabled(UUID id) { return enabled(id, "particles", true); }
    public boolean fireworksEnabled(UUID id) { return enabled(id, "fireworks", true); }
    public boolean toggleParticles(UUID id) { boolean next = !particlesEnabled(id); setEnabled(id, "particles", next); return next; }
    public boolean toggleFireworks(UUID id) { boolean next = !fireworksEnabled(id); setEnabled(id, "fireworks", next); return next; }
    public String particleStyle(UUID id) { return style(id, "particle-style", "happy"); }
    public String fireworkStyle(UUID id) { return style(id, "firework-style", "aqua"); }
    public void particleStyle(UUID id, String style) { setStyle(id, "particle-style", style); }
    public void fireworkStyle(UUID id, String style) { setStyle(id, "firework-style", style); }

    /**
     * Missing config or id and negative stored values all read as 0.
     */
    public int luckBoosts(UUID id) {
        return config == null || id == null ? 0 : Math.max(0, config.getInt("players." + id + ".luck-boosts", 0));
    }

    /**
     * A zero delta returns before marking dirty; the result is floored at 0, so holding 2 and
     * adding -5 stores 0.
     */
    public void addLuckBoosts(UUID id, int delta) {
        if (config == null || id == null || delta == 0) return;
        int next = Math.max(0, luckBoosts(id) + delta);
        config.set("players." + id + ".luck-boosts", next);
        save();
    }

    /**
     * Returns false without writing when the player holds no boosts.
     */
    public boolean consumeLuckBoost(UUID id) {
        if (luckBoosts(id) <= 0) return false;
        addLuckBoosts(id, -1);
        return true;
    }

    /**
     * The default comes from ux.luck-boost-default in the main config on every call, so changing
     * it affects every player without an explicit value.
     */
    public boolean luckBoostEnabled(UUID id) {
        return enabled(id, "luck-boost-enabled",
                plugin.getConfig().getBoolean("ux.luck-boost-default", true));
    }

    public boolean toggleLuckBoost(UUID id) {
        boolean next = !luckBoostEnabled(id);
        setEnabled(id, "luck-boost-enabled", next);
        return next;
    }

    public boolean skipAnimation(UUID id) { return enabled(id, "skip-animation", false); }
    public boolean toggleSkipAnimation(UUID id) {
        boolean next = !skipAnimation(id);
        setEnabled(id, "skip-animation", next);
        return next;
    }

    /**
     * Passes a maxBoosts of 0, which disables the cap in the full overload.
     */
    public int recordLuckProgress(UUID id, long winsBefore, long winsAfter, long lossesBefore, long lossesAfter,
                                  int winsPerBoost, int lossesPerBoost) {
        return recordLuckProgress(id, winsBefore, winsAfter, lossesBefore, lossesAfter,
                winsPerBoost, lossesPerBoost, 0);
    }

    public int recordLuckProgress(UUID id, long winsBefore, long winsAfter, long lossesBefore, long lossesAfter,
                                  int winsPerBoost, int lossesPerBoost, int maxBoosts) {
        // Awards one boost each time the stored running balance crosses a multiple of winsPerBoost
        // or lossesPerBoost; a per-boost value of 0 or less turns that source off. Example:
        // winsPerBoost 5, stored wins 8, winsBefore 10, winsAfter 13: gain 3, next 11, earned 11/5
        // - 8/5 = 2 - 1 = 1.
        if (config == null || id == null) return 0;

        // A counter that went down counts as no gain instead of taking progress back.
        long winGain = Math.max(0, winsAfter - winsBefore);
        long lossGain = Math.max(0, lossesAfter - lossesBefore);
        if (winGain == 0 && lossGain == 0) return 0;

        String base = "players." + id + ".luck-progress";
        // With no stored balance, the caller's before-values become the starting point, so earlier
        // stats are not paid out.
        long winBalance = config.isSet(base + ".wins") ? Math.max(0, config.getLong(base + ".wins")) : Math.max(0, winsBefore);
        long lossBalance = config.isSet(base + ".losses") ? Math.max(0, config.getLong(base + ".losses")) : Math.max(0, lossesBefore);
        long nextWins = winBalance + winGain;
        long nextLosses = lossBalance + lossGain;

        long earned = 0;
        if (winsPerBoost > 0) earned += (nextWins / winsPerBoost) - (winBalance / winsPerBoost);
        if (lossesPerBoost > 0) earned += (nextLosses / lossesPerBoost) - (lossBalance / lossesPerBoost);

        // Balances advance even when the cap below discards earned boosts, so capped boosts are
        // lost rather than carried forward.
        config.set(base + ".wins", nextWins);
        config.set(base + ".losses", nextLosses);
        int bounded = (int) Math.max(0, Math.min(Integer.MAX_VALUE, earned));
        // Cap example: maxBoosts 3, holding 2, earned 4 gives min(4, 1) = 1.
        if (maxBoosts > 0) bounded = Math.min(bounded, Math.max(0, maxBoosts - luckBoosts(id)));
        if (bounded > 0) config.set("players." + id + ".luck-boosts", Math.max(0, luckBoosts(id) + bounded));
        // Marks dirty even when nothing was earned, because the balances changed.
        save();
        return bounded;
    }

    /** Save current stats as the starting balance if progress has never been recorded. */
    public void seedLuckProgress(UUID id, long wins, long losses) {
        // Each side is seeded separately and an existing balance is never overwritten, so repeat
        // calls change nothing.
        if (config == null || id == null) return;
        String base = "players." + id + ".luck-progress";
        boolean changed = false;
        if (!config.isSet(base + ".wins")) {
            config.set(base + ".wins", Math.max(0, wins));
            changed = true;
        }
        if (!config.isSet(base + ".losses")) {
            config.set(base + ".losses", Math.max(0, losses));
            changed = true;
        }
        if (changed) save();
    }

    /** Length of the player's current loss streak. */
    public long lossStreakCount(UUID id) {
        return config == null || id == null ? 0L
                : Math.max(0L, config.getLong("players." + id + ".loss-streak.count", 0L));
    }

    /** Accumulated value of the player's current loss streak. */
    public double lossStreakValue(UUID id) {
        if (config == null || id == null) return 0.0D;
        double value = config.getDouble("players." + id + ".loss-streak.value", 0.0D);
        // NaN or infinite stored values read as 0.
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    /**
     * A count of 0 or less clears the whole streak section and ignores value; it only marks dirty
     * if there was something to remove.
     */
    public void lossStreak(UUID id, long count, double value) {
        if (config == null || id == null) return;
        String base = "players." + id + ".loss-streak";
        if (count <= 0L) {
            if (config.isSet(base)) {
                config.set(base, null);
                save();
            }
            return;
        }
        config.set(base + ".count", count);
        config.set(base + ".value", Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D);
        save();
    }

    /**
     * Never touches disk: changes reach the file only when flush() runs and the data writer
     * accepts them.
     */
    public void save() {
        // Mark dirty; flush() persists the changes.
        dirty.set(true);
    }

    public void flush(boolean sync) {
        if (config == null || file == null || !writable) return; // never overwrite an unparsable/locked store
        // Clearing before serializing means any edit made after this point leaves the flag raised
        // for the next flush.
        if (!dirty.getAndSet(false)) return;
        String snapshot = config.saveToString();
        // The callback re-raises dirty when the writer reports a failure later; the return value
        // only says whether the write was accepted now.
        boolean accepted = plugin.dataWriter().write(file, snapshot, sync, () -> dirty.set(true));
        // Only synchronous refusals are handled here; asynchronous failures rely on the callback
        // above.
        if (sync && !accepted) {
            // Synchronous write failed: keep it dirty for retry and report it.
            dirty.set(true);
            plugin.getLogger().severe("player-settings.yml no se pudo guardar; se reintentara.");
        }
    }

    /**
     * True when the in-memory config must not be replaced by a fresh disk read:
     * there is unsaved data (or an unparsable file we are waiting to recover).
     */
    private boolean keepUnsaved(File next) {
        // Lets reload proceed normally unless a config is loaded, the path is unchanged and there
        // are unflushed edits.
        if (config == null || !next.equals(file) || !dirty.get()) return false;
        if (writable) {
            plugin.getLogger().warning("player-settings.yml tiene cambios sin guardar; se conservan los de memoria en lugar de releer el fichero.");
            return true; // normal deferred save: keep memory, do not clobber
        }
        // Only reached when the last load was unreadable: the file is read again to see whether it
        // has been repaired.
        SafeYaml.LoadResult load = SafeYaml.loadChecked(next, plugin.getLogger());
        if (!load.writable()) {
            plugin.getLogger().severe("player-settings.yml sigue sin poder leerse; los cambios nuevos siguen solo en memoria.");
            return true;
        }

        // Merge the in-memory changes into the recovered file: luck boosts are
        // added to the value on disk, every other value overwrites it.
        FileConfiguration recovered = load.config();
        ConfigurationSection players = config.getConfigurationSection("players");
        if (players != null) {
            // getKeys(true) walks every nested path; sections are skipped so only leaf values are
            // copied. Boosts add up, e.g. 4 on disk plus 2 in memory stores 6.
            for (String key : players.getKeys(true)) {
                if (players.isConfigurationSection(key)) continue;
                String path = "players." + key;
                if (key.endsWith(".luck-boosts")) {
                    int current = Math.max(0, recovered.getInt(path, 0));
                    int memory = Math.max(0, config.getInt(path, 0));
                    recovered.set(path, current + memory);
                } else {
                    recovered.set(path, players.get(key));
                }
            }
        }
        // The merged config is adopted and marked dirty so the next flush writes it; returning
        // true stops reload from reading the file again over the merge.
        config = recovered;
        writable = true;
        dirty.set(true);

        plugin.getLogger().info("player-settings.yml vuelve a poder leerse; los cambios guardados en memoria se han anadido.");
        return true;
    }

    /**
     * Non-null when the loaded file could not be read, so the store cannot be
     * safely persisted.
     */
    public String problem() {
        // Before the first reload there is no load result, so no problem is reported.
        if (config == null) return null;
        return writable ? null : "player-settings.yml";
    }

    /**
     * Holds a single boost id per player; a new mark replaces any earlier one.
     */
    public void markInflightBoost(UUID id, String boostId) {
        if (config == null || id == null || boostId == null) return;
        config.set("players." + id + ".inflight-boost", boostId);
        save();
    }

    /**
     * Clears only when the stored id matches, so an older id cannot wipe a newer mark.
     */
    public void clearInflightBoost(UUID id, String boostId) {
        if (config == null || id == null || boostId == null) return;
        String path = "players." + id + ".inflight-boost";
        if (boostId.equals(config.getString(path))) {
            config.set(path, null);
            save();
        }
    }

    /**
     * Only the id currently marked can be refunded: the mark is removed, one boost is added back
     * with no cap, and a synchronous flush is requested immediately instead of waiting for the
     * next flush.
     */
    public boolean refundInflightBoost(UUID id, String boostId) {
        if (config == null || id == null || boostId == null) return false;
        String path = "players." + id + ".inflight-boost";
        if (!boostId.equals(config.getString(path))) return false;
        config.set(path, null);
        config.set("players." + id + ".luck-boosts", luckBoosts(id) + 1);
        save();
        flush(true);
        return true;
    }

    private boolean enabled(UUID id, String key, boolean def) {
        // The default applies when nothing is loaded, the id is null or the key is absent.
        return config == null || id == null ? def : config.getBoolean("players." + id + "." + key, def);
    }

    private void setEnabled(UUID id, String key, boolean value) {
        if (config == null || id == null) return;
        config.set("players." + id + "." + key, value);
        save();
    }

    private String style(UUID id, String key, String def) {
        return config == null || id == null ? def : config.getString("players." + id + "." + key, def);
    }

    private void setStyle(UUID id, String key, String value) {
        // Null or blank styles are ignored, so a stored style is never empty.
        if (config == null || id == null || value == null || value.isBlank()) return;
        config.set("players." + id + "." + key, value);
        save();
    }
}
