/*
 * Keeps a journal file of upgrade attempts in progress, so that items staked in an attempt can be
 * returned if the server stops before the attempt finishes. begin writes an entry and end removes
 * it, and each saves straight to disk through writeNow on the calling thread. load marks every
 * entry found on disk as an orphan. recoverOrphans turns each orphan into a pending delivery
 * before deleting it, and skips ids that the delivery store already lists as resolved. dirty
 * records that the last save failed, and problem reports the file while that holds or while the
 * file is not writable.
 */
package com.jaldevik.upgrader.data;

import com.jaldevik.upgrader.UpgraderPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Journal de intentos en curso: cada intento queda anotado con su jugador,
 * hora, grupo y objetos de la apuesta, y se borra al resolverse.
 *
 * Toda entrada aun presente en el archivo al cargarlo es un intento cortado:
 * al recuperarla, los objetos se registran primero como entrega pendiente y
 * solo despues la entrada sale del archivo. Los ids ya resueltos que siguen en
 * disco se marcan en el almacen de entregas para no devolver dos veces.
 */
public final class InflightStore {

    private static final String FILE_NAME = "inflight.yml";
    private static final String ATTEMPTS = "attempts";

    private final UpgraderPlugin plugin;
    private File file;
    private YamlConfiguration config;
    /**
     * Set from the checked load; while it is false, begin and recoverOrphans leave the file alone.
     */
    private boolean writable = true;
    private boolean dirty;
    /** Intentos interrumpidos aun no migrados a entrega pendiente (orden de aparicion). */
    private final Set<String> orphans = new LinkedHashSet<>();

    public InflightStore(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        file = new File(plugin.getDataFolder(), FILE_NAME);
        SafeYaml.LoadResult loaded = SafeYaml.loadChecked(file, plugin.getLogger());
        config = loaded.config();
        writable = loaded.writable();
        dirty = false;
        // Every key under attempts at load time belongs to an attempt that did not end before the
        // last shutdown.
        orphans.clear();
        ConfigurationSection section = config.getConfigurationSection(ATTEMPTS);
        if (section != null) {
            orphans.addAll(section.getKeys(false));
        }
    }

    /**
     * Recarga: si el archivo ya esta cargado y es escribible, vacia a disco lo
     * pendiente y migra las entradas interrumpidas; si no, lo vuelve a cargar.
     */
    public void reload() {
        if (config == null || !writable) {
            load();
            if (writable) {
                recoverOrphans();
            }
            return;
        }
        if (dirty) {
            // A failed save is retried first, so the file matches memory before orphans are
            // handled.
            persist();
        }
        if (!orphans.isEmpty()) {
            recoverOrphans();
        }
    }

    /**
     * Anota el inicio de un intento. Devuelve si la entrada quedo guardada;
     * si no se pudo guardar, se retira de la memoria.
     */
    public boolean begin(String id, Player player, List<ItemStack> inputs) {
        if (config == null || !writable || id == null || player == null) {
            return false;
        }
        String path = ATTEMPTS + "." + id;
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack stack : inputs) {
            // Null, air and empty stacks are dropped and the rest are cloned, so the stored list
            // does not follow later changes to the caller's stacks.
            if (stack != null && !stack.getType().isAir() && stack.getAmount() > 0) {
                copy.add(stack.clone());
            }
        }
        config.set(path + ".player", player.getUniqueId().toString());
        config.set(path + ".name", player.getName());
        config.set(path + ".started-at", System.currentTimeMillis());
        // Grupo del mundo en el momento del intento: la recuperacion ancla ahi la entrega.
        config.set(path + ".group", plugin.worldPolicy().group(player.getLocation()));
        config.set(path + ".inputs", copy);
        if (!persist()) {
            // The entry is removed from memory, and dirty stays set so that flush or reload writes
            // the file again later.
            config.set(path, null);
            dirty = true;
            return false;
        }
        return true;
    }

    /** Resuelve el intento y borra su entrada. */
    public void end(String id) {
        // Unknown ids and ids that already ended are ignored, so end can be called twice.
        if (config == null || id == null || !config.isSet(ATTEMPTS + "." + id)) {
            return;
        }
        config.set(ATTEMPTS + "." + id, null);
        // Si no pudo guardarse, el disco conserva una entrada de un intento ya
        // resuelto: se avisa al almacen de entregas para que una recuperacion
        // posterior no entregue de mas.
        if (!persist()) {
            plugin.pendingDeliveries().markResolved(id);
        }
    }

    /** Escribe los cambios pendientes, si los hubiera. */
    public void flush() {
        if (config == null || !writable || !dirty) {
            return;
        }
        persist();
    }

    /** Archivo con problemas que impiden guardar cambios, si lo hubiera. */
    public String problem() {
        if (config == null) {
            return null;
        }
        // Before load there is nothing to report; after it, a failed last save counts as well as
        // an unwritable file.
        return (!writable || dirty) ? FILE_NAME : null;
    }

    /**
     * Migra los intentos interrumpidos a entregas pendientes: primero se
     * registran los objetos, solo despues se sacan del archivo. Si el archivo
     * no es escribible, no se toca nada.
     */
    public void recoverOrphans() {
        if (config == null || !writable) {
            return;
        }
        PendingDeliveryStore pending = plugin.pendingDeliveries();
        int players = 0;
        int items = 0;
        // Iterates over a copy because entries are removed from orphans inside the loop.
        for (String id : new ArrayList<>(orphans)) {
            ConfigurationSection section = config.getConfigurationSection(ATTEMPTS + "." + id);
            if (section == null) {
                orphans.remove(id);
                continue;
            }
            UUID player = parse(section.getString("player"));
            // An entry with a missing or malformed UUID is dropped from orphans but stays in the
            // file, so it is not retried until the next load.
            if (player == null) {
                plugin.getLogger().warning("inflight.yml: la entrada " + id
                        + " no tiene un jugador valido; se deja para revisarla a mano.");
                orphans.remove(id);
                continue;
            }
            // A resolved id means the attempt already ended but its removal never reached disk.
            // Only the entry is removed, and no items are returned.
            if (!pending.isResolved(id)) {
                List<ItemStack> inputs = readItems(section.getList("inputs"));
                String name = section.getString("name", player.toString());
                // Entradas sin el campo caen en el grupo "default".
                String group = section.getString("group", "default");
                // When the pending store cannot save, the id stays in orphans and in the file.
                // That triggers the severe message below and lets reload try again.
                if (!pending.addForAttempt(player, name, inputs, id, group)) {
                    // Aun no se pudo guardar: la entrada sigue en el disco y se reintenta luego.
                    continue;
                }
                // Devuelve la carga de suerte que consumio el intento, si la hubo.
                boolean luckyBack = plugin.playerSettingsStore().refundInflightBoost(player, id);
                int amount = 0;
                for (ItemStack stack : inputs) {
                    amount += stack.getAmount();
                }
                // Example: inputs of 32 and 16 add 48 to items and 1 to players.
                items += amount;
                players++;
                plugin.getLogger().warning("Intento interrumpido de " + name + ": " + amount
                        + " objeto(s) de la apuesta devueltos como entrega pendiente (grupo " + group
                        + ")" + (luckyBack ? " y 1 carga de suerte devuelta." : "."));
            }
            // The entry leaves the journal only after its items were registered, so a stop between
            // the two steps cannot lose them.
            config.set(ATTEMPTS + "." + id, null);
            orphans.remove(id);
        }
        // An attempts section left empty is removed so the file does not keep an empty key.
        if (config.getConfigurationSection(ATTEMPTS) != null
                && config.getConfigurationSection(ATTEMPTS).getKeys(false).isEmpty()) {
            config.set(ATTEMPTS, null);
        }
        // Un id solo se olvida en el almacen de entregas cuando ya no esta en el disco.
        if (persist()) {
            // Resolved ids are trimmed to those still in the saved file, such as entries with a
            // bad player. If the save fails, all resolved ids are kept so that a later recovery
            // still skips them.
            ConfigurationSection left = config.getConfigurationSection(ATTEMPTS);
            pending.retainResolved(left == null ? Set.of() : new HashSet<>(left.getKeys(false)));
        }
        if (players > 0) {
            plugin.getLogger().warning("Recuperados " + players
                    + " intento(s) interrumpidos por un cierre inesperado (" + items
                    + " objeto(s)); se entregan con /up claim o al entrar.");
        }
        if (!orphans.isEmpty()) {
            plugin.getLogger().severe(orphans.size()
                    + " intento(s) interrumpidos siguen en " + FILE_NAME + " porque las entregas"
                    + " pendientes no se pueden guardar; se reintentara con /up reload.");
        }
    }

    private boolean persist() {
        // The save runs on the calling thread, not through the writer queue, so begin knows before
        // it returns whether the entry is on disk.
        boolean saved = plugin.dataWriter().writeNow(file, config.saveToString());
        dirty = !saved;
        return saved;
    }

    private static UUID parse(String value) {
        try {
            return value == null ? null : UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static List<ItemStack> readItems(List<?> raw) {
        List<ItemStack> items = new ArrayList<>();
        if (raw == null) {
            return items;
        }
        for (Object entry : raw) {
            // Entries that are not ItemStacks, air and empty stacks in the stored list are
            // skipped.
            if (entry instanceof ItemStack stack && !stack.getType().isAir() && stack.getAmount() > 0) {
                items.add(stack.clone());
            }
        }
        return items;
    }
}
