/*
 * Tests the HTTP API as a caller meets it: the plugin is started on the stand-in server, the API is
 * turned on through the plugin's own reload path on a free loopback port, and each route is called
 * with java.net.http. One test per job (start and stop, keys, health, items, one item, calculate,
 * upgrade, stats, unknown routes), then the rules they rest on: the auth-failure budget, the per-IP
 * and shared token limits, the body-size cap and the request deadline.
 */
package com.jaldevik.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.upgrader.api.JsonUtil;
import com.jaldevik.upgrader.data.ItemData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiJobsTest {

    /**
     * A full stack of 64 iron ingots staked for one gold ingot; with default settings the tests
     * expect this pair to give a probability of 0.7, and the body-cap test pads this exact text
     * out to its limit.
     */
    private static final String IRON_TO_GOLD =
            "{\"input\":\"iron_ingot\",\"input_amount\":64,\"output\":\"gold_ingot\",\"amount\":1}";

    /**
     * Set by start and closed by stop; a test may also close it itself and replace it, so stop
     * closes whatever server the field holds last.
     */
    private TestServer server;
    /**
     * Found by opening a socket on port 0, which the OS maps to a free port, then closing it so
     * the plugin can bind that port; later reloads in the same test reuse it.
     */
    private int port;
    /**
     * Read back after the reload because the plugin fills api.api-key itself when none is set, so
     * the tests never choose a key.
     */
    private String key;

    /**
     * JUnit runs this after every test, failed ones included, which frees the API port and the
     * server; the null check covers a test that failed before start built a server.
     */
    @AfterEach
    void stop() {
        if (server != null) {
            server.close();
        }
    }

    /** Starts the plugin, then turns the API on (with the given settings) through `up reload`. */
    private void start(Path dir, Object... settings) throws Exception {
        server = new TestServer(dir);
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Map<String, Object> changes = new LinkedHashMap<>();
        changes.put("api.enabled", true);
        changes.put("api.port", port);
        // Settings come as name, value pairs; the loop reads i + 1, so an odd count throws on the
        // last name.
        for (int i = 0; i < settings.length; i += 2) {
            changes.put((String) settings[i], settings[i + 1]);
        }
        // All changes go in before the single reload, so the API comes up once, already with its
        // final port and limits.
        server.plugin().configEditor().setAll(changes);
        server.run("up reload");
        key = server.plugin().getConfig().getString("api.api-key");
    }

    private HttpRequest request(String method, String path, BodyPublisher body, String... headers) {
        // Every route lives under /api/v1 on loopback, so tests pass only the tail such as
        // /items/stone.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1" + path))
                .method(method, body);
        // Builder.headers rejects an empty array, so it is only called when name, value pairs were
        // given.
        return (headers.length == 0 ? request : request.headers(headers)).build();
    }

    /** Sends a request and ticks the server until the answer is in, as main-thread work waits for a tick. */
    private HttpResponse<String> call(HttpRequest request) throws Exception {
        // The version is fixed to HTTP/1.1 so the client does not try an h2c upgrade on the
        // plain-http connection.
        CompletableFuture<HttpResponse<String>> reply = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .build().sendAsync(request, BodyHandlers.ofString());
        // A blocking send would stall here: the API passes work to the main thread, and that
        // thread only runs inside server.tick, so the loop keeps ticking until the reply arrives.
        while (!reply.isDone()) {
            server.tick(1);
            Thread.sleep(1);
        }
        // A refused or dropped connection surfaces from get as ExecutionException, which the
        // start-and-stop tests assert on.
        return reply.get();
    }

    private HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        // A null body becomes noBody, so GET routes and bodiless POSTs share one helper.
        return call(request(method, path, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body), headers));
    }

    /** A call with the key; the reply body as a map. */
    private Map<String, Object> json(String method, String path, String body) throws Exception {
        // The status is not checked here, so error replies that still carry JSON can be compared
        // as maps.
        return JsonUtil.parseObject(call(method, path, body, "X-API-Key", key).body());
    }

    /** The status and the whole JSON body of a reply. */
    private static void assertReply(int status, Map<String, Object> body, HttpResponse<String> reply) {
        assertEquals(status, reply.statusCode());
        // The whole map is compared, so any extra or missing field in the reply fails the
        // assertion.
        assertEquals(body, JsonUtil.parseObject(reply.body()));
    }

    /**
     * JsonUtil hands nested objects back as plain Objects; this cast lets tests walk into them.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @Test
    void serviceStartsWithAGeneratedKeyRestartsAndStops(@TempDir Path dir) throws Exception {
        start(dir);
        // The generated key is checked as exactly 32 lowercase hex characters.
        assertTrue(key.matches("[0-9a-f]{32}"), key);
        // The key must also be on disk in config.yml, not only in the loaded config.
        assertEquals(key, YamlConfiguration.loadConfiguration(dir.resolve("config.yml").toFile()).getString("api.api-key"));
        server.run("up status");
        assertTrue(server.console().stream().anyMatch(line -> line.startsWith("API: ON")), server.console().toString());
        // A busy port leaves the API off, and the old port is let go.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.plugin().configEditor().set("api.port", busy.getLocalPort());
            server.run("up reload", "up status");
            assertTrue(server.console().stream().anyMatch(line -> line.startsWith("API: OFF")));
            // The earlier port must already be closed, so the connection is refused rather than
            // answered.
            assertThrows(ExecutionException.class, () -> call("GET", "/health", null));
        }
        server.plugin().configEditor().set("api.port", port);
        server.run("up reload");
        // Moving back to the first port brings the API up again and keyed routes answer.
        assertEquals(200, call("GET", "/items/stone", null, "X-API-Key", key).statusCode());
        server.close();
        assertThrows(ExecutionException.class, () -> call("GET", "/health", null));
    }

    @Test
    void aPortOutOfRangeLeavesTheApiOffAndThePluginRunning(@TempDir Path dir) throws Exception {
        start(dir);
        // Ports stop at 65535, so 87060 cannot be bound at all.
        server.plugin().configEditor().set("api.port", 87060);
        // The reload runs to its end and says so.
        server.run("up reload", "up status");
        assertTrue(server.console().contains("Upgrader recargado."), server.console().toString());
        assertTrue(server.console().contains("API: OFF | Telemetria: OFF | Proteccion: OFF"), server.console().toString());
        assertTrue(server.logged.stream().anyMatch(line -> line.startsWith("No se pudo iniciar Upgrader API")));
        // On the next start the plugin is enabled and the table opens.
        server.close();
        // A new server on the same folder reads the saved config, which still holds the bad port.
        server = new TestServer(dir);
        server.run("join Steve", "as Steve up", "up status");
        assertTrue(server.plugin().isEnabled());
        // The main menu opening shows that the failed API start left the rest of the plugin
        // working.
        assertEquals("Upgrader", ChatColor.stripColor(server.player("Steve").getOpenInventory().getTitle()));
        assertTrue(server.console().contains("API: OFF | Telemetria: OFF | Proteccion: OFF"));
    }

    @Test
    void callersNeedTheKeyInXApiKeyOrAsBearer(@TempDir Path dir) throws Exception {
        start(dir);
        assertEquals(200, call("GET", "/stats", null, "X-API-Key", key).statusCode());
        assertEquals(200, call("GET", "/stats", null, "Authorization", "Bearer " + key).statusCode());
        // Three wrong forms: the key with one extra character, the Bearer scheme in lower case,
        // and the right key under a header the API does not read.
        for (String[] wrong : List.of(new String[] {"X-API-Key", key + "0"}, new String[] {"Authorization", "bearer " + key},
                new String[] {"X-Other", key})) {
            HttpResponse<String> reply = call("GET", "/stats", null, wrong);
            assertReply(401, Map.of("ok", false, "error", "unauthorized"), reply);
            // Each 401 also names Bearer in WWW-Authenticate.
            assertEquals("Bearer", reply.headers().firstValue("WWW-Authenticate").orElse(""));
        }
    }

    @Test
    void healthAnswersWithoutAKey(@TempDir Path dir) throws Exception {
        start(dir);
        // Health answers both methods without any key.
        for (String method : List.of("GET", "POST")) {
            HttpResponse<String> reply = call(method, "/health", null);
            assertReply(200, Map.of("ok", true, "plugin", "Upgrader"), reply);
            assertEquals("application/json; charset=utf-8", reply.headers().firstValue("Content-Type").orElse(""));
        }
    }

    @Test
    void itemsListsTheRegistry(@TempDir Path dir) throws Exception {
        start(dir);
        Map<String, Object> reply = json("GET", "/items", null);
        assertEquals(true, reply.get("ok"));
        List<?> items = (List<?>) reply.get("items");
        // The ids must come back in the registry's own order, not sorted.
        assertEquals(server.plugin().itemRegistry().items().stream().map(ItemData::id).toList(),
                items.stream().map(item -> map(item).get("id")).toList());
        // Comparing a copy of keySet with an ordered list also checks field order, which relies on
        // parseObject keeping the order the JSON was written in.
        assertEquals(List.of("id", "name", "max_stack_size", "block", "edible", "difficulty_score", "value", "reasons"),
                List.copyOf(map(items.get(0)).keySet()));
    }

    @Test
    void itemLooksUpOneIdOrAnswersUnknownItem(@TempDir Path dir) throws Exception {
        start(dir);
        Map<String, Object> item = map(json("GET", "/items/diamond", null).get("item"));
        assertEquals("diamond", item.get("id"));
        assertEquals("Diamond", item.get("name"));
        // JSON numbers come back as Double when fractional or as here, and as Long when whole, as
        // 64L below shows.
        assertEquals(3560.0, item.get("value"));
        assertEquals(Map.of("ok", false, "error", "unknown_item"), json("GET", "/items/nope", null));
    }

    @Test
    void calculateGivesTheChanceOrSaysWhatIsWrong(@TempDir Path dir) throws Exception {
        start(dir);
        Map<String, Object> calculation = map(json("POST", "/calculate", IRON_TO_GOLD).get("calculation"));
        assertEquals(0.7, calculation.get("probability"));
        // The percent is a string with three decimals: 0.7 shows as 70.000.
        assertEquals("70.000", calculation.get("probability_percent"));
        assertEquals(64L, calculation.get("input_amount"));
        // The camelCase spellings count too and win over snake_case; amounts are clamped.
        calculation = map(json("POST", "/calculate", "{\"input\":\"diamond_sword\",\"inputAmount\":5,"
                + "\"input_enchantments\":{\"sharpness\":5,\"unbreaking\":2},\"inputEnchantments\":{\"sharpness\":3},"
                + "\"output\":\"gold_ingot\",\"amount\":500}").get("calculation"));
        // The two enchantment maps are merged key by key: sharpness 3 comes from
        // inputEnchantments, unbreaking 2 survives from input_enchantments.
        assertEquals(Map.of("sharpness", 3L, "unbreaking", 2L), calculation.get("input_enchantments"));
        // A diamond sword stacks to one, so the asked 5 is clamped to 1.
        assertEquals(1L, calculation.get("input_amount"));
        // The asked 500 is clamped to a stack of 64.
        assertEquals(64L, calculation.get("output_amount"));
        // The same item needs one more than the stake.
        calculation = map(json("POST", "/calculate", "{\"input\":\"dirt\",\"input_amount\":10,\"output\":\"dirt\"}")
                .get("calculation"));
        // With no amount given, staking 10 dirt for dirt yields 10 + 1 = 11.
        assertEquals(11L, calculation.get("output_amount"));

        // These error replies are checked as bodies only, since json ignores the status code.
        assertEquals(Map.of("ok", false, "error", "invalid_input_or_output"),
                json("POST", "/calculate", "{\"input\":\"nope\",\"output\":\"diamond\"}"));
        // A full stack of 64 cannot be raised to 65, so the same-item case is refused.
        assertEquals(Map.of("ok", false, "error", "same_item_full_stack"),
                json("POST", "/calculate", "{\"input\":\"dirt\",\"input_amount\":64,\"output\":\"dirt\"}"));
        // Truncated JSON is the one case here whose 400 status is asserted.
        HttpResponse<String> bad = call("POST", "/calculate", "{\"input\":", "X-API-Key", key);
        assertEquals(400, bad.statusCode());
        assertEquals("invalid_json", JsonUtil.parseObject(bad.body()).get("error"));
    }

    @Test
    void upgradeRollsWithoutRecordingByDefault(@TempDir Path dir) throws Exception {
        start(dir);
        Map<String, Object> reply = json("POST", "/upgrade", IRON_TO_GOLD);
        assertEquals(true, reply.get("ok"));
        // The roll is random, so only its type is checked.
        assertTrue(reply.get("success") instanceof Boolean);
        assertEquals(false, reply.get("recorded"));
        assertEquals(0.7, map(reply.get("calculation")).get("probability"));
        assertEquals("Simulacion: no toca inventarios ni cuenta en estadisticas o rankings.", reply.get("note"));
        // Attempts stay at 0, showing the unrecorded roll left stats untouched.
        assertEquals(0L, json("GET", "/stats", null).get("attempts"));

        reply = json("POST", "/upgrade", "{\"input\":\"dirt\",\"output\":\"diamond\"}");
        // A refused roll still carries the calculation that led to it.
        assertEquals("chance_below_minimum", reply.get("error"));
        assertEquals("diamond", map(reply.get("calculation")).get("output"));
    }

    @Test
    void statsShowRecordedApiRolls(@TempDir Path dir) throws Exception {
        start(dir, "api.upgrade-records-stats", true);
        assertEquals(true, json("POST", "/upgrade", IRON_TO_GOLD).get("recorded"));
        Map<String, Object> stats = json("GET", "/stats", null);
        assertEquals(1L, stats.get("attempts"));
        // Per-pair stats sit under a key built from both sides of the pair and their amounts.
        Map<String, Object> pair = map(map(stats.get("pairs")).get("iron_ingot__x64__e___gold_ingot__x1__e_"));
        assertEquals(1L, pair.get("attempts"));
        assertEquals(0.7, pair.get("last_probability"));
    }

    @Test
    void unknownRoutesAndMethodsAreNotFound(@TempDir Path dir) throws Exception {
        start(dir);
        // POST on /items is not a route, so it gets 404, not a method error.
        for (String[] route : List.of(new String[] {"GET", "/nothing"}, new String[] {"POST", "/items"})) {
            assertReply(404, Map.of("ok", false, "error", "not_found"), call(route[0], route[1], null, "X-API-Key", key));
        }
    }

    @Test
    void wrongKeysSpendAPerIpBudgetThatBlocksEvenTheRightKey(@TempDir Path dir) throws Exception {
        start(dir);
        // Ten wrong keys from one IP use up the failure budget.
        for (int i = 0; i < 10; i++) {
            assertEquals(401, call("GET", "/stats", null, "X-API-Key", "wrong").statusCode());
        }
        // After that even the right key is refused with 429.
        HttpResponse<String> blocked = call("GET", "/stats", null, "X-API-Key", key);
        assertEquals(429, blocked.statusCode());
        Map<String, Object> body = JsonUtil.parseObject(blocked.body());
        assertEquals("rate_limited", body.get("error"));
        // The Retry-After header and the body's retry_after carry the same number of seconds.
        assertEquals(String.valueOf(body.get("retry_after")), blocked.headers().firstValue("Retry-After").orElse(""));
        // Health needs no key and still answers, so the failure budget only blocks keyed calls.
        assertEquals(200, call("GET", "/health", null).statusCode());
    }

    @Test
    void keyedCallsShareOneTokenBucketAndEachIpHasItsOwn(@TempDir Path dir) throws Exception {
        // A per-IP rate of 0 lets health pass below, so that limit is off here and the 429 comes
        // from the one token a minute that all keyed calls share.
        start(dir, "api.limits.requests-per-minute-per-ip", 0, "api.limits.burst", 1,
                "api.limits.requests-per-minute-per-token", 1);
        assertEquals(200, call("GET", "/stats", null, "X-API-Key", key).statusCode());
        // The Bearer form carries the same key, so it draws on the same emptied bucket.
        HttpResponse<String> blocked = call("GET", "/stats", null, "Authorization", "Bearer " + key);
        assertEquals(429, blocked.statusCode());
        // One token a minute: the next is most of a minute away.
        assertTrue(Long.parseLong(blocked.headers().firstValue("Retry-After").orElse("0")) > 30);
        // Health draws on no token.
        assertEquals(200, call("GET", "/health", null).statusCode());

        server.plugin().configEditor().set("api.limits.requests-per-minute-per-ip", 1);
        // With one request per minute per IP, the second health call is refused, so health counts
        // toward the per-IP limit though it spends no token.
        server.run("up reload");
        assertEquals(200, call("GET", "/health", null).statusCode());
        assertEquals(429, call("GET", "/health", null).statusCode());
    }

    @Test
    void bodiesOverTheCapAreRefused(@TempDir Path dir) throws Exception {
        start(dir, "api.limits.max-body-bytes", 256);
        // The text is ASCII, so padding with spaces to 256 characters gives a body of exactly 256
        // bytes, which is still allowed.
        String atCap = IRON_TO_GOLD + " ".repeat(256 - IRON_TO_GOLD.length());
        assertEquals(200, call("POST", "/calculate", atCap, "X-API-Key", key).statusCode());
        // One byte more, 257, is over the cap.
        byte[] over = (atCap + " ").getBytes(StandardCharsets.UTF_8);
        // Declared by Content-Length, and sent chunked with no length.
        for (BodyPublisher body : List.of(BodyPublishers.ofByteArray(over),
                BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(over)))) {
            assertReply(413, Map.of("ok", false, "error", "body_too_large"),
                    call(request("POST", "/upgrade", body, "X-API-Key", key)));
        }
    }

    @Test
    void requestsPastTheDeadlineAreDropped(@TempDir Path dir) throws Exception {
        // A timeout of 0 seconds is raised to the floor of half a second; one worker thread.
        start(dir, "api.limits.request-timeout-seconds", 0, "api.limits.threads", 1);
        // No tick comes, so the main-thread work is given up on.
        assertReply(503, Map.of("ok", false, "error", "server_busy"), HttpClient.newHttpClient().send(
                request("POST", "/calculate", BodyPublishers.ofString(IRON_TO_GOLD), "X-API-Key", key), BodyHandlers.ofString()));
        // A body that never ends: the connection is closed without an answer, and the worker is free again.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // If the server never closed the socket, the read would fail after five seconds
            // instead of hanging the test.
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            // Content-Length says 50 bytes but only one byte follows, so the body never completes.
            out.write(("POST /api/v1/calculate HTTP/1.1\r\nHost: x\r\nX-API-Key: " + key
                    + "\r\nContent-Length: 50\r\n\r\n{").getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            // -1 is end of stream: the server closed the connection without writing a reply.
            assertEquals(-1, in.read());
        }
        // With one worker thread, this answer shows the stuck request let the worker go.
        assertFalse(json("GET", "/items/diamond", null).isEmpty());
    }
}
