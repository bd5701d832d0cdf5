/*
 * Wraps the JDK HTTP server with a fixed thread pool, a bounded queue, a per-IP rate limit, a
 * request deadline and a body-size cap. `start` creates the pool, a single watchdog thread and the
 * server; every request to the context passes through `guarded`. That method records a
 * `RequestState`, schedules a deadline that interrupts the worker and closes the exchange, and
 * applies the IP limiter before calling the handler. It also maps exceptions to JSON error
 * replies. Handlers use `readBody`, `timedOut`, `sendJson` and `tooManyRequests`, and apply the
 * token and auth-failure limiters themselves.
 */
package com.jaldevik.upgrader.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class BoundedHttpServer {

    /**
     * The compact constructor clamps fields: threads 0 becomes 1 and 50 becomes 16, a 100 ms
     * timeout becomes 500, and a burst of 0 becomes 1; the three per-minute rates are left
     * unclamped.
     */
    public record Limits(
            int threads, int queueSize, int maxBodyBytes, long requestTimeoutMillis,
            int perIpPerMinute, int perIpBurst, int perTokenPerMinute, int authFailuresPerMinute) {

        public Limits {
            threads = clamp(threads, 1, 16);
            queueSize = clamp(queueSize, 1, 1024);
            maxBodyBytes = clamp(maxBodyBytes, 256, 1048576);
            requestTimeoutMillis = Math.max(500L, Math.min(120_000L, requestTimeoutMillis));
            perIpBurst = Math.max(1, perIpBurst);
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * Extends `IOException` so handlers can propagate it through `throws IOException`, and
     * `guarded` catches it ahead of the general `IOException` clause to answer 413.
     */
    public static final class BodyTooLargeException extends IOException {
        private static final long serialVersionUID = 1L;

        public BodyTooLargeException() {
            super("body too large");
        }
    }

    /**
     * The worker is captured when the state is constructed, and `guarded` does that on the pool
     * thread serving the request. `done` is accessed only under the state's monitor, while
     * `timedOut` is volatile so `timedOut()` can read it without locking.
     */
    private static final class RequestState {
        private final Thread worker = Thread.currentThread();
        private boolean done;
        private volatile boolean timedOut;
    }

    /**
     * Entries live only while `guarded` runs for that exchange; its finally block removes them.
     */
    private final Map<HttpExchange, RequestState> inFlight = new ConcurrentHashMap<>();
    private final Limits limits;
    private final RateLimiter ipLimiter;
    private final RateLimiter tokenLimiter;
    private final RateLimiter authFailureLimiter;
    private final AtomicInteger rejected = new AtomicInteger();

    private HttpServer server;
    private ThreadPoolExecutor executor;
    private ScheduledExecutorService watchdog;

    public BoundedHttpServer(Limits limits) {
        this.limits = limits;
        this.ipLimiter = new RateLimiter(limits.perIpPerMinute(), limits.perIpBurst());
        // The token burst is the larger of the IP burst and a quarter of the token rate; for
        // example, an IP burst of 5 and 120 per minute give 30. The auth-failure burst equals its
        // per-minute rate, with a minimum of 1.
        this.tokenLimiter = new RateLimiter(
                limits.perTokenPerMinute(), Math.max(limits.perIpBurst(), limits.perTokenPerMinute() / 4));
        this.authFailureLimiter = new RateLimiter(
                limits.authFailuresPerMinute(), Math.max(1, limits.authFailuresPerMinute()));
    }

    public Limits limits() { return limits; }

    public RateLimiter tokenLimiter() { return tokenLimiter; }

    public RateLimiter authFailureLimiter() { return authFailureLimiter; }

    public int rejectedCount() { return rejected.get(); }

    public synchronized void start(String host, int port, String path, HttpHandler handler,
                                   Consumer<String> onInternalError) throws IOException {
        // Calling start while running does nothing.
        if (server != null) return;
        AtomicInteger workerId = new AtomicInteger();
        // Core and maximum sizes are equal, so the pool stays fixed. Once all threads are busy and
        // the queue is full, the rejection handler counts the task and throws.
        executor = new ThreadPoolExecutor(
                limits.threads(), limits.threads(), 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(limits.queueSize()),
                runnable -> {
                    Thread worker = new Thread(runnable, "Upgrader API #" + workerId.incrementAndGet());
                    worker.setDaemon(true);
                    return worker;
                },
                (runnable, pool) -> {
                    rejected.incrementAndGet();
                    throw new RejectedExecutionException("Upgrader API saturada");
                });
        watchdog = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Upgrader API watchdog");
            thread.setDaemon(true);
            return thread;
        });
        // The socket backlog is at least 8, even for small queues.
        HttpServer created = HttpServer.create(new InetSocketAddress(host, port), Math.max(8, limits.queueSize()));
        created.createContext(path, exchange -> guarded(exchange, handler, onInternalError));
        created.setExecutor(executor);
        created.start();
        server = created;
    }

    public synchronized void stop() {
        if (server != null) {
            // `stop(0)` does not wait for open exchanges, and `shutdownNow` interrupts the
            // workers. The fields are nulled so a later `start` builds fresh instances.
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (watchdog != null) {
            watchdog.shutdownNow();
            watchdog = null;
        }
    }

    public synchronized boolean isRunning() { return server != null; }

    /**
     * Reports the port actually bound, which matters when 0 was requested.
     */
    public synchronized int port() { return server == null ? -1 : server.getAddress().getPort(); }

    private void guarded(HttpExchange exchange, HttpHandler handler, Consumer<String> onInternalError)
            throws IOException {
        RequestState state = new RequestState();
        inFlight.put(exchange, state);
        // The watchdog is read once; if `stop` has already nulled it, the request runs without a
        // deadline.
        ScheduledExecutorService dog = this.watchdog;
        ScheduledFuture<?> deadline = dog == null ? null : dog.schedule(() -> {
            // The `done` check under the monitor means that once the finally block marks the
            // request done, a late deadline neither flags nor interrupts the thread.
            synchronized (state) {
                if (state.done) return;
                state.timedOut = true;
                state.worker.interrupt();
            }
            closeQuietly(exchange);
        }, limits.requestTimeoutMillis(), TimeUnit.MILLISECONDS);
        try {
            // A positive result is passed on as the Retry-After seconds.
            long blockedFor = ipLimiter.tryAcquire(remoteIp(exchange));
            if (blockedFor > 0L) {
                tooManyRequests(exchange, blockedFor);
                return;
            }
            handler.handle(exchange);
        } catch (BodyTooLargeException e) {
            sendQuietly(exchange, 413,
                    JsonUtil.object(Map.of("ok", false, "error", "body_too_large")));
        } catch (IOException e) {
            // After a timeout, I/O errors are expected because the watchdog closed the exchange,
            // so they are swallowed; otherwise they propagate to the server.
            if (!state.timedOut) throw e;
        } catch (RuntimeException e) {
            // After a timeout no 500 is attempted and nothing is reported, since the exchange is
            // already closed.
            if (!state.timedOut) {
                onInternalError.accept("Error en Upgrader API: " + e);
                sendQuietly(exchange, 500,
                        JsonUtil.object(Map.of("ok", false, "error", "internal_error")));
            }
        } finally {
            if (deadline != null) deadline.cancel(false);
            synchronized (state) {
                state.done = true;
            }
            // limpia una posible interrupción del watchdog para que el hilo del pool quede reutilizable.
            Thread.interrupted();
            inFlight.remove(exchange);
            // The exchange is closed on every path; a second close is tolerated by `closeQuietly`.
            closeQuietly(exchange);
        }
    }

    /**
     * Returns false once the request has finished, because its entry has been removed.
     */
    public boolean timedOut(HttpExchange exchange) {
        RequestState state = inFlight.get(exchange);
        return state != null && state.timedOut;
    }

    public long requestTimeoutMillis() { return limits.requestTimeoutMillis(); }

    public static String remoteIp(HttpExchange exchange) {
        InetSocketAddress remote = exchange.getRemoteAddress();
        // All clients whose address cannot be resolved share the single key "unknown" in the IP
        // limiter.
        return remote != null && remote.getAddress() != null
                ? remote.getAddress().getHostAddress() : "unknown";
    }

    /**
     * A declared Content-Length over the cap is rejected before any reading. The real bytes are
     * still capped, because the header can be absent or wrong. With a 1024-byte cap, reading up to
     * 1025 bytes tells "exactly 1024" (accepted) from "more" (rejected).
     */
    public String readBody(HttpExchange exchange) throws IOException {
        String declared = exchange.getRequestHeaders().getFirst("Content-Length");
        if (declared != null) {
            try {
                if (Long.parseLong(declared.trim()) > limits.maxBodyBytes()) {
                    throw new BodyTooLargeException();
                }
            } catch (NumberFormatException ignored) {
                // basura en la declaración → se valida por bytes reales abajo.
            }
        }
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readNBytes(limits.maxBodyBytes() + 1);
            if (body.length > limits.maxBodyBytes()) {
                throw new BodyTooLargeException();
            }
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static void tooManyRequests(HttpExchange exchange, long retryAfterSeconds) throws IOException {
        // A retry value of 0 or less becomes 1, in both the header and the JSON body.
        exchange.getResponseHeaders().set("Retry-After", Long.toString(Math.max(1L, retryAfterSeconds)));
        sendJson(exchange, 429,
                JsonUtil.object(Map.of("ok", false, "error", "rate_limited",
                        "retry_after", Math.max(1L, retryAfterSeconds))));
    }

    public static void sendJson(HttpExchange exchange, int status, String body) throws IOException {
        // The length sent is the UTF-8 byte count, not the character count; for example, "ñ"
        // counts as 2.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendQuietly(HttpExchange exchange, int status, String body) {
        try {
            sendJson(exchange, status, body);
        } catch (IOException | RuntimeException ignored) {
            // El canal ya puede haber respondido o haber sido cerrado por el watchdog.
        }
    }

    private static void closeQuietly(HttpExchange exchange) {
        try {
            exchange.close();
        } catch (RuntimeException ignored) {
            // el intercambio puede estar ya cerrado.
        }
    }
}
