/*
 * Brings the plugin's services up and down. On enable it migrates, loads and validates the config,
 * builds the services in dependency order, and registers the `up` command and the event listeners.
 * It then starts a repeating task that flushes the data stores, and finally starts the API server,
 * telemetry, integrations and season rewards. Disable and reload both force a flush first, then
 * stop or reload each service. The accessors hand these shared instances to the other classes that
 * receive the plugin.
 */
package com.jaldevik.upgrader;

import com.jaldevik.upgrader.api.UpgraderApiServer;
import com.jaldevik.upgrader.compat.CosmeticFireworkListener;
import com.jaldevik.upgrader.compat.EnchantmentCompat;
import com.jaldevik.upgrader.compat.MaterialCompat;
import com.jaldevik.upgrader.config.ConfigEditor;
import com.jaldevik.upgrader.config.ConfigMigrator;
import com.jaldevik.upgrader.config.ConfigValidator;
import com.jaldevik.upgrader.data.DataHealthListener;
import com.jaldevik.upgrader.data.DataWriter;
import com.jaldevik.upgrader.data.InflightStore;
import com.jaldevik.upgrader.data.ItemDelivery;
import com.jaldevik.upgrader.data.ItemRegistry;
import com.jaldevik.upgrader.data.PendingDeliveryStore;
import com.jaldevik.upgrader.engine.DifficultyEngine;
import com.jaldevik.upgrader.engine.ProbabilityEngine;
import com.jaldevik.upgrader.gui.UpgraderGui;
import com.jaldevik.upgrader.integrations.IntegrationManager;
import com.jaldevik.upgrader.rules.UpgraderItemGuard;
import com.jaldevik.upgrader.rules.WorldPolicy;
import com.jaldevik.upgrader.rules.WorldRulesListener;
import com.jaldevik.upgrader.settings.PlayerSettingsStore;
import com.jaldevik.upgrader.stats.SeasonRewards;
import com.jaldevik.upgrader.stats.StatsStore;
import com.jaldevik.upgrader.telemetry.TelemetryService;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class UpgraderPlugin extends JavaPlugin {

    /**
     * Five seconds at 20 ticks per second gives 100 ticks, used as both the initial delay and the
     * period of the flush task.
     */
    private static final long DATA_FLUSH_TICKS = 5L * 20L;

    private Messages messages;
    private ConfigEditor configEditor;
    private UpgraderItem upgraderItem;
    private ItemRegistry itemRegistry;
    private DifficultyEngine difficultyEngine;
    private ProbabilityEngine probabilityEngine;
    private DataWriter dataWriter;
    private StatsStore statsStore;
    private PlayerSettingsStore playerSettingsStore;
    private PendingDeliveryStore pendingDeliveryStore;
    private InflightStore inflightStore;
    private ItemDelivery itemDelivery;
    private UpgraderGui upgraderGui;
    private UpgraderApiServer apiServer;
    private TelemetryService telemetryService;
    private IntegrationManager integrations;
    private WorldPolicy worldPolicy;
    private SeasonRewards seasonRewards;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // The config editor is created before the config is loaded, so it exists even if migration
        // or validation fails.
        this.configEditor = new ConfigEditor(this);
        loadConfigFile();
        // Services must exist before this point, because the GUI is registered as a listener and
        // the flush task dereferences the stores without null checks.
        initializeServices();

        // Enabling fails with a clear message if the plugin descriptor does not declare the `up`
        // command.
        PluginCommand upgraderCommand = Objects.requireNonNull(getCommand("up"), "Missing command: up");
        // One instance serves as both executor and tab completer.
        UpgraderCommand executor = new UpgraderCommand(this);
        upgraderCommand.setExecutor(executor);
        upgraderCommand.setTabCompleter(executor);

        Bukkit.getPluginManager().registerEvents(upgraderGui, this);
        Bukkit.getPluginManager().registerEvents(new UpgraderListener(this), this);
        Bukkit.getPluginManager().registerEvents(new CosmeticFireworkListener(this), this);
        Bukkit.getPluginManager().registerEvents(new DataHealthListener(this), this);
        new UpgraderItemGuard(this).register();
        Bukkit.getPluginManager().registerEvents(new WorldRulesListener(this), this);
        // Runs on the main thread every 100 ticks with a non-forced flush; the in-flight store's
        // flush takes no force flag.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            statsStore.flush(false);
            playerSettingsStore.flush(false);
            pendingDeliveryStore.flush(false);
            inflightStore.flush();
        }, DATA_FLUSH_TICKS, DATA_FLUSH_TICKS);

        apiServer.start();
        telemetryService.start(true);
        // Integrations and season rewards are only created here, after the API and telemetry
        // start, so they stay null until then; hence the null checks in reload and disable.
        this.integrations = new IntegrationManager(this);
        integrations.enable();
        this.seasonRewards = new SeasonRewards(this);
        seasonRewards.start();

        getLogger().info("Upgrader listo. Items disponibles: " + itemRegistry.items().size());
    }

    @Override
    public void onDisable() {
        // Every field is null-checked because disable can run after an enable that failed partway
        // and left fields unset.
        if (upgraderGui != null) upgraderGui.shutdown();
        if (apiServer != null) apiServer.stop();
        if (integrations != null) integrations.disable();
        if (telemetryService != null) {
            // The shutdown notice is sent before telemetry is stopped and closed.
            telemetryService.sendShutdown();
            telemetryService.stop();
            telemetryService.close();
        }
        // The forced flush runs after the GUI, API and integrations are shut down, and the rescue
        // step follows it.
        flushData(true);
        if (pendingDeliveryStore != null) {
            pendingDeliveryStore.rescueIfUnsaved();
        }
        // The data writer is shut down last, after every flush has been issued.
        if (dataWriter != null) {
            dataWriter.shutdown();
        }
    }

    public void reloadUpgrader() {
        // Writes in-memory changes before the stores reload below, then waits for the writes a
        // periodic flush queued earlier, so no store reads its file before they land.
        flushData(true);
        dataWriter.call(() -> true, true, 60L, "los datos");
        // Compat caches are cleared before the config is reread, so lookups after reload are
        // recomputed.
        MaterialCompat.clearCache();
        EnchantmentCompat.clearCache();
        loadConfigFile();
        messages.reload();
        itemRegistry.reload();
        // The difficulty cache is cleared after the item registry reloads, since the engine was
        // built on that registry.
        difficultyEngine.clearCache();
        statsStore.reload();
        playerSettingsStore.reload();
        pendingDeliveryStore.reload();
        // Unlike enable, reload calls only `reload` on the in-flight store, with no orphan
        // recovery.
        inflightStore.reload();
        apiServer.restart();
        telemetryService.restart();
        if (integrations != null) {
            integrations.reload();
        }
        if (seasonRewards != null) {
            seasonRewards.reload();
        }
    }

    private void loadConfigFile() {
        // Migration runs before `reloadConfig` so the in-memory config reflects the migrated file;
        // validation then checks that loaded result.
        ConfigMigrator.migrate(this);
        reloadConfig();
        ConfigValidator.validate(this);
    }

    private void flushData(boolean force) {
        // The force flag reaches only the three stores that accept it; each check lets this run
        // before the services exist.
        if (statsStore != null) statsStore.flush(force);
        if (playerSettingsStore != null) playerSettingsStore.flush(force);
        if (pendingDeliveryStore != null) pendingDeliveryStore.flush(force);
        if (inflightStore != null) inflightStore.flush();
    }

    private void initializeServices() {
        // Order matters: the registry is loaded before the difficulty engine that takes it, which
        // is in turn passed to the probability engine.
        this.messages = new Messages(this);
        this.worldPolicy = new WorldPolicy(this);
        this.upgraderItem = new UpgraderItem(this);
        this.itemRegistry = new ItemRegistry(this);
        this.itemRegistry.reload();
        this.difficultyEngine = new DifficultyEngine(this, itemRegistry);
        this.probabilityEngine = new ProbabilityEngine(this, difficultyEngine);
        this.dataWriter = new DataWriter(getLogger());
        this.statsStore = new StatsStore(this);
        this.statsStore.reload();
        this.playerSettingsStore = new PlayerSettingsStore(this);
        this.playerSettingsStore.reload();
        this.pendingDeliveryStore = new PendingDeliveryStore(this);
        this.pendingDeliveryStore.reload();
        // Orphan recovery runs right after loading, before delivery, the GUI or the API can touch
        // in-flight entries.
        this.inflightStore = new InflightStore(this);
        this.inflightStore.load();
        this.inflightStore.recoverOrphans();
        this.itemDelivery = new ItemDelivery(this);
        this.upgraderGui = new UpgraderGui(this);
        this.apiServer = new UpgraderApiServer(this);
        this.telemetryService = new TelemetryService(this);
    }

    public Messages messages() { return messages; }
    public ConfigEditor configEditor() { return configEditor; }
    public UpgraderItem upgraderItem() { return upgraderItem; }
    public ItemRegistry itemRegistry() { return itemRegistry; }
    public DifficultyEngine difficultyEngine() { return difficultyEngine; }
    public ProbabilityEngine probabilityEngine() { return probabilityEngine; }
    public DataWriter dataWriter() { return dataWriter; }
    public StatsStore statsStore() { return statsStore; }
    public PlayerSettingsStore playerSettingsStore() { return playerSettingsStore; }
    public PendingDeliveryStore pendingDeliveries() { return pendingDeliveryStore; }
    public InflightStore inflight() { return inflightStore; }
    public ItemDelivery itemDelivery() { return itemDelivery; }
    public UpgraderGui upgraderGui() { return upgraderGui; }
    public UpgraderApiServer apiServer() { return apiServer; }
    public TelemetryService telemetryService() { return telemetryService; }
    /**
     * Returns null until `onEnable` reaches the integration step; the same holds for
     * `seasonRewards`.
     */
    public IntegrationManager integrations() { return integrations; }
    public WorldPolicy worldPolicy() { return worldPolicy; }
    public SeasonRewards seasonRewards() { return seasonRewards; }
}
