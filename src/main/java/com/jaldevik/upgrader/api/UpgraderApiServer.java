/*
 * Exposes the Upgrader plugin over a small HTTP JSON API: item listings, probability calculations,
 * simulated upgrade rolls and a stats snapshot. start() reads settings from the plugin config,
 * makes sure an API key exists and starts a BoundedHttpServer that sends every request under
 * /api/v1 to handle(). handle() applies the unauthenticated health route, then auth-failure
 * throttling, key checking and a shared token rate limit before routing. Item, calculate and
 * upgrade work runs through sync(), which moves it onto the Bukkit main thread with a deadline.
 * The volatile fields are written under the instance lock but read by request threads without it.
 */
package com.jaldevik.upgrader.api;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.data.ItemData;
import com.jaldevik.upgrader.data.ItemRegistry;
import com.jaldevik.upgrader.engine.DifficultyResult;
import com.jaldevik.upgrader.engine.ProbabilityResult;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

public final class UpgraderApiServer {
    /**
     * Longest client-supplied source label kept for stats; longer values are cut to this many
     * characters, not rejected.
     */
    private static final int MAX_SOURCE_LENGTH = 64;
    /**
     * Constant limiter key, so every authorized caller draws from one shared per-token bucket.
     */
    private static final String TOKEN_BUCKET = "api-key";

    private final UpgraderPlugin plugin;
    /**
     * Null whenever the API is stopped or failed to start; handle() reads it once into a local so
     * a concurrent stop() cannot swap it mid-request.
     */
    private volatile BoundedHttpServer server;
    /**
     * Starts blank, and authorized() rejects every request while it stays blank.
     */
    private volatile String apiKey = "";
    private volatile boolean upgradeRecordsStats;

    public UpgraderApiServer(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Does nothing when api.enabled is false or a server is already held, so repeated calls are
     * harmless.
     */
    public synchronized void start() {
        FileConfiguration config = plugin.getConfig();
        if (!config.getBoolean("api.enabled", false)) {
            return;
        }
        if (this.server != null) {
            return;
        }

        // Runs before the key is read so that a missing or blank key is first filled with a
        // generated one.
        ensureApiKey();
        this.apiKey = config.getString("api.api-key", "");
        this.upgradeRecordsStats = config.getBoolean("api.upgrade-records-stats", false);
        String host = config.getString("api.host", "127.0.0.1");
        // The request timeout is configured in seconds and turned into milliseconds here, so 10
        // becomes 10000.
        int port = config.getInt("api.port", 8787);
        BoundedHttpServer.Limits limits = new BoundedHttpServer.Limits(
                config.getInt("api.limits.threads", 2),
                config.getInt("api.limits.queue-size", 16),
                config.getInt("api.limits.max-body-bytes", 16_384),
                config.getLong("api.limits.request-timeout-seconds", 10L) * 1000L,
                config.getInt("api.limits.requests-per-minute-per-ip", 120),
                config.getInt("api.limits.burst", 20),
                config.getInt("api.limits.requests-per-minute-per-token", 600),
                config.getInt("api.limits.auth-failures-per-minute", 10)
        );
        // Only logs a warning; a non-loopback host is still used for binding.
        warnIfNotLoopback(host);
        BoundedHttpServer next = new BoundedHttpServer(limits);
        try {
            next.start(host, port, "/api/v1", this::handle, message -> plugin.getLogger().warning(message));
            // The field is assigned only after start succeeds, so isRunning() never reports a
            // server that failed to bind.
            this.server = next;
            plugin.getLogger().info("Upgrader API escuchando en http://" + host + ":" + port + "/api/v1");
        } catch (IOException | IllegalArgumentException exception) {
            // A port out of range fails like a busy one. Stops the half-built server so that
            // whatever it opened before the failure is released; this.server stays null.
            next.stop();
            plugin.getLogger().warning("No se pudo iniciar Upgrader API: " + exception.getMessage());
        }
    }

    /**
     * Both calls take the same lock, so no request-side start can slip in between the stop and the
     * new start.
     */
    public synchronized void restart() {
        stop();
        start();
    }

    public synchronized void stop() {
        if (this.server != null) {
            this.server.stop();
            this.server = null;
        }
    }

    /**
     * Needs both a held server and that server reporting itself as running.
     */
    public synchronized boolean isRunning() {
        return this.server != null && this.server.isRunning();
    }

    /**
     * Order matters: health needs no key, the auth-failure limiter is checked before the key, and
     * the token limiter is charged only after a successful check. Failed attempts therefore never
     * use up the shared token bucket.
     */
    private void handle(HttpExchange exchange) throws IOException {
        BoundedHttpServer local = this.server;
        // A request that arrives after stop() has cleared the field gets no response from this
        // method.
        if (local == null) {
            return;
        }

        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String ip = BoundedHttpServer.remoteIp(exchange);
        try {
            if (path.equals("/api/v1/health")) {
                send(exchange, 200, JsonUtil.object(Map.of("ok", true, "plugin", "Upgrader")));
                return;
            }

            // check() only reads the per-IP failure budget; a positive result is the back-off
            // passed to the 429 response.
            long blocked = local.authFailureLimiter().check(ip);
            if (blocked > 0) {
                BoundedHttpServer.tooManyRequests(exchange, blocked);
                return;
            }

            if (!authorized(exchange)) {
                // Only failed authentications spend from the per-IP failure budget, so valid
                // callers are never throttled by it.
                local.authFailureLimiter().tryAcquire(ip);
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                send(exchange, 401, JsonUtil.object(Map.of("ok", false, "error", "unauthorized")));
                return;
            }

            blocked = local.tokenLimiter().tryAcquire(TOKEN_BUCKET);
            if (blocked > 0) {
                BoundedHttpServer.tooManyRequests(exchange, blocked);
                return;
            }

            if (method.equals("GET") && path.equals("/api/v1/items")) {
                send(exchange, 200, sync(local, this::itemsJson));
                return;
            }

            if (method.equals("GET") && path.startsWith("/api/v1/items/")) {
                // The rest of the path after the prefix becomes the id, so /api/v1/items/ with
                // nothing after it looks up an empty id.
                String id = path.substring("/api/v1/items/".length());
                send(exchange, 200, sync(local, () -> itemJson(id)));
                return;
            }

            if (method.equals("POST") && path.equals("/api/v1/calculate")) {
                // The body is read and parsed on the HTTP thread, and only the game-state work is
                // handed to the main thread.
                UpgradeRequest request = UpgradeRequest.from(JsonUtil.parseObject(local.readBody(exchange)));
                send(exchange, 200, sync(local, () -> calculateJson(request)));
                return;
            }

            if (method.equals("POST") && path.equals("/api/v1/upgrade")) {
                UpgradeRequest request = UpgradeRequest.from(JsonUtil.parseObject(local.readBody(exchange)));
                send(exchange, 200, sync(local, () -> upgradeJson(request)));
                return;
            }

            if (method.equals("GET") && path.equals("/api/v1/stats")) {
                // Unlike the item and upgrade routes, the snapshot is built directly on the HTTP
                // worker thread.
                send(exchange, 200, JsonUtil.object(this.plugin.statsStore().snapshot()));
                return;
            }

            send(exchange, 404, JsonUtil.object(Map.of("ok", false, "error", "not_found")));
        } catch (JsonUtil.JsonException jsonException) {
            send(exchange, 400, JsonUtil.object(Map.of("ok", false, "error", "invalid_json", "detail", jsonException.getMessage())));
        } catch (TimeoutException timeoutException) {
            send(exchange, 503, JsonUtil.object(Map.of("ok", false, "error", "server_busy")));
        } catch (BoundedHttpServer.BodyTooLargeException tooLargeException) {
            throw tooLargeException;
        } catch (Exception exception) {
            // When the exchange has already timed out or the thread was interrupted, the method
            // returns without writing a body.
            if (local.timedOut(exchange) || exception instanceof InterruptedException) {
                return;
            }
            this.plugin.getLogger().warning("Error en Upgrader API: " + exception.getMessage());
            send(exchange, 500, JsonUtil.object(Map.of("ok", false, "error", "internal_error")));
        }
    }

    private String itemsJson() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (ItemData itemData : this.plugin.itemRegistry().items()) {
            // Each item is analyzed again on every call; nothing is cached here.
            items.add(itemMap(itemData, this.plugin.difficultyEngine().analyze(itemData.material())));
        }
        return JsonUtil.object(Map.of("ok", true, "items", items));
    }

    private String itemJson(String id) {
        ItemData itemData = this.plugin.itemRegistry().find(id);
        if (itemData == null) {
            return JsonUtil.object(Map.of("ok", false, "error", "unknown_item"));
        }
        return JsonUtil.object(Map.of("ok", true, "item", itemMap(itemData, this.plugin.difficultyEngine().analyze(itemData.material()))));
    }

    /**
     * Holds a parsed calculate or upgrade body; amounts are stored exactly as sent, and clamping
     * happens later in calculateJson and upgradeJson.
     */
    private record UpgradeRequest(
            String input,
            String output,
            int inputAmount,
            int amount,
            Map<String, Integer> inputEnchantments,
            Map<String, Integer> outputEnchantments,
            String source
    ) {
        /**
         * Both snake_case and camelCase spellings are accepted for input_amount and the
         * enchantment maps.
         */
        static UpgradeRequest from(Map<String, Object> json) {
            String source = JsonUtil.stringField(json, "source").strip();
            if (source.length() > MAX_SOURCE_LENGTH) {
                source = source.substring(0, MAX_SOURCE_LENGTH);
            }
            return new UpgradeRequest(
                    JsonUtil.stringField(json, "input"),
                    JsonUtil.stringField(json, "output"),
                    JsonUtil.intField(json, 1, "input_amount", "inputAmount"),
                    JsonUtil.intField(json, "amount", 1),
                    enchantments(json, "input_enchantments", "inputEnchantments"),
                    enchantments(json, "output_enchantments", "outputEnchantments"),
                    source
            );
        }

        /**
         * Entries under the snake_case key go in first, and camelCase entries overwrite matching
         * names, so a name sent as 2 in input_enchantments and 3 in inputEnchantments ends up as
         * 3.
         */
        private static Map<String, Integer> enchantments(Map<String, Object> json, String first, String second) {
            Map<String, Integer> result = new LinkedHashMap<>(JsonUtil.intMapField(json, first));
            result.putAll(JsonUtil.intMapField(json, second));
            return result;
        }
    }

    private String calculateJson(UpgradeRequest request) {
        Material input = this.plugin.itemRegistry().materialFromId(request.input());
        Material output = this.plugin.itemRegistry().materialFromId(request.output());
        // Zero or negative input amounts are raised to 1 before any check.
        int inputAmount = Math.max(1, request.inputAmount());
        if (input == null || output == null) {
            return JsonUtil.object(Map.of("ok", false, "error", "invalid_input_or_output"));
        }
        int outputAmount = normalizeOutputAmount(input, inputAmount, output, request.amount());
        // With the same item on both sides and a cap of 64, an input of 64 or more cannot grow and
        // is refused.
        if (input == output && inputAmount >= maxOutputAmount(output)) {
            return JsonUtil.object(Map.of("ok", false, "error", "same_item_full_stack"));
        }
        ProbabilityResult result = this.plugin.probabilityEngine().calculate(
                input,
                inputAmount,
                request.inputEnchantments(),
                output,
                outputAmount,
                request.outputEnchantments()
        );
        return JsonUtil.object(Map.of("ok", true, "calculation", calculationMap(result)));
    }

    /**
     * Follows the same steps as calculateJson, then refuses results under the engine minimum,
     * rolls once and records stats only when api.upgrade-records-stats was on at start. The
     * response never touches any inventory.
     */
    private String upgradeJson(UpgradeRequest request) {
        Material input = this.plugin.itemRegistry().materialFromId(request.input());
        Material output = this.plugin.itemRegistry().materialFromId(request.output());
        int inputAmount = Math.max(1, request.inputAmount());
        String source = request.source();
        if (input == null || output == null) {
            return JsonUtil.object(Map.of("ok", false, "error", "invalid_input_or_output"));
        }
        int outputAmount = normalizeOutputAmount(input, inputAmount, output, request.amount());
        if (input == output && inputAmount >= maxOutputAmount(output)) {
            return JsonUtil.object(Map.of("ok", false, "error", "same_item_full_stack"));
        }
        ProbabilityResult result = this.plugin.probabilityEngine().calculate(
                input,
                inputAmount,
                request.inputEnchantments(),
                output,
                outputAmount,
                request.outputEnchantments()
        );
        if (this.plugin.probabilityEngine().belowMinimum(result)) {
            return JsonUtil.object(Map.of("ok", false, "error", "chance_below_minimum", "calculation", calculationMap(result)));
        }
        boolean success = this.plugin.probabilityEngine().roll(result);
        // Reads the flag once so that the recording step and the reported "recorded" value always
        // match.
        boolean recorded = this.upgradeRecordsStats;
        if (recorded) {
            // A blank source is recorded under the label "api".
            this.plugin.statsStore().record("api", result, success, source.isBlank() ? "api" : source);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("ok", true);
        response.put("success", success);
        response.put("recorded", recorded);
        response.put("calculation", calculationMap(result));
        response.put("note", recorded
                ? "Simulacion registrada en las estadisticas globales; no toca inventarios de jugadores."
                : "Simulacion: no toca inventarios ni cuenta en estadisticas o rankings.");
        return JsonUtil.object(response);
    }

    /**
     * A LinkedHashMap keeps the JSON keys in insertion order.
     */
    private Map<String, Object> itemMap(ItemData data, DifficultyResult difficulty) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", data.id());
        json.put("name", data.displayName());
        json.put("max_stack_size", data.maxStackSize());
        json.put("block", data.block());
        json.put("edible", data.edible());
        json.put("difficulty_score", difficulty.difficultyScore());
        json.put("value", difficulty.value());
        json.put("reasons", difficulty.reasons());
        return json;
    }

    private Map<String, Object> calculationMap(ProbabilityResult result) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("input", ItemRegistry.id(result.input()));
        json.put("input_amount", result.inputAmount());
        json.put("effective_input_amount", result.effectiveInputAmount());
        json.put("input_enchantments", result.inputEnchantments());
        json.put("input_enchantment_value", result.inputEnchantmentValue());
        json.put("output", ItemRegistry.id(result.output()));
        json.put("output_amount", result.outputAmount());
        json.put("output_enchantments", result.outputEnchantments());
        json.put("output_enchantment_value", result.outputEnchantmentValue());
        json.put("target_rarity_multiplier", result.targetRarityMultiplier());
        json.put("input_difficulty", result.inputDifficulty().difficultyScore());
        json.put("output_difficulty", result.outputDifficulty().difficultyScore());
        json.put("input_value", result.inputValue());
        json.put("output_value", result.outputValue());
        json.put("probability", result.probability());
        json.put("probability_percent", result.percent());
        json.put("explanation", result.explanation());
        return json;
    }

    /**
     * Clamps the requested amount to the range 1 to cap. For same-item upgrades it also forces at
     * least one more than the input. Example with cap 64: input 10 of an item, requested 1 gives
     * base 1 and next min(64, max(2, 11)) = 11, so 11; input 1 gives 2; different items with
     * requested 100 give 64, and requested 0 gives 1.
     */
    private int normalizeOutputAmount(Material input, int inputAmount, Material output, int requestedAmount) {
        int cap = maxOutputAmount(output);
        int base = Math.max(1, Math.min(cap, requestedAmount));
        if (input != null && input == output && inputAmount < cap) {
            int next = Math.min(cap, Math.max(2, inputAmount + 1));
            return Math.max(base, next);
        }
        return base;
    }

    private int maxOutputAmount(Material material) {
        // The config value is clamped to 1..64 on every call, so 0 gives 1 and 500 gives 64; the
        // material argument does not affect the result.
        return Math.max(1, Math.min(64, this.plugin.getConfig().getInt("max-output-amount", 64)));
    }

    private boolean authorized(HttpExchange exchange) {
        String expected = this.apiKey;
        if (expected == null || expected.isBlank()) {
            return false;
        }
        Headers headers = exchange.getRequestHeaders();
        // The X-API-Key header is tried first; the Authorization header is consulted only when
        // that fails.
        if (constantTimeEquals(expected, first(headers, "X-API-Key"))) {
            return true;
        }
        String auth = first(headers, "Authorization");
        // The prefix check is case-sensitive and needs exactly one space after Bearer.
        return auth != null && auth.startsWith("Bearer ") && constantTimeEquals(expected, auth.substring("Bearer ".length()));
    }

    private static boolean constantTimeEquals(String expected, String provided) {
        if (provided == null) {
            return false;
        }
        // MessageDigest.isEqual compares the byte arrays without stopping at the first differing
        // byte, and arrays of different lengths compare unequal.
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                provided.getBytes(StandardCharsets.UTF_8)
        );
    }

    private void warnIfNotLoopback(String host) {
        try {
            // getByName may do a DNS lookup for host names; its failure is logged and never stops
            // startup.
            if (!InetAddress.getByName(host).isLoopbackAddress()) {
                this.plugin.getLogger().warning("La API de Upgrader escucha en " + host
                        + ", que NO es una direccion local. La API key viaja sin cifrar (HTTP)."
                        + " Usa 127.0.0.1 salvo que sepas lo que haces.");
            }
        } catch (IOException exception) {
            this.plugin.getLogger().warning("No se pudo resolver api.host '" + host + "': " + exception.getMessage());
        }
    }

    private String first(Headers headers, String name) {
        List<String> values = headers.get(name);
        // Only the first value of a repeated header is considered.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private void ensureApiKey() {
        String current = this.plugin.getConfig().getString("api.api-key", "");
        if (current != null && !current.isBlank()) {
            return;
        }
        // The generated key is a random UUID with its dashes removed, giving 32 hexadecimal
        // characters.
        this.plugin.configEditor().set("api.api-key", UUID.randomUUID().toString().replace("-", ""));
        this.plugin.getLogger().info("Se genero una API key para Upgrader en config.yml.");
    }

    /**
     * Bukkit game state must be touched from the main thread, so off-thread callers queue the task
     * with callSyncMethod. Called on the main thread, the task runs inline, because waiting there
     * on a scheduled task could never finish.
     */
    private String sync(BoundedHttpServer local, Callable<String> task) throws Exception {
        if (Bukkit.isPrimaryThread()) {
            return task.call();
        }
        Future<String> future = Bukkit.getScheduler().callSyncMethod(this.plugin, task);
        // Leaves about half a second of the request budget for writing the reply, with a floor of
        // 250 ms. A 10000 ms timeout waits 9500 ms, while 500 ms or less waits 250 ms.
        long remaining = Math.max(250L, local.requestTimeoutMillis() - 500L);
        try {
            return future.get(remaining, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | InterruptedException exception) {
            // cancel(false) drops the task if it has not started, without interrupting one that is
            // already running. The exception is then rethrown, so handle() answers 503 on timeout
            // and stays silent on interrupt.
            future.cancel(false);
            throw exception;
        }
    }

    /**
     * Kept as a single point so every response goes through BoundedHttpServer.sendJson.
     */
    private void send(HttpExchange exchange, int status, String body) throws IOException {
        BoundedHttpServer.sendJson(exchange, status, body);
    }
}
