/*
 * Announces rare successful upgrades to a Discord webhook. reload turns the config into an
 * immutable Settings snapshot, or null when the URL is missing or is not a Discord webhook.
 * onResult filters each UpgradeResultEvent against that snapshot, then builds the localized
 * message and the JSON body on the calling thread. It hands only the HTTP POST to a single daemon
 * worker. shutdown belongs last so queued posts get a short chance to finish, while reload can run
 * at any time because the handler reads the volatile field once per event.
 */
package com.jaldevik.upgrader.integrations;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.api.JsonUtil;
import com.jaldevik.upgrader.data.ItemRegistry;
import com.jaldevik.upgrader.event.UpgradeResultEvent;
import com.jaldevik.upgrader.luck.LuckSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class DiscordWebhook implements Listener {

    /** Maximum length of the message content sent to Discord. */
    private static final int MAX_CONTENT = 1900;

    /**
     * maxProbability is an inclusive ceiling: a win is announced only when its probability is
     * above zero and at most this value.
     */
    private record Settings(String url, double maxProbability, String username, String avatarUrl) {}

    private final UpgraderPlugin plugin;
    /** One daemon thread and a tiny queue: announcements never block the main thread. */
    private final ThreadPoolExecutor executor;
    /**
     * Null means announcements are off; reload replaces it whole, so the handler never sees a
     * half-updated configuration.
     */
    private volatile Settings settings;

    DiscordWebhook(UpgraderPlugin plugin) {
        this.plugin = plugin;
        // One core and one max thread with a 16-slot queue: with one post running and 16 waiting,
        // DiscardPolicy silently drops further posts instead of blocking the event thread.
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(16), runnable -> {
                    Thread thread = new Thread(runnable, "Upgrader Discord");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.DiscardPolicy());
    }

    /** Re-reads the webhook settings from the config. */
    void reload() {
        String raw = plugin.getConfig().getString("discord.webhook-url", "");
        // A null or blank setting is treated as disabled.
        String url = raw == null ? "" : raw.strip();
        if (url.isEmpty()) {
            settings = null;
            return;
        }
        if (!isDiscordWebhook(url)) {
            settings = null;
            plugin.getLogger().warning(
                    "discord.webhook-url no parece un webhook de Discord (https://discord.com/api/webhooks/...). Aviso de Discord desactivado.");
            return;
        }
        // Example: min-rarity "medium" gives 0.5, and with max-probability 0.1 the limit becomes
        // min(0.5, 0.1) = 0.1; a max-probability of zero or below leaves the rarity limit
        // unchanged.
        double rarityLimit = rarityLimit(plugin.getConfig().getString("discord.min-rarity", "rare"));
        double configMax = plugin.getConfig().getDouble("discord.max-probability", 0.0D);
        if (configMax > 0.0D) {
            rarityLimit = Math.min(rarityLimit, configMax);
        }
        // The username and avatar are not checked here; payload drops a blank username and any
        // avatar that does not start with https.
        settings = new Settings(url, rarityLimit,
                plugin.getConfig().getString("discord.username", "Upgrader"),
                plugin.getConfig().getString("discord.avatar-url", ""));
    }

    /** Stops the sender thread, waiting up to three seconds for queued posts. */
    void shutdown() {
        // No new posts are accepted after this, and onResult also checks isShutdown before
        // queuing.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(3L, TimeUnit.SECONDS)) {
                // Posts still running after three seconds are interrupted.
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            executor.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onResult(UpgradeResultEvent event) {
        // Reading the volatile field once keeps every check below and the queued post on the same
        // settings, even if reload runs meanwhile.
        Settings current = settings;
        if (current == null || !event.isSuccess() || event.getProbability() <= 0.0D) {
            return; // disabled, failed attempt or no probability: never sends
        }
        // Example: with the default "rare" limit of 0.003, a win at 0.002 is announced and a win
        // at 0.004 is skipped.
        if (event.getProbability() > current.maxProbability()) {
            return;
        }
        // A negative input value skips the luck check entirely, so such wins pass on probability
        // alone.
        if (event.getInputValue() >= 0.0D && !LuckSettings.of(plugin).countsForRareWin(event.getInputValue())) {
            return; // the bet does not count as a rare win
        }
        // The probability is sent as a percentage with three decimals in US format, so 0.0025
        // becomes "0.250".
        String language = plugin.getConfig().getString("language", "es");
        // The final message in the chosen language, with color codes stripped; the
        // player-controlled pieces have their Discord markdown escaped.
        String content = ChatColor.stripColor(plugin.messages().text("discord-rare-win", Map.of(
                "player", escapeMarkdown(event.getPlayerName() == null ? "?" : event.getPlayerName()),
                "amount", Integer.toString(event.getAmount()),
                "item", escapeMarkdown(itemName(event.getTarget(), language)),
                "input", escapeMarkdown(event.getInputAmount() + "x "
                        + ItemRegistry.displayName(event.getInputMaterial(), language)),
                "probability", String.format(Locale.US, "%.3f", event.getProbability() * 100.0D))));
        // The JSON is built here on the event's thread, so the worker only performs network I/O.
        String body = payload(current, content);
        if (executor.isShutdown()) {
            return;
        }
        // The URL comes from the snapshot, not the field, so a later reload cannot redirect a post
        // that is already queued.
        executor.execute(() -> post(current.url(), body));
    }

    /** The JSON body Discord receives. */
    static String payload(Settings settings, String content) {
        return payload(settings.username(), settings.avatarUrl(), content);
    }

    static String payload(String username, String avatarUrl, String content) {
        Map<String, Object> body = new LinkedHashMap<>();
        // A blank username is omitted; a non-blank one is stripped and capped at 80 characters.
        if (username != null && !username.isBlank()) {
            body.put("username", truncate(username.strip(), 80));
        }
        if (avatarUrl != null && avatarUrl.startsWith("https://")) {
            body.put("avatar_url", avatarUrl);
        }
        // Example: 2000 characters of content become the first 1897 plus "...", which is exactly
        // MAX_CONTENT.
        body.put("content", truncate(content == null ? "" : content, MAX_CONTENT));
        // Mentions are dead by construction: nothing can ping @everyone/@here or users.
        body.put("allowed_mentions", Map.of("parse", List.of()));
        // LinkedHashMap keeps username, avatar_url, content and allowed_mentions in insertion
        // order.
        return JsonUtil.object(body);
    }

    private void post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            // Ten-second connect and read timeouts keep a stalled request from holding the single
            // worker indefinitely.
            connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "Upgrader-DiscordWebhook");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends the exact byte count of the UTF-8 body, which can
            // exceed the character count when names are not ASCII.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            // getResponseCode completes the request; 429 and other codes of 400 and up are logged,
            // never retried.
            int code = connection.getResponseCode();
            if (code == 429) {
                plugin.getLogger().warning("Discord limito el webhook (HTTP 429); se omitio un aviso de victoria rara.");
            } else if (code >= 400) {
                plugin.getLogger().warning("El webhook de Discord respondio HTTP " + code + ".");
            }
            // Read and discard the response body.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The error stream can be null, so it is checked first; at most 8192 bytes are read
            // before the stream closes.
            if (stream != null) {
                try (InputStream ignored = stream) {
                    stream.readNBytes(8192);
                }
            }
        } catch (IOException | RuntimeException exception) {
            // Only the exception's class name is logged, so the message never includes the webhook
            // URL.
            plugin.getLogger().warning("No se pudo enviar el aviso a Discord: "
                    + exception.getClass().getSimpleName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Friendly name -> maximum announceable probability. Each step up the ladder
     * shrinks what qualifies as rare; "any" announces every successful upgrade.
     */
    private double rarityLimit(String name) {
        // Null defaults to "rare", and names are trimmed and lowercased, so " High " matches
        // "high".
        return switch (name == null ? "rare" : name.strip().toLowerCase(Locale.ROOT)) {
            case "any", "all", "low" -> 1.0D;     // every successful upgrade
            case "medium" -> 0.5D;                // 50% or rarer
            case "high" -> 0.18D;                 // 18% or rarer
            case "extreme" -> 0.05D;              // 5% or rarer
            // Any unknown name also lands here. A negative threshold is clamped to zero, which
            // announces nothing because onResult needs a probability above zero.
            default -> Math.max(0.0D, plugin.getConfig().getDouble("rare-win.threshold", 0.003D)); // "rare"
        };
    }

    /** A webhook URL is accepted only on Discord's own API host and webhook path. */
    static boolean isDiscordWebhook(String raw) {
        try {
            URI uri = URI.create(raw);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // Subdomains pass through the suffix checks, and equals and endsWith anchor the match
            // to the end of the host, so discord.com appearing elsewhere in the host does not
            // count.
            boolean discordHost = host.equals("discord.com") || host.equals("discordapp.com")
                    || host.endsWith(".discord.com") || host.endsWith(".discordapp.com");
            // Scheme, host and path must all match; a URI without a host yields an empty host and
            // is rejected.
            return "https".equalsIgnoreCase(uri.getScheme()) && discordHost
                    && uri.getPath() != null && uri.getPath().startsWith("/api/webhooks/");
        } catch (IllegalArgumentException exception) {
            // URI.create throws IllegalArgumentException on malformed input, which counts as not a
            // webhook.
            return false;
        }
    }

    /** The target item's display name, falling back to its catalog name. */
    private static String itemName(ItemStack target, String language) {
        // A null target shows as "?", the same placeholder used for a null player name.
        if (target == null) {
            return "?";
        }
        ItemMeta meta = target.getItemMeta();
        // Color codes are stripped first, so a name made only of color codes is blank and falls
        // back to the catalog name.
        if (meta != null && meta.hasDisplayName()) {
            String name = ChatColor.stripColor(meta.getDisplayName());
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return ItemRegistry.displayName(target.getType(), language);
    }

    /**
     * Escapes Discord markdown so player-supplied text cannot break the
     * announcement's formatting.
     */
    static String escapeMarkdown(String text) {
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Each listed character gets one preceding backslash. Example: a_b*c becomes a\_b\*c,
            // and a backslash in the text is doubled.
            if ("\\*_~`|>#[]".indexOf(ch) >= 0) {
                out.append('\\');
            }
            // '@' needs no escaping: allowed_mentions already blocks every ping
            out.append(ch);
        }
        return out.toString();
    }

    private static String truncate(String text, int max) {
        // The kept prefix is max - 3 characters, so the result with "..." is exactly max long.
        return text.length() <= max ? text : text.substring(0, max - 3) + "...";
    }
}
