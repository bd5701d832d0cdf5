/*
 * Keeps items owed to players in a YAML file in the plugin's data folder. Each owner's items are
 * stored by UUID under "players" for the default group or under "groups.<group>" for any other
 * group, alongside a last-known name per owner and markers for resolved refund attempts. reload
 * must run first; until it loads a config, every public method returns an empty, zero or false
 * result. Each mutation edits the in-memory config, then persist writes the whole file
 * synchronously through the plugin's data writer; a refused or failed write leaves the store dirty
 * so that reload, readyToDeliver or flush retry it. rescueIfUnsaved dumps unsaved data at
 * shutdown, and applyRescueFiles merges those dumps back on the next load.
 */
package com.jaldevik.upgrader.data;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.rules.WorldPolicy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class PendingDeliveryStore {
    private static final String FILE_NAME = "pending-deliveries.yml";
    // Archivos de rescate escritos al apagar si el guardado habitual fallo. Se importan al
    // volver a arrancar; ver rescueIfUnsaved.
    private static final String RESCUE_PREFIX = "pending-deliveries.rescue-";
    // "resolved-attempts.<id>" marca los intentos ya resueltos; el valor es la hora en que se
    // resolvieron. retainResolved borra los que ya no se referencian.
    private static final String RESOLVED = "resolved-attempts";
    /**
     * Section mapping owner UUID strings to a last known player name, read by findByName,
     * knownName and knownNames; setItems drops an owner's entry once no group holds anything for
     * them.
     */
    private static final String NAMES = "names";
    /**
     * Non-default groups live under groups.<normalized group>.<uuid>; the default group uses
     * players.<uuid> instead, as path decides.
     */
    private static final String GROUPS = "groups";

    private final UpgraderPlugin plugin;
    /**
     * Set by reload; while it is null, flush and rescueIfUnsaved do nothing.
     */
    private File file;
    /**
     * Null until the first reload, and every public method checks it before touching anything.
     */
    private YamlConfiguration config;
    // Si es false, el archivo no se pudo leer y no se persiste nada (ver SafeYaml).
    private boolean writable = true;
    /**
     * An AtomicBoolean so the failure callback given to the data writer can set it without taking
     * the store's lock.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();

    /**
     * total is the amount found before delivery, and delivered plus remaining always equals it;
     * consistent is false only when items were handed out but the new remainder failed to save on
     * a writable store.
     */
    public record ClaimResult(int total, int delivered, int remaining, boolean consistent) {}

    public PendingDeliveryStore(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void reload() {
        File file = new File(plugin.getDataFolder(), FILE_NAME);
        // Reloading the same file while memory holds unsaved changes would discard them, so this
        // branch either retries the save or merges memory into a fresh read.
        if (config != null && file.equals(this.file) && dirty.get()) {
            // Hay cambios en memoria sin guardar: no se pisan con lo del disco.
            if (writable) {
                plugin.getLogger().warning(FILE_NAME + " tiene cambios sin guardar; se conservan los de memoria y se reintenta.");
                persist();
                return;
            }
            // El archivo no se pudo leer antes: se reintenta la lectura y se suma lo de memoria.
            SafeYaml.LoadResult lr = SafeYaml.loadChecked(file, plugin.getLogger());
            if (!lr.writable()) {
                plugin.getLogger().severe(FILE_NAME + " sigue sin poder leerse; las entregas nuevas siguen solo en memoria.");
                return;
            }
            YamlConfiguration rescatada = applyRescueFiles(lr.config());
            // Rescue dumps are applied first, then memory is added as a delta, so stacks held in
            // memory are appended to what the disk and rescue dumps hold instead of replacing it.
            mergeDelta(rescatada, config); // lo de memoria se anade a lo leido del disco
            config = rescatada;
            writable = true;
            plugin.getLogger().info(FILE_NAME + " vuelve a poder leerse; las entregas guardadas en memoria se han anadido.");
            persist();
            return;
        }
        // Normal load replaces memory with whatever the read produced and clears dirty; if the
        // read fails, writable becomes false and nothing is written until a later reload succeeds.
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        SafeYaml.LoadResult lr = SafeYaml.loadChecked(this.file, plugin.getLogger());
        config = lr.config();
        writable = lr.writable();
        dirty.set(false);
        if (writable) {
            // Importa los archivos de rescate pendientes y guarda enseguida el resultado.
            YamlConfiguration rescatada = applyRescueFiles(config);
            // applyRescueFiles returns the very same instance when nothing was imported, so this
            // identity check decides whether a save is needed.
            if (rescatada != config) {
                config = rescatada;
                persist();
            }
        }
    }

    public synchronized void add(UUID owner, List<ItemStack> items) {
        add(owner, items, "default");
    }

    public synchronized void add(UUID owner, List<ItemStack> items, String groupId) {
        // Null or empty lists are ignored; an append that keeps nothing, such as only air, null or
        // zero-amount stacks, also skips the name update and the write.
        if (config == null || owner == null || items == null || items.isEmpty()) return;
        if (!append(path(groupId, owner), items)) return;
        // With no fallback, a name is recorded only when the owner is online and this runs on the
        // main thread.
        rememberName(owner, null);
        persist();
    }

    /**
     * Stores a refund and marks its attempt as resolved in one write. If the attempt was already
     * resolved, nothing is added.
     */
    public synchronized boolean addForAttempt(UUID owner, String lastKnownName, List<ItemStack> items, String attemptId, String groupId) {
        if (config == null || owner == null || attemptId == null) return false;
        // Nothing is added twice; the answer is true only when the earlier resolution is known to
        // be on disk, so a marker that exists only in memory reports false.
        if (config.isSet(RESOLVED + "." + attemptId)) return writable && !dirty.get();
        // The marker below is set even when items is null or every stack is filtered out, so the
        // attempt counts as resolved with no refund stored.
        if (items != null && append(path(groupId, owner), items)) rememberName(owner, lastKnownName);
        config.set(RESOLVED + "." + attemptId, System.currentTimeMillis());
        return persist();
    }

    /** Records that an attempt never needs another refund; it does not deliver anything. */
    public synchronized boolean markResolved(String attemptId) {
        if (config == null || attemptId == null) return false;
        config.set(RESOLVED + "." + attemptId, System.currentTimeMillis());
        return persist();
    }

    public synchronized boolean isResolved(String attemptId) {
        return config != null && attemptId != null && config.isSet(RESOLVED + "." + attemptId);
    }

    /**
     * Purges resolved markers whose attempt id is not in the given set; all removals go in one
     * write.
     */
    public synchronized void retainResolved(Set<String> retain) {
        // Any id missing from retain loses its marker, so an empty set clears them all.
        ConfigurationSection section = config == null ? null : config.getConfigurationSection(RESOLVED);
        if (section == null) return;
        boolean changed = false;
        for (String attemptId : section.getKeys(false)) {
            if (!retain.contains(attemptId)) {
                section.set(attemptId, null);
                changed = true;
            }
        }
        if (changed) {
            // Removes the emptied section so no bare resolved-attempts key is written.
            if (section.getKeys(false).isEmpty()) config.set(RESOLVED, null);
            persist();
        }
    }

    public synchronized List<ItemStack> take(UUID owner) {
        return take(owner, "default");
    }

    public synchronized List<ItemStack> take(UUID owner, String groupId) {
        if (config == null || owner == null) return List.of();
        // readPath returns clones, so the list handed back stays intact after setItems empties the
        // stored one.
        List<ItemStack> items = readPath(path(groupId, owner));
        if (items.isEmpty()) return List.of();
        setItems(owner, groupId, List.of());
        // The removal stays in memory even if this save fails, and the items are returned
        // regardless.
        persist();
        return items;
    }

    /**
     * Delivers a snapshot before mutating the store; the delivery function returns what could not
     * be delivered, which is kept. Nothing changes if nothing was delivered.
     */
    public synchronized ClaimResult claim(UUID owner, String groupId, Function<List<ItemStack>, List<ItemStack>> delivery) {
        if (config == null || owner == null) return new ClaimResult(0, 0, 0, true);
        List<ItemStack> original = readPath(path(groupId, owner));
        if (original.isEmpty()) return new ClaimResult(0, 0, 0, true);
        int originalAmount = amount(original);
        // delivery receives clones, so the store is untouched until setItems; its return value is
        // what is still owed, and null means everything was delivered.
        List<ItemStack> remainder = delivery.apply(original);
        int remainingAmount = remainder == null ? 0 : amount(remainder);
        // Only amounts are compared: with 10 owed and 10 returned, the store is left as it was and
        // delivered is 0.
        if (remainingAmount >= originalAmount) return new ClaimResult(originalAmount, 0, originalAmount, true);

        // Example: with 64 owed and 40 returned, the group is rewritten with those 40 stacks and
        // the result is (64, 24, 40, saved or not writable).
        setItems(owner, groupId, remainder == null ? List.of() : remainder);
        boolean saved = persist();
        return new ClaimResult(originalAmount, originalAmount - remainingAmount, remainingAmount,
                saved || !writable);
    }

    /**
     * Retries a pending save before delivering; returns false if the store is not loaded or the
     * retried save failed.
     */
    public synchronized boolean readyToDeliver() {
        if (config == null) return false;
        // A save is attempted only when the store is writable and has unsaved changes; an
        // unreadable store would refuse the save anyway, so it answers true.
        if (!writable || !dirty.get()) return true;
        return persist();
    }

    /** Vacia todos los grupos de un jugador y devuelve la cantidad quitada. */
    public synchronized int clear(UUID owner) {
        if (config == null || owner == null) return 0;
        int total = 0;
        // peekByGroup returns only groups with items; each one is summed and emptied, and a single
        // write follows when anything was removed.
        for (String groupId : peekByGroup(owner).keySet()) {
            total += amount(readPath(path(groupId, owner)));
            setItems(owner, groupId, List.of());
        }
        if (total > 0) persist();
        return total;
    }

    public synchronized Map<String, List<ItemStack>> peekByGroup(UUID owner) {
        Map<String, List<ItemStack>> result = new LinkedHashMap<>();
        if (config == null || owner == null) return result;
        // groupNames puts default first and lists each normalized group once, so every group
        // appears at most once and only if it holds a non-air stack.
        for (String groupId : groupNames()) {
            List<ItemStack> items = readPath(path(groupId, owner));
            if (!items.isEmpty()) result.computeIfAbsent(groupId, ignored -> new ArrayList<>()).addAll(items);
        }
        return result;
    }

    public synchronized int amount(UUID owner) {
        return amount(owner, "default");
    }

    public synchronized int amount(UUID owner, String groupId) {
        if (config == null || owner == null) return 0;
        return amount(readPath(path(groupId, owner)));
    }

    public synchronized Map<String, Integer> amountsByGroup(UUID owner) {
        Map<String, Integer> amounts = new LinkedHashMap<>();
        for (Map.Entry<String, List<ItemStack>> entry : peekByGroup(owner).entrySet())
            amounts.put(entry.getKey(), amount(entry.getValue()));
        return amounts;
    }

    public synchronized int totalAmount(UUID owner) {
        int total = 0;
        for (int amount : amountsByGroup(owner).values()) total += amount;
        return total;
    }

    public synchronized UUID findByName(String name) {
        ConfigurationSection section = config == null ? null : config.getConfigurationSection(NAMES);
        if (section == null || name == null) return null;
        for (String id : section.getKeys(false)) {
            // Names match case-insensitively and the first match is returned; a matching key that
            // is not a valid UUID yields null instead of searching further.
            if (name.equalsIgnoreCase(section.getString(id, ""))) {
                try {
                    return UUID.fromString(id);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public synchronized String knownName(UUID owner) {
        return config == null || owner == null ? null : config.getString(NAMES + "." + owner);
    }

    public synchronized List<String> knownNames() {
        ConfigurationSection section = config == null ? null : config.getConfigurationSection(NAMES);
        if (section == null) return List.of();
        List<String> names = new ArrayList<>();
        for (String id : section.getKeys(false)) {
            String name = section.getString(id);
            if (name != null && !name.isBlank()) names.add(name);
        }
        return names;
    }

    public synchronized String problem() {
        if (config == null) return null;
        // The file name is returned while the store is unreadable or has unsaved changes; null
        // means saved, or not loaded at all.
        if (!writable) return FILE_NAME;
        return dirty.get() ? FILE_NAME : null;
    }

    public synchronized void flush(boolean sync) {
        if (config == null || file == null || !writable) return; // nunca sobreescribir un yml que no se pudo leer
        // dirty is cleared before handing off the snapshot; the writer's failure callback sets it
        // again, and for a sync write the false result does too.
        if (!dirty.getAndSet(false)) return;
        boolean ok = plugin.dataWriter().write(file, config.saveToString(), sync, () -> dirty.set(true));
        // Si el guardado sincrono falla, queda marcado para que rescueIfUnsaved lo vuelque.
        if (sync && !ok) dirty.set(true);
    }

    /**
     * Llamar DESPUES de que el writer async quede parado: si hay cambios en memoria que no se
     * pudieron guardar, los vuelca a un archivo de rescate. "rescue-mode" indica si la copia es
     * completa ("full", el archivo se leyo bien) o solo lo de memoria ("delta", el archivo no se
     * pudo leer) y debe sumarse al importarla.
     */
    public synchronized void rescueIfUnsaved() {
        // Only runs with unsaved changes; the millisecond timestamp makes each dump a new file.
        if (config == null || file == null || !dirty.get()) return;
        File rescue = new File(file.getParentFile(), RESCUE_PREFIX + System.currentTimeMillis() + ".yml");
        YamlConfiguration copy = copyOf(config);
        copy.set("rescue-mode", writable ? "full" : "delta");
        try {
            Files.createDirectories(rescue.getParentFile().toPath());
            Files.writeString(rescue.toPath(), copy.saveToString(), StandardCharsets.UTF_8);
            plugin.getLogger().severe(FILE_NAME + " no se pudo guardar al apagar. Las entregas pendientes se han guardado en "
                    + rescue.getName() + " y se recuperan solas en el siguiente arranque.");
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().severe("No se pudo guardar " + FILE_NAME + " ni su copia de rescate (" + e.getMessage()
                    + "). Revisa el disco y los permisos de la carpeta del plugin.");
        }
    }

    /**
     * Importa los archivos de rescate dejados por cierres anteriores, en orden de nombre, y los
     * renombra como importados. Un archivo que no se puede leer o renombrar se deja para otro
     * arranque. Devuelve la misma configuracion si no se importo ninguno.
     */
    private YamlConfiguration applyRescueFiles(YamlConfiguration actual) {
        File carpeta = file.getParentFile();
        File[] archivos = carpeta == null ? null : carpeta.listFiles(
                (dir, nombre) -> nombre.startsWith(RESCUE_PREFIX) && nombre.endsWith(".yml"));
        if (archivos == null || archivos.length == 0) return actual;
        // Names are compared as text, so dumps apply in timestamp order as long as the timestamps
        // have the same number of digits.
        Arrays.sort(archivos);
        // Merges into a copy, so actual is returned unchanged when no dump gets imported.
        YamlConfiguration resultado = copyOf(actual);
        // One suffix shared by every dump renamed in this pass.
        String recuperado = Long.toString(System.currentTimeMillis());
        int importados = 0;
        for (File archivo : archivos) {
            YamlConfiguration rescate = SafeYaml.newConfig();
            try {
                rescate.loadFromString(Files.readString(archivo.toPath(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                plugin.getLogger().severe("No se pudo leer " + archivo.getName() + " (" + e.getMessage()
                        + "); se deja para revisarlo a mano.");
                continue; // no se renombra: queda a salvo
            }
            // Renaming happens before merging, so a dump that cannot be marked as imported is left
            // out now instead of being merged again on the next start.
            if (!archivo.renameTo(new File(carpeta, archivo.getName() + ".imported-" + recuperado))) {
                plugin.getLogger().severe("No se pudo renombrar " + archivo.getName()
                        + "; se importara en otro arranque.");
                continue;
            }
            // Los marcadores se quitan antes de mezclar para NO filtrarse al pending-deliveries.yml.
            boolean completo = "full".equalsIgnoreCase(rescate.getString("rescue-mode", "delta"));
            rescate.set("rescue-mode", null);
            // A full dump replaces everything merged so far, including the loaded data and earlier
            // dumps; later delta dumps are added on top of it.
            if (completo) resultado = copyOf(rescate);
            else mergeDelta(resultado, rescate);
            importados++;
        }
        if (importados == 0) return actual;
        plugin.getLogger().warning("Entregas pendientes recuperadas de " + importados
                + " copia(s) de rescate de " + FILE_NAME + ".");
        return resultado;
    }

    /** Copia plana de claves/valores, sin las subsecciones (getValues(true) incluye las hojas). */
    private static YamlConfiguration copyOf(YamlConfiguration src) {
        YamlConfiguration out = SafeYaml.newConfig();
        // getValues(true) yields every nested path; sections are skipped because their leaves are
        // copied by full path, and each list is copied, though its elements are shared with src.
        for (Map.Entry<String, Object> e : src.getValues(true).entrySet()) {
            if (e.getValue() instanceof ConfigurationSection) continue;
            out.set(e.getKey(), e.getValue() instanceof List<?> list ? new ArrayList<>(list) : e.getValue());
        }
        return out;
    }

    /**
     * Fusion DELTA: las listas de items de src se anaden a las de dest sin deduplicar, y las
     * entradas de resolved-attempts y names de src sobrescriben las de dest.
     */
    private static void mergeDelta(YamlConfiguration dest, YamlConfiguration src) {
        ConfigurationSection players = src.getConfigurationSection("players");
        if (players != null) for (String uuid : players.getKeys(false)) {
            // Example: with 2 stacks in dest and 3 for the same UUID in src, all 5 are kept in
            // that order; an empty result removes the key.
            List<Object> restored = new ArrayList<>(readList(dest.getList("players." + uuid)));
            restored.addAll(readList(players.getList(uuid)));
            dest.set("players." + uuid, restored.isEmpty() ? null : restored);
        }
        ConfigurationSection groups = src.getConfigurationSection(GROUPS);
        if (groups != null) for (String groupId : groups.getKeys(false)) {
            ConfigurationSection group = groups.getConfigurationSection(groupId);
            if (group == null) continue;
            for (String uuid : group.getKeys(false)) {
                String path = GROUPS + "." + groupId + "." + uuid;
                List<Object> restored = new ArrayList<>(readList(dest.getList(path)));
                restored.addAll(readList(group.getList(uuid)));
                dest.set(path, restored.isEmpty() ? null : restored);
            }
        }
        // For markers and names, src wins key by key, while other keys already in dest stay.
        for (String seccion : List.of(RESOLVED, NAMES)) {
            ConfigurationSection entries = src.getConfigurationSection(seccion);
            if (entries != null) for (String clave : entries.getKeys(false))
                dest.set(seccion + "." + clave, entries.get(clave));
        }
    }

    /**
     * Saves the whole file. A false result means the change is only in memory and stays marked
     * dirty.
     */
    private boolean persist() {
        // An unreadable file is never written; the change lives only in memory and is flagged.
        if (!writable) { dirty.set(true); return false; }
        // Cleared before writing so the failure callback or a false result can set it back.
        dirty.set(false);
        boolean ok = plugin.dataWriter().write(file, config.saveToString(), true, () -> dirty.set(true));
        if (!ok) dirty.set(true);
        return ok;
    }

    /**
     * Returns true only when at least one stack was kept; clones are stored so later changes to
     * the caller's stacks never reach the store. Example: [stone x5, air, null] added to a path
     * holding 2 stacks stores 3 and returns true.
     */
    private boolean append(String path, Collection<ItemStack> incoming) {
        List<ItemStack> stored = readPath(path);
        int previousSize = stored.size();
        for (ItemStack item : incoming) {
            if (item != null && !item.getType().isAir() && item.getAmount() > 0)
                stored.add(item.clone());
        }
        if (stored.size() == previousSize) return false;
        config.set(path, stored);
        return true;
    }

    /**
     * Stores filtered clones for one owner and group; an empty result removes the key, then an
     * emptied non-default group section, then the owner's name.
     */
    private void setItems(UUID owner, String groupId, List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : items) if (item != null && !item.getType().isAir() && item.getAmount() > 0)
            copy.add(item.clone());
        config.set(path(groupId, owner), copy.isEmpty() ? null : copy);
        if (copy.isEmpty()) {
            if (!WorldPolicy.isDefaultGroup(groupId)) {
                // No dejar secciones de grupo vacias.
                String groupPath = GROUPS + "." + WorldPolicy.normalizeGroup(groupId);
                ConfigurationSection group = config.getConfigurationSection(groupPath);
                if (group != null && group.getKeys(false).isEmpty()) config.set(groupPath, null);
            }
            // Runs after the key was removed, so peekByGroup already reflects the emptied group.
            if (peekByGroup(owner).isEmpty()) config.set(NAMES + "." + owner, null);
        }
    }

    private static String path(String groupId, UUID owner) {
        // Group names that normalize alike share one list.
        return WorldPolicy.isDefaultGroup(groupId)
                ? "players." + owner : GROUPS + "." + WorldPolicy.normalizeGroup(groupId) + "." + owner;
    }

    private List<String> groupNames() {
        List<String> result = new ArrayList<>();
        // Always listed first so the players section is read even when no groups section exists.
        result.add("default");
        ConfigurationSection section = config.getConfigurationSection(GROUPS);
        if (section != null) for (String key : section.getKeys(false)) {
            String normalized = WorldPolicy.normalizeGroup(key);
            if (!result.contains(normalized)) result.add(normalized);
        }
        return result;
    }

    private void rememberName(UUID owner, String fallback) {
        String name = fallback;
        // La API de Bukkit solo se consulta desde el hilo principal.
        if (Bukkit.isPrimaryThread()) {
            Player online = Bukkit.getPlayer(owner);
            // An online player's current name wins over the fallback; a null or blank name leaves
            // any earlier entry in place.
            if (online != null) name = online.getName();
        }
        if (name != null && !name.isBlank()) config.set(NAMES + "." + owner, name);
    }

    private List<ItemStack> readPath(String path) {
        return readList(config.getList(path));
    }

    /**
     * Always returns a new mutable list of clones, which append relies on, skipping null,
     * non-ItemStack and air entries.
     */
    private static List<ItemStack> readList(List<?> source) {
        List<ItemStack> items = new ArrayList<>();
        if (source == null) return items;
        for (Object value : source) {
            if (value instanceof ItemStack item && !item.getType().isAir()) items.add(item.clone());
        }
        return items;
    }

    private static int amount(Collection<ItemStack> items) {
        int total = 0;
        // Null stacks and negative amounts count as 0: stacks of 64, 32 and -1 sum to 96.
        for (ItemStack item : items) if (item != null) total += Math.max(0, item.getAmount());
        return total;
    }
}
