/*
 * The stand-in server written for this project (a host program, not API): plays the part of a
 * Bukkit/Paper server for the plugin. It loads plugin.yml from the classpath, creates the main
 * class, gives it its data folder and enables it, then runs the main thread at 20 ticks a second
 * and reads console lines from standard input: the verbs below stand for players and the game,
 * any other line is a command run by the console. Tests run the same server in-process and call
 * console() and tick() themselves. Everything is printed to standard output, colour codes stripped.
 *
 * Verbs: join NAME, quit NAME, op NAME, deop NAME, give NAME MATERIAL [AMOUNT], as NAME COMMAND...,
 * click NAME SLOT [left|right|shift_left|shift_right|middle], drag NAME SLOT SLOT..., open NAME TYPE,
 * inv NAME, close NAME, use NAME [HOTBAR], kill NAME, respawn NAME, tp NAME WORLD, gamemode MODE NAME,
 * craft NAME, papi NAME TEXT, tab [NAME] COMMAND..., stop.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.yaml.snakeyaml.Yaml;

import standin.item.VanillaRecipes;

/**
 * Holds the server's state and answers Bukkit's static calls: start() builds the plugin, its
 * commands and permissions from plugin.yml; dispatchCommand() sends a line to a plugin command or,
 * for the console only, to a verb; and each verb fires its Bukkit event through the plugin manager
 * and prints the outcome. Players, commands and permissions are kept by lower-case key, and every
 * access to the players map is synchronized on it.
 */
public final class StandInServer {

    /** The Minecraft version the stand-in plays. */
    private static final String MINECRAFT_VERSION = "1.21.8";
    private static final Logger LOG = Logger.getLogger("");

    private final File dataFolder;
    private final PrintStream out;
    private final Thread mainThread = Thread.currentThread();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final List<World> worlds = new ArrayList<>();
    /** Every player who has been on the server, by lower-case name. */
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    /** Plugin commands by lower-case name and alias. */
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /** The permissions section of plugin.yml, by lower-case node. */
    private final Map<String, Object> permissions = new HashMap<>();
    private final Console console = new Console();
    private final List<Recipe> recipes = VanillaRecipes.all();
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private JavaPlugin plugin;
    private OutsideServers outside;
    private volatile boolean running;

    /** The console: messages sent to it are printed and kept for tests. */
    public final class Console implements ConsoleCommandSender {
        public final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public void sendMessage(String message) {
            String text = ChatColor.stripColor(message);
            received.add(text);
            print(text);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return StandInServer.this.hasPermission(true, name);
        }
    }

    public StandInServer(File dataFolder, PrintStream out) {
        this.dataFolder = dataFolder;
        this.out = out;
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.add(new StandInWorld(this, name));
        }
    }

    public static void main(String[] args) throws Exception {
        configureLogging();
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run/plugins/Upgrader"), System.out);
        server.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    server.consoleLines.add(line);
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Console input closed", e);
            }
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        // One console line per tick, then the scheduler, 20 times a second.
        long next = System.nanoTime();
        while (server.running) {
            String line = server.consoleLines.poll();
            if (line != null) {
                server.console(line);
            }
            if (server.running) {
                server.tick();
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
        System.exit(0);
    }

    private static void configureLogging() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        SimpleFormatter formatter = new SimpleFormatter();
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String name = record.getLoggerName();
                System.out.printf("[%tT %s]: %s%s%n", record.getMillis(), record.getLevel(),
                        name == null || name.isEmpty() ? "" : "[" + name + "] ", formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Starts the outside servers, then loads and enables the plugin of plugin.yml. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        running = true;
        outside = OutsideServers.start();
        pluginManager.addPlugin(new PlaceholderAPIPlugin());
        Map<String, Object> yml;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")),
                String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        plugin = Class.forName(description.getMain()).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(description, dataFolder);
        pluginManager.addPlugin(plugin);
        for (Map.Entry<String, Object> entry : section(yml.get("commands")).entrySet()) {
            PluginCommand command = new PluginCommand(plugin);
            commands.put(entry.getKey().toLowerCase(Locale.ROOT), command);
            if (section(entry.getValue()).get("aliases") instanceof List<?> aliases) {
                aliases.forEach(alias -> commands.putIfAbsent(alias.toString().toLowerCase(Locale.ROOT), command));
            }
        }
        section(yml.get("permissions")).forEach((node, value) -> permissions.put(node.toLowerCase(Locale.ROOT), value));
        LOG.info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), t);
            disablePlugin();
        }
    }

    /** Disables the plugin (its onDisable runs), lets async tasks end and stops the outside servers. */
    public void shutdown() {
        if (!running) {
            return;
        }
        running = false;
        if (plugin != null) {
            disablePlugin();
        }
        scheduler.shutdown();
        if (outside != null) {
            outside.stop();
        }
        print("Server stopped");
    }

    private void disablePlugin() {
        if (plugin.isEnabled()) {
            LOG.info("Disabling " + plugin.getName());
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
            }
        }
        scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** One server tick: the scheduler's tasks that are due. */
    public void tick() {
        scheduler.tick();
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public Console console() {
        return console;
    }

    /** The replacements of the outside servers the plugin calls. */
    public OutsideServers outside() {
        return outside;
    }

    /** A player who has been on the server, or null. */
    public StandInPlayer player(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** Messages the player was sent, colour codes stripped. */
    public List<String> received(String name) {
        return player(name).received;
    }

    void print(String text) {
        out.println(ChatColor.stripColor(text));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Object value) {
        return value instanceof Map<?, ?> ? (Map<String, Object>) value : Map.of();
    }

    // ---- What Bukkit's static methods hand over to ----

    public String getVersion() {
        return "stand-in (MC: " + MINECRAFT_VERSION + ")";
    }

    /**
     * An unmodifiable copy, so adding or removing a world throws; Bukkit returns a modifiable
     * ArrayList copy.
     */
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    /**
     * A snapshot of the players online now, taken under the lock; Bukkit returns a live
     * unmodifiable view that follows later joins and quits.
     */
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return players.values().stream().filter(StandInPlayer::isOnline).toList();
        }
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        StandInPlayer player = player(name);
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * Every player seen since start, online or not, from memory only; Bukkit also returns players
     * it reads from the world's saved player data.
     */
    public OfflinePlayer[] getOfflinePlayers() {
        synchronized (players) {
            return players.values().toArray(new OfflinePlayer[0]);
        }
    }

    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    public StandInScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Looks up only the bare label or alias; Bukkit also finds a command by its plugin-prefixed
     * form such as name:label, which here, and so in dispatchCommand, is unknown.
     */
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Sends to every online player and the console; Bukkit sends only to those holding
     * bukkit.broadcast.user.
     */
    public int broadcastMessage(String message) {
        Collection<? extends Player> online = getOnlinePlayers();
        online.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest size must be a multiple of 9 up to 54, not " + size);
        }
        return new StandInInventory(InventoryType.CHEST, size, owner, title, size);
    }

    /**
     * Accepts null for both id and name, where Bukkit throws IllegalArgumentException; the profile
     * carries only these two values.
     */
    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        return new PlayerProfile() {
            @Override
            public UUID getUniqueId() {
                return uniqueId;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public List<Recipe> getRecipesFor(ItemStack result) {
        return recipes.stream().filter(recipe -> recipe.getResult().getType() == result.getType())
                .collect(Collectors.toList());
    }

    /**
     * Runs a command line: a plugin command by name or alias, or, for the console, one of the
     * verbs. Anything else is an unknown command.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.strip();
        line = line.startsWith("/") ? line.substring(1) : line;
        String[] words = line.split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command != null) {
            try {
                command.execute(sender, words[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(words, 1, words.length));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                        + command.getPlugin().getName(), t);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
            return true;
        }
        if (sender == console && verb(words, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** A console line (blank lines are ignored). */
    public void console(String line) {
        if (!line.isBlank()) {
            dispatchCommand(console, line);
        }
    }

    // ---- Permissions: plugin.yml defaults (true, false, op) and children, and op ----

    boolean hasPermission(boolean op, String name) {
        String node = name.toLowerCase(Locale.ROOT);
        Map<String, Boolean> granted = new HashMap<>();
        permissions.forEach((permission, properties) -> {
            Object byDefault = section(properties).get("default");
            // Only the defaults true and op grant; Bukkit's not op default, which grants to
            // non-operators, grants nothing here, and since the node is declared it is then
            // refused to everyone.
            if (Boolean.TRUE.equals(byDefault) || op && "op".equals(byDefault)) {
                grant(granted, permission, true);
            }
        });
        Boolean value = granted.get(node);
        // A node plugin.yml does not declare belongs to operators only.
        return value != null ? value : !permissions.containsKey(node) && op;
    }

    /** A child set to true follows its parent; one set to false gets the opposite. */
    private void grant(Map<String, Boolean> granted, String node, boolean value) {
        granted.put(node, value);
        section(section(permissions.get(node)).get("children")).forEach((child, childValue) ->
                grant(granted, child.toLowerCase(Locale.ROOT), Boolean.TRUE.equals(childValue) == value));
    }

    // ---- The console verbs ----

    private boolean verb(String[] words, String line) {
        String verb = words[0].toLowerCase(Locale.ROOT);
        try {
            switch (verb) {
                case "join" -> join(need(words, 2, "join NAME")[1]);
                case "quit" -> quit(online(need(words, 2, "quit NAME")[1]));
                case "op", "deop" -> {
                    StandInPlayer player = known(need(words, 2, verb + " NAME")[1]);
                    player.op = verb.equals("op");
                    print(player.op ? "Made " + player.getName() + " a server operator"
                            : "Made " + player.getName() + " no longer a server operator");
                }
                case "give" -> give(online(need(words, 3, "give NAME MATERIAL [AMOUNT]")[1]), words[2],
                        words.length > 3 ? Integer.parseInt(words[3]) : 1);
                case "as" -> dispatchCommand(online(need(words, 3, "as NAME COMMAND...")[1]),
                        String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                case "click" -> click(online(need(words, 3, "click NAME SLOT [left|right|shift_left|shift_right|middle]")[1]),
                        Integer.parseInt(words[2]), words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
                case "drag" -> drag(online(need(words, 3, "drag NAME SLOT SLOT...")[1]), Arrays.copyOfRange(words, 2, words.length));
                case "open" -> open(online(need(words, 3, "open NAME TYPE")[1]), InventoryType.valueOf(words[2].toUpperCase(Locale.ROOT)));
                case "inv" -> inventory(online(need(words, 2, "inv NAME")[1]));
                case "close" -> online(need(words, 2, "close NAME")[1]).closeInventory();
                case "use" -> use(online(need(words, 2, "use NAME [HOTBAR]")[1]), words.length > 2 ? Integer.parseInt(words[2]) : -1);
                case "kill" -> kill(online(need(words, 2, "kill NAME")[1]));
                case "respawn" -> respawn(online(need(words, 2, "respawn NAME")[1]));
                case "tp" -> teleport(online(need(words, 3, "tp NAME WORLD")[1]), words[2]);
                case "gamemode" -> gameMode(online(need(words, 3, "gamemode MODE NAME")[2]),
                        GameMode.valueOf(words[1].toUpperCase(Locale.ROOT)));
                case "craft" -> craft(online(need(words, 2, "craft NAME")[1]));
                case "papi" -> {
                    StandInPlayer player = player(need(words, 3, "papi NAME TEXT")[1]);
                    if (player == null) {
                        throw new IllegalArgumentException("No player was found: " + words[1]);
                    }
                    print(PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(words, 2, words.length))));
                }
                // The line is taken as typed, so a trailing space asks for the next word.
                case "tab" -> tab(line.stripLeading().substring(3).stripLeading());
                case "stop" -> shutdown();
                default -> {
                    return false;
                }
            }
        } catch (IllegalArgumentException e) {
            print(e.getMessage());
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Error running '" + line.strip() + "'", e);
        }
        return true;
    }

    private static String[] need(String[] words, int count, String usage) {
        if (words.length < count) {
            throw new IllegalArgumentException("Usage: " + usage);
        }
        return words;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = player(name);
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException("No player was found: " + name);
        }
        return player;
    }

    private StandInPlayer known(String name) {
        synchronized (players) {
            return players.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                    key -> new StandInPlayer(this, name, ((StandInWorld) worlds.get(0)).spawnLocation()));
        }
    }

    private World world(String name) {
        return worlds.stream().filter(world -> world.getName().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No world named " + name));
    }

    private void join(String name) {
        StandInPlayer player = known(name);
        if (player.isOnline()) {
            throw new IllegalArgumentException(player.getName() + " is already online");
        }
        player.online = true;
        // Printed before the event and always the same; in Bukkit the join message a listener sets
        // on the event, or null to hide it, is what is shown.
        print(player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.online = false;
        // Always printed after the event; in Bukkit the quit message a listener sets on the event,
        // or null to hide it, is what is shown.
        print(player.getName() + " left the game");
    }

    /** As the vanilla /give: full stacks, the rest dropped when the inventory is full. */
    private void give(StandInPlayer player, String materialName, int amount) {
        Material material = Material.matchMaterial(materialName);
        if (material == null || !material.isItem() || amount < 1) {
            throw new IllegalArgumentException("Cannot give " + amount + " " + materialName);
        }
        for (int left = amount; left > 0; left -= material.getMaxStackSize()) {
            player.give(new ItemStack(material, Math.min(left, material.getMaxStackSize())));
        }
        print("Gave " + amount + " [" + material + "] to " + player.getName());
    }

    private void click(StandInPlayer player, int rawSlot, ClickType click) {
        if (player.view == null) {
            throw new IllegalArgumentException(player.getName() + " has no inventory open");
        }
        if (rawSlot < 0 || rawSlot >= player.view.size()) {
            throw new IllegalArgumentException("No raw slot " + rawSlot + " in the open view");
        }
        print(player.click(rawSlot, click));
    }

    private void drag(StandInPlayer player, String[] slots) {
        if (player.view == null || player.cursor == null) {
            throw new IllegalArgumentException(player.getName() + " has no inventory open or nothing on the cursor");
        }
        Set<Integer> rawSlots = new LinkedHashSet<>();
        for (String slot : slots) {
            int rawSlot = Integer.parseInt(slot);
            if (rawSlot < 0 || rawSlot >= player.view.size()) {
                throw new IllegalArgumentException("No raw slot " + rawSlot + " in the open view");
            }
            rawSlots.add(rawSlot);
        }
        if (player.cursor.getAmount() < rawSlots.size()) {
            throw new IllegalArgumentException("Too few items on the cursor for " + rawSlots.size() + " slots");
        }
        print(player.drag(rawSlots));
    }

    /** An empty station: a crafting table's result and grid, or the inputs with the result last. */
    private void open(StandInPlayer player, InventoryType type) {
        int size = switch (type) {
            case ANVIL, FURNACE, GRINDSTONE -> 3;
            case SMITHING -> 4;
            case WORKBENCH -> 10;
            default -> throw new IllegalArgumentException("Cannot open a " + type);
        };
        Inventory station = type == InventoryType.WORKBENCH ? new StandInCraftingInventory(type, 9, player)
                : new StandInInventory(type, size, player, type.name(), size - 1);
        print(player.openInventory(station) == null ? "Opening " + type + " was cancelled" : player.getName() + " opened " + type);
    }

    /** Prints the open view, the player's inventory (with the raw slots to click) and the cursor. */
    private void inventory(StandInPlayer player) {
        StandInView view = player.view;
        if (view == null) {
            print(player.getName() + " has no inventory open");
        } else {
            print("Open: \"" + view.getTitle() + "\" (" + view.getTopInventory().getSize() + " slots)");
            Inventory top = view.getTopInventory();
            for (int slot = 0; slot < top.getSize(); slot++) {
                if (top.getItem(slot) != null) {
                    print("  " + slot + ": " + describe(top.getItem(slot)));
                }
            }
        }
        print(player.getName() + "'s inventory:");
        Inventory own = player.getInventory();
        for (int slot = 0; slot < own.getSize(); slot++) {
            int raw = view == null ? -1 : view.rawSlotOf(slot);
            if (own.getItem(slot) != null) {
                print("  slot " + slot + (raw >= 0 ? " (raw " + raw + ")" : "")
                        + (slot == ((StandInPlayerInventory) own).heldSlot ? " (in hand)" : "") + ": " + describe(own.getItem(slot)));
            }
        }
        if (player.cursor != null) {
            print("  cursor: " + describe(player.cursor));
        }
    }

    /** Amount, material, and the name and lore when the item has them. */
    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getAmount() + "x " + item.getType());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(meta.getDisplayName()).append('"');
        }
        if (meta != null && meta.hasLore()) {
            text.append(" [").append(String.join(" / ", meta.getLore())).append(']');
        }
        return text.toString();
    }

    /** A right click in the air with the item in the main hand, after picking a hotbar slot (0-8) if given. */
    private void use(StandInPlayer player, int hotbarSlot) {
        StandInPlayerInventory inventory = (StandInPlayerInventory) player.getInventory();
        if (hotbarSlot >= 0) {
            if (hotbarSlot > 8) {
                throw new IllegalArgumentException("The hotbar has slots 0-8");
            }
            inventory.heldSlot = hotbarSlot;
        }
        ItemStack hand = inventory.getItem(inventory.heldSlot);
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, hand);
        pluginManager.callEvent(event);
        print(player.getName() + " uses " + (hand == null ? "an empty hand" : describe(hand))
                + (event.isCancelled() ? " (its normal use was cancelled)" : ""));
    }

    /** The death drops the whole inventory, as the listeners left the drops. */
    private void kill(StandInPlayer player) {
        if (player.dead) {
            throw new IllegalArgumentException(player.getName() + " is already dead");
        }
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                drops.add(item.clone());
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, false);
        pluginManager.callEvent(event);
        player.dead = true;
        // The inventory is emptied whatever listeners did to the event; in Bukkit, a listener that
        // sets keepInventory on PlayerDeathEvent keeps it.
        player.getInventory().clear();
        print(player.getName() + " died" + (drops.isEmpty() ? "" : ", dropping "
                + drops.stream().map(StandInServer::describe).collect(Collectors.joining(", "))));
    }

    private void respawn(StandInPlayer player) {
        if (!player.dead) {
            throw new IllegalArgumentException(player.getName() + " is not dead");
        }
        player.dead = false;
        player.location = ((StandInWorld) worlds.get(0)).spawnLocation();
        // The location is chosen before the event and not read back from it, so a respawn location
        // a listener sets, which Bukkit honours, changes nothing here.
        pluginManager.callEvent(new PlayerRespawnEvent(player));
        print(player.getName() + " respawned in " + player.getWorld().getName());
    }

    private void teleport(StandInPlayer player, String worldName) {
        Location to = ((StandInWorld) world(worldName)).spawnLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(player, player.getLocation(), to);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print("The teleport of " + player.getName() + " was cancelled");
            return;
        }
        // Moves to the target chosen before the event; Bukkit moves the player to the event's
        // getTo(), so a listener's setTo is ignored here.
        player.location = to;
        print("Teleported " + player.getName() + " to " + to.getWorld().getName());
    }

    private void gameMode(StandInPlayer player, GameMode mode) {
        if (player.gameMode == mode) {
            return;
        }
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(player, mode);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print("The game mode change of " + player.getName() + " was cancelled");
            return;
        }
        player.gameMode = mode;
        print("Set " + player.getName() + "'s game mode to " + mode);
    }

    /**
     * The item in hand goes into a crafting table's grid with the other ingredients of the first
     * recipe that takes it; the result the grid then shows is printed.
     */
    private void craft(StandInPlayer player) {
        StandInPlayerInventory inventory = (StandInPlayerInventory) player.getInventory();
        ItemStack hand = inventory.getItem(inventory.heldSlot);
        if (hand == null) {
            throw new IllegalArgumentException(player.getName() + " has nothing in hand");
        }
        StandInCraftingInventory grid = new StandInCraftingInventory(InventoryType.WORKBENCH, 9, player);
        Recipe recipe = fill(grid, hand);
        grid.setResult(recipe == null ? null : recipe.getResult());
        pluginManager.callEvent(new PrepareItemCraftEvent(new StandInView(grid, player)));
        ItemStack result = grid.getResult();
        print("A crafting grid with " + Arrays.stream(grid.getMatrix()).filter(item -> item != null)
                .map(StandInServer::describe).collect(Collectors.joining(", "))
                + " shows " + (result == null ? "no result" : describe(result)));
    }

    /** Lays out the first crafting recipe that takes the item, the item in its first cell; null when none does. */
    private Recipe fill(StandInCraftingInventory grid, ItemStack hand) {
        for (Recipe recipe : recipes) {
            List<RecipeChoice> cells = new ArrayList<>();
            if (recipe instanceof ShapelessRecipe shapeless) {
                cells.addAll(shapeless.getChoiceList());
            } else if (recipe instanceof ShapedRecipe shaped) {
                for (String row : shaped.getShape()) {
                    for (int column = 0; column < 3; column++) {
                        cells.add(column < row.length() ? shaped.getChoiceMap().get(row.charAt(column)) : null);
                    }
                }
            }
            grid.clear();
            boolean placed = false;
            for (int cell = 0; cell < cells.size(); cell++) {
                List<Material> choices = cells.get(cell) instanceof RecipeChoice.MaterialChoice choice ? choice.getChoices() : List.of();
                boolean takesHand = !placed && choices.contains(hand.getType());
                grid.setItem(cell + 1, takesHand ? hand : choices.isEmpty() ? null : new ItemStack(choices.get(0)));
                placed |= takesHand;
            }
            if (placed) {
                return recipe;
            }
        }
        grid.clear();
        grid.setItem(1, hand);
        return null;
    }

    /** Completions for a partial command line, from the console or "NAME COMMAND..." for a player. */
    private void tab(String line) {
        CommandSender sender = console;
        String[] words = line.split(" ", -1);
        StandInPlayer player = words.length > 1 ? player(words[0]) : null;
        if (player != null && player.isOnline()) {
            sender = player;
            words = Arrays.copyOfRange(words, 1, words.length);
        }
        List<String> completions;
        if (words.length == 1) {
            String prefix = words[0].toLowerCase(Locale.ROOT);
            completions = commands.keySet().stream().filter(label -> label.startsWith(prefix)).sorted().toList();
        } else {
            PluginCommand command = getPluginCommand(words[0]);
            completions = command == null ? List.of()
                    : command.tabComplete(sender, words[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(words, 1, words.length));
        }
        print(completions.isEmpty() ? "(no completions)" : String.join(", ", completions));
    }

    /** A firework explodes: players near it are hurt unless a listener cancels the damage. */
    void explode(StandInFirework firework) {
        firework.explode();
        Location at = firework.getLocation();
        print("A firework exploded in " + at.getWorld().getName());
        for (Player player : getOnlinePlayers()) {
            Location where = player.getLocation();
            if (player.isDead() || where.getWorld() != at.getWorld() || Math.pow(where.getX() - at.getX(), 2)
                    + Math.pow(where.getY() - at.getY(), 2) + Math.pow(where.getZ() - at.getZ(), 2) > 25) {
                continue;
            }
            EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(firework, player);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                print(player.getName() + " was hurt by a firework");
            }
        }
    }
}
