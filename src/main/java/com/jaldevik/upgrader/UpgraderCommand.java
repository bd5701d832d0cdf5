/*
 * Dispatches every /upgrader subcommand by matching the first argument case-insensitively against
 * English and Spanish keywords. Each branch checks its own permission, or requires a player, and
 * then hands off to the plugin's GUI, item delivery, stats store or messages, or to a helper
 * command class. Branches are tried in a fixed order and each one returns, so the first keyword
 * that matches wins. An unrecognised first argument gets a closest-match hint built from the same
 * permission-filtered list that tab completion offers, so a hint only ever names a subcommand the
 * sender could complete. With no arguments, a player holding upgrader.use gets the main GUI and
 * the console is told only players can use it.
 */
package com.jaldevik.upgrader;

import com.jaldevik.upgrader.audit.EconomyAudit;
import com.jaldevik.upgrader.data.DataHealthListener;
import com.jaldevik.upgrader.engine.ValueInspector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Subcommands: {@code /upgrader give [jugador] [cantidad]},
 * {@code /upgrader admin},
 * {@code /upgrader <buscar|search>} and {@code /upgrader reload}. Base
 * command with no
 * arguments opens the GUI.
 */
public final class UpgraderCommand implements CommandExecutor, TabCompleter {

    /** Maximum stack size the command will hand out. */
    private static final int MAX_GIVE_AMOUNT = 64;

    /**
     * Ordered {permission, message-key} pairs for the subcommand help. Permission
     * {@code null} means the entry is always shown; {@code "*admin"} marks entries
     * shown to anyone holding an admin permission.
     */
    private static final String[][] HELP = {
            { "upgrader.use", "help-open" },
            { "upgrader.use", "help-search" },
            { "upgrader.use", "help-claim" },
            { "upgrader.top", "help-top" },
            { "upgrader.stats", "help-stats" },
            { "upgrader.status", "help-status" },
            { "*admin", "help-admin" },
            { "upgrader.admin.give", "help-give" },
            { "upgrader.admin.reload", "help-reload" },
            { "upgrader.admin.items", "help-value" },
            { "upgrader.admin.items", "help-audit" },
            { "upgrader.admin.language", "help-lang" },
            { "upgrader.admin.pending", "help-pending" },
            { null, "help-help" },
    };

    /**
     * Every service is fetched through this reference at call time and never cached in a field of
     * this class.
     */
    private final UpgraderPlugin plugin;

    public UpgraderCommand(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Reload is the only admin branch checked before the others; it works from the console,
        // and the data-health report goes to whoever ran it.
        if (args.length > 0 && "reload".equalsIgnoreCase(args[0])) {
            if (!sender.hasPermission("upgrader.admin.reload")) {
                plugin.messages().send(sender, "no-permission");
                return true;
            }
            plugin.reloadUpgrader();
            plugin.messages().send(sender, "reloaded");
            // Re-check data health and report it to the sender after the reload.
            DataHealthListener.notify(plugin, sender);
            return true;
        }

        // No permission check happens in this branch; the whole args array, including the
        // subcommand word itself, is passed on unchanged.
        if (args.length > 0 && ("pending".equalsIgnoreCase(args[0]) || "pendientes".equalsIgnoreCase(args[0]))) {
            PendingAdminCommand.execute(plugin, sender, args);
            return true;
        }

        // Entering the admin GUI needs a player holding any admin permission; the nested search
        // branch additionally needs upgrader.admin.items.
        if (args.length > 0 && "admin".equalsIgnoreCase(args[0])) {
            if (!(sender instanceof Player player)) {
                plugin.messages().send(sender, "only-players");
                return true;
            }
            if (!Permissions.anyAdmin(player)) {
                plugin.messages().send(player, "no-permission");
                return true;
            }
            if (args.length > 1 && ("buscar".equalsIgnoreCase(args[1]) || "search".equalsIgnoreCase(args[1]))) {
                if (!player.hasPermission("upgrader.admin.items")) {
                    plugin.messages().send(player, "no-permission");
                    return true;
                }
                // Everything after the second word is rejoined with single spaces, so "/upgrader
                // admin buscar diamond sword" searches "diamond sword"; with no further words the
                // query is empty, and the browser opens at page 0.
                String query = args.length > 2
                        ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim()
                        : "";
                plugin.upgraderGui().openAdminItems(player, query, 0);
                return true;
            }
            plugin.upgraderGui().openAdmin(player);
            return true;
        }

        // The permission check for give lives inside give() itself, because that method also
        // validates the arguments.
        if (args.length > 0 && "give".equalsIgnoreCase(args[0])) {
            give(sender, args);
            return true;
        }

        if (args.length > 0 && "value".equalsIgnoreCase(args[0])) {
            if (!sender.hasPermission("upgrader.admin.items")) {
                plugin.messages().send(sender, "no-permission");
                return true;
            }
            // The inspector receives the full args array, so its own argument positions start at
            // index 1.
            ValueInspector.execute(plugin, sender, args);
            return true;
        }

        if (args.length > 0 && "audit".equalsIgnoreCase(args[0])) {
            if (!sender.hasPermission("upgrader.admin.items")) {
                plugin.messages().send(sender, "no-permission");
                return true;
            }
            EconomyAudit.execute(plugin, sender);
            return true;
        }

        if (args.length > 0 && ("lang".equalsIgnoreCase(args[0]) || "language".equalsIgnoreCase(args[0]))) {
            language(sender, args);
            return true;
        }

        // This is the player-facing search; the query is built from the second argument onward and
        // the selector opens at page 0.
        if (args.length > 0 && ("buscar".equalsIgnoreCase(args[0]) || "search".equalsIgnoreCase(args[0]))) {
            if (!(sender instanceof Player player)) {
                plugin.messages().send(sender, "only-players");
                return true;
            }
            if (!player.hasPermission("upgrader.use")) {
                plugin.messages().send(player, "no-permission");
                return true;
            }
            String query = args.length > 1
                    ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim()
                    : "";
            plugin.upgraderGui().openSelector(player, query, 0);
            return true;
        }

        if (args.length > 0 && "stats".equalsIgnoreCase(args[0])) {
            if (!sender.hasPermission("upgrader.stats")) {
                plugin.messages().send(sender, "no-permission");
                return true;
            }
            // The summary is sent as raw text, not through a message key.
            sender.sendMessage(plugin.statsStore().summary());
            return true;
        }

        if (args.length > 0 && "status".equalsIgnoreCase(args[0])) {
            if (!sender.hasPermission("upgrader.status")) {
                plugin.messages().send(sender, "no-permission");
                return true;
            }
            status(sender);
            return true;
        }

        if (args.length > 0 && ("top".equalsIgnoreCase(args[0]) || "ranking".equalsIgnoreCase(args[0]))) {
            if (!sender.hasPermission("upgrader.top")) {
                plugin.messages().send(sender, "no-permission");
                return true;
            }
            // Only the second argument is inspected; a missing or unrecognised word shows the
            // current season.
            boolean lastWeek = args.length > 1 && isLastWeek(args[1]);
            ranking(sender, lastWeek);
            return true;
        }

        if (args.length > 0 && ("claim".equalsIgnoreCase(args[0]) || "reclamar".equalsIgnoreCase(args[0]))) {
            if (!(sender instanceof Player player)) {
                plugin.messages().send(sender, "only-players");
                return true;
            }
            if (!player.hasPermission("upgrader.use")) {
                plugin.messages().send(player, "no-permission");
                return true;
            }
            // The claim flag is true here, while the respawn auto-claim in the listener passes
            // false.
            plugin.itemDelivery().claim(player, true);
            return true;
        }

        if (args.length > 0 && ("help".equalsIgnoreCase(args[0]) || "ayuda".equalsIgnoreCase(args[0])
                || "?".equals(args[0]))) {
            help(sender);
            return true;
        }

        // Any non-empty first argument that matched none of the branches above ends up here.
        if (args.length > 0) {
            // Unknown subcommand: give a hint (closest match) plus the full help.
            unknown(sender, command, label, args[0]);
            return true;
        }

        // Only the no-argument case reaches this point.
        if (sender instanceof Player player) {
            if (!player.hasPermission("upgrader.use")) {
                plugin.messages().send(player, "no-permission");
                return true;
            }
            plugin.upgraderGui().openMain(player);
            return true;
        }

        plugin.messages().send(sender, "only-players");
        return true;
    }

    /**
     * Accepted forms are give (one item to the sending player), give <player>, give <player>
     * <amount> and give <amount>. An online player name is tried before a number, so an online
     * player whose name is all digits becomes the target, not an amount.
     */
    private void give(CommandSender sender, String[] args) {
        if (!sender.hasPermission("upgrader.admin.give")) {
            plugin.messages().send(sender, "no-permission");
            return;
        }

        // /upgrader give <player> <amount> is the longest form.
        var maxPlaceholder = Map.of("max", Integer.toString(MAX_GIVE_AMOUNT));
        // Four or more arguments can never be valid.
        if (args.length > 3) {
            plugin.messages().send(sender, "give-usage", maxPlaceholder);
            return;
        }

        // The target defaults to the sender when the sender is a player; a console sender starts
        // with no target.
        Player target = sender instanceof Player player ? player : null;
        String amountArg = null;

        if (args.length >= 2) {
            // The lookup needs an exact name, so a partial name falls through to the number test
            // or to player-not-found.
            Player named = Bukkit.getPlayerExact(args[1]);
            if (named != null) {
                target = named;
                amountArg = args.length >= 3 ? args[2] : null;
            } else if (looksLikeNumber(args[1])) {
                // /upgrader give <cantidad>: amount aimed at the sender.
                if (args.length >= 3) {
                    // A number followed by another word, such as "give 5 extra", is rejected
                    // rather than ignoring the extra word.
                    plugin.messages().send(sender, "give-usage", maxPlaceholder);
                    return;
                }
                // This number path has no named player, so the target stays the sender.
                amountArg = args[1];
            } else {
                // Not an online player: report who we tried to find.
                plugin.messages().send(sender, "player-not-found", Map.of("player", args[1]));
                return;
            }
        }

        // A console that gave no arguments, or gave only a number, reaches this point.
        if (target == null) {
            // Non-player sender gave no target.
            plugin.messages().send(sender, "give-usage", maxPlaceholder);
            return;
        }

        // Amount 1 applies whenever no amount word was given. The amount word after a player name
        // is not pre-checked, so "abc" also arrives at parseAmount and is rejected as -1.
        int amount = 1;
        if (amountArg != null) {
            amount = parseAmount(amountArg);
            if (amount < 1) {
                plugin.messages().send(sender, "invalid-amount",
                        Map.of("amount", amountArg, "max", Integer.toString(MAX_GIVE_AMOUNT)));
                return;
            }
        }

        // By this point the amount is always within 1 to MAX_GIVE_AMOUNT, so create never needs to
        // adjust it.
        ItemStack upgrader = plugin.upgraderItem().create(amount);
        plugin.itemDelivery().give(target, List.of(upgrader));

        String amountText = Integer.toString(amount);
        plugin.messages().send(sender, "item-given", Map.of(
                "amount", amountText,
                "player", target.getName()));
        // This is a reference comparison, so a player who gives items to themselves gets only the
        // item-given message.
        if (target != sender) {
            plugin.messages().send(target, "item-received", Map.of("amount", amountText));
        }
    }

    /** Integer token, optional sign, all digits ("+64", "-1", "200"). */
    private static boolean looksLikeNumber(String token) {
        // The pattern checks form only, not range; "99999999999" matches here and is rejected
        // later by parseAmount.
        return token.matches("[+-]?\\d+");
    }

    /**
     * Parses {@code token} into an amount in 1-64, or -1 when it is not a usable
     * number. Never clamps: an out-of-range value is rejected.
     */
    private static int parseAmount(String token) {
        try {
            // Integer.parseInt accepts a leading '+', so "+64" gives 64. A value too large for an
            // int, such as "99999999999", throws and returns -1, as do "0" and "65".
            int value = Integer.parseInt(token);
            return value >= 1 && value <= MAX_GIVE_AMOUNT ? value : -1;
        } catch (NumberFormatException broken) {
            return -1;
        }
    }

    /**
     * Entries are sent in HELP array order, after the header, skipping any the sender may not use.
     */
    private void help(CommandSender sender) {
        plugin.messages().send(sender, "help-header");
        for (String[] entry : HELP) {
            String permission = entry[0];
            // A null permission always passes; "*admin" defers to Permissions.anyAdmin; any other
            // value must be held exactly.
            boolean allowed = permission == null
                    || ("*admin".equals(permission) ? Permissions.anyAdmin(sender) : sender.hasPermission(permission));
            if (allowed) {
                plugin.messages().send(sender, entry[1]);
            }
        }
    }

    /** Unknown subcommand: best-effort hint, then the full (permission-aware) help. */
    private void unknown(CommandSender sender, Command command, String label, String typed) {
        // Calling tab completion with a single empty argument returns every first-level option the
        // sender may see, because every option starts with "". The typed word is lowercased to
        // match those all-lowercase candidates.
        String guess = closest(typed.toLowerCase(Locale.ROOT),
                onTabComplete(sender, command, label, new String[] { "" }));
        if (guess == null) {
            plugin.messages().send(sender, "unknown-subcommand-plain", Map.of("input", typed));
        } else {
            plugin.messages().send(sender, "unknown-subcommand",
                    Map.of("input", typed, "suggestion", guess));
        }
        help(sender);
    }

    /** The candidate closest to {@code typed}, or null when nothing is close enough. */
    private static String closest(String typed, List<String> candidates) {
        String best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (String candidate : candidates) {
            // Any prefix relation in either direction counts as distance 1, so "sta" scores 1
            // against both "stats" and "status". The strict less-than below keeps the candidate
            // that comes first in the list, so list order breaks ties.
            int distance = (candidate.startsWith(typed) || typed.startsWith(candidate))
                    ? 1 : distance(typed, candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        // Short inputs need a near-exact match. "serch" (5 characters) is 1 edit from "search",
        // within the limit of 2, so it is suggested. "tpo" (3 characters) is 2 edits from "top",
        // over the limit of 1, so it gets no hint. An empty candidate list leaves bestDistance at
        // MAX_VALUE, which gives null.
        int threshold = typed.length() >= 5 ? 2 : 1;
        return bestDistance <= threshold ? best : null;
    }

    /** Classic Levenshtein edit distance (single-row dynamic programming). */
    private static int distance(String a, String b) {
        // Only two rows of the DP table are kept, each |b|+1 long. Row 0 holds 0..|b|, the cost of
        // building each prefix of b from nothing.
        int[] prev = new int[b.length() + 1];
        int[] curr = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            // Column 0 of row i is i deletions, the cost of turning a's first i characters into an
            // empty string.
            curr[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                // This takes the cheapest of an insertion, a deletion, or a substitution (free
                // when the characters match). For "serch" against "search", the only paid step is
                // inserting the 'a', for a total of 1.
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            // Swapping the rows lets the arrays be reused; after the last row the finished values
            // are in prev. When a is empty the loop never runs and the result is |b|.
            int[] spare = prev;
            prev = curr;
            curr = spare;
        }
        return prev[b.length()];
    }

    /**
     * The export form needs at least three arguments; anything shorter, including a bare "lang
     * export", falls through to the current-language report.
     */
    private void language(CommandSender sender, String[] args) {
        if (!sender.hasPermission("upgrader.admin.language")) {
            plugin.messages().send(sender, "no-permission");
            return;
        }
        // Export: /upgrader lang export <bundled es|en> [target code].
        if (args.length >= 3 && "export".equalsIgnoreCase(args[1])) {
            // Only the two bundled languages can be used as the export source.
            String bundled = args[2].toLowerCase(Locale.ROOT);
            if (!bundled.equals("es") && !bundled.equals("en")) {
                plugin.messages().send(sender, "lang-usage");
                return;
            }
            // Reject target codes that are not valid before they are used in a file name.
            String target = args.length >= 4 ? args[3].toLowerCase(Locale.ROOT) : bundled;
            if (!Messages.isValidLanguageCode(target)) {
                plugin.messages().send(sender, "lang-invalid-code",
                        Map.of("code", args.length >= 4 ? args[3] : bundled));
                return;
            }
            String name = "lang/" + target + ".yml";
            try {
                // created means a new file was written. Otherwise the count is the number of keys
                // merged into an existing file, and zero means nothing was missing.
                Messages.ExportResult result = plugin.messages().exportLanguage(bundled, target);
                var placeholders = Map.of("source", bundled, "file", name,
                        "count", Integer.toString(result.count()));
                if (result.created()) {
                    plugin.messages().send(sender, "lang-exported", placeholders);
                } else if (result.count() > 0) {
                    plugin.messages().send(sender, "lang-merged", placeholders);
                } else {
                    plugin.messages().send(sender, "lang-up-to-date", placeholders);
                }
            } catch (IOException broken) {
                plugin.messages().send(sender, "lang-export-failed",
                        Map.of("file", name, "error", String.valueOf(broken.getMessage())));
            }
            return;
        }
        // An empty file list is shown as the lang-none text rather than as an empty string.
        List<String> files = plugin.messages().languageFiles();
        plugin.messages().send(sender, "lang-current", Map.of("language", plugin.messages().language(),
                "files", files.isEmpty() ? plugin.messages().text("lang-none") : String.join(", ", files)));
        plugin.messages().send(sender, "lang-usage");
    }

    private void status(CommandSender sender) {
        // The language shown is read from config, with "es" as the default, rather than from the
        // messages service.
        String language = plugin.getConfig().getString("language", "es");
        // Either service may be absent, so each is null-checked before it is queried.
        boolean apiRunning = plugin.apiServer() != null && plugin.apiServer().isRunning();
        boolean telemetryOn = plugin.telemetryService() != null && plugin.telemetryService().isActive();
        boolean lossProtection = plugin.getConfig().getBoolean("loss-protection.enabled", false);
        String apiState = apiRunning ? "ON" : "OFF";
        // Telemetry reads ON when active, READY when configured but not active, and OFF when it is
        // missing or not configured.
        String telemetryState = telemetryOn ? "ON"
                : (plugin.telemetryService() != null && plugin.telemetryService().isConfigured()) ? "READY" : "OFF";
        plugin.messages().send(sender, "status-header");
        plugin.messages().send(sender, "status-version",
                Map.of("version", plugin.getDescription().getVersion(), "language", language));
        plugin.messages().send(sender, "status-services",
                Map.of("api", apiState, "telemetry", telemetryState, "protection", lossProtection ? "ON" : "OFF"));
        plugin.messages().send(sender, "status-items", Map.of("items", Integer.toString(plugin.itemRegistry().items().size())));
    }

    /**
     * Three keywords are accepted here, although tab completion only offers "last".
     */
    private static boolean isLastWeek(String keyword) {
        return "last".equalsIgnoreCase(keyword) || "anterior".equalsIgnoreCase(keyword)
                || "pasada".equalsIgnoreCase(keyword);
    }

    private void ranking(CommandSender sender, boolean lastWeek) {
        // The season key both labels the header and selects which season's ranking is read.
        String season = lastWeek ? plugin.statsStore().previousSeasonKey() : plugin.statsStore().currentSeasonKey();
        plugin.messages().send(sender, lastWeek ? "ranking-header-last" : "ranking-header", Map.of("season", season));
        // At most the top 10 rows are requested.
        List<Map<String, String>> top = plugin.statsStore().seasonRanking(season, 10);
        if (top.isEmpty()) {
            plugin.messages().send(sender, lastWeek ? "ranking-empty-last" : "ranking-empty");
            return;
        }
        // A ranking mode of exactly "score" switches to a row message that includes the score; any
        // other mode uses the plain row.
        String rowKey = "score".equals(plugin.statsStore().rankingMode()) ? "ranking-row-score" : "ranking-row";
        for (int i = 0; i < top.size(); i++) {
            Map<String, String> row = top.get(i);
            // Ranks are 1-based, and fields absent from a row are shown as "-", "0" or "0.00".
            plugin.messages().send(sender, rowKey, Map.of(
                    "rank", Integer.toString(i + 1),
                    "player", row.getOrDefault("name", "-"),
                    "wins", row.getOrDefault("wins", "0"),
                    "attempts", row.getOrDefault("attempts", "0"),
                    "best", row.getOrDefault("best", "-"),
                    "score", row.getOrDefault("score", "0.00")));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Options are added in a fixed order, and that order also decides ties in closest(). Each
        // option depends on the same permission the matching onCommand branch checks.
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("help"));
            if (sender.hasPermission("upgrader.use")) {
                options.addAll(List.of("buscar", "search", "claim"));
            }
            if (sender.hasPermission("upgrader.top")) {
                options.add("top");
            }
            if (sender.hasPermission("upgrader.stats")) {
                options.add("stats");
            }
            if (sender.hasPermission("upgrader.status")) {
                options.add("status");
            }
            if (Permissions.anyAdmin(sender)) {
                options.add("admin");
            }
            if (sender.hasPermission("upgrader.admin.give")) {
                options.add("give");
            }
            if (sender.hasPermission("upgrader.admin.reload")) {
                options.add("reload");
            }
            if (sender.hasPermission("upgrader.admin.items")) {
                options.add("value");
                options.add("audit");
            }
            if (sender.hasPermission("upgrader.admin.language")) {
                options.add("lang");
            }
            if (sender.hasPermission("upgrader.admin.pending")) {
                options.add("pending");
            }
            // The prefix is lowercased, and all options are lowercase, so matching ignores case.
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> matches = new ArrayList<>();
            for (String option : options) {
                if (option.startsWith(prefix)) {
                    matches.add(option);
                }
            }
            return matches;
        }

        // Names are matched case-insensitively but returned with their real casing. Only the
        // second argument is completed, not the amount.
        if (args.length == 2 && "give".equalsIgnoreCase(args[0]) && sender.hasPermission("upgrader.admin.give")) {
            // Online player names matching the typed prefix.
            String prefix = args[1].toLowerCase(Locale.ROOT);
            List<String> matches = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    matches.add(player.getName());
                }
            }
            return matches;
        }

        // Completion applies only to the literal "pending"; the "pendientes" alias gets no
        // completion.
        if (args.length >= 2 && args.length <= 4 && "pending".equalsIgnoreCase(args[0])
                && sender.hasPermission("upgrader.admin.pending")) {
            return PendingAdminCommand.complete(plugin, args);
        }

        if (args.length == 2 && ("top".equalsIgnoreCase(args[0]) || "ranking".equalsIgnoreCase(args[0]))
                && sender.hasPermission("upgrader.top")) {
            // Only "last" is offered, and only while the typed text is a prefix of it; an empty
            // second argument matches.
            return "last".startsWith(args[1].toLowerCase(Locale.ROOT)) ? List.of("last") : Collections.emptyList();
        }

        if (args.length == 2 && "value".equalsIgnoreCase(args[0]) && sender.hasPermission("upgrader.admin.items")) {
            return ValueInspector.complete(args[1]);
        }

        // This requires the same upgrader.admin.items permission that the admin search branch
        // checks.
        if (args.length == 2 && "admin".equalsIgnoreCase(args[0]) && sender.hasPermission("upgrader.admin.items")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            List<String> matches = new ArrayList<>();
            for (String option : List.of("buscar", "search")) {
                if (option.startsWith(prefix)) {
                    matches.add(option);
                }
            }
            return matches;
        }

        if (args.length >= 2 && args.length <= 4 && "lang".equalsIgnoreCase(args[0])
                && sender.hasPermission("upgrader.admin.language")) {
            // Position 2 offers "export", position 3 the bundled sources, and position 4 the
            // existing language files as target codes. Positions 3 and 4 do not check that the
            // second word was "export".
            List<String> options = args.length == 2 ? List.of("export")
                    : args.length == 3 ? List.of("es", "en") : plugin.messages().languageFiles();
            String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
            List<String> matches = new ArrayList<>();
            for (String option : options) {
                if (option.startsWith(prefix)) {
                    matches.add(option);
                }
            }
            return matches;
        }

        // Unmatched positions or subcommands get an empty list rather than null.
        return Collections.emptyList();
    }
}
