/*
 * Stand-in for the outside servers the plugin calls, written for this project: a Discord webhook
 * receiver, a Spiget replacement and a telemetry collector, all on loopback with the JDK's HTTP
 * server. The JVM's hosts file (stubs/hosts) sends discord.com, discordapp.com and api.spiget.org to
 * 127.0.0.1, and its trust store (stubs/standin.p12) holds the self-signed certificate the HTTPS
 * replacements serve, so the plugin reaches them unchanged. Each prints what it receives and keeps
 * the bodies in a list. Settings (system properties):
 *   standin.discord.port   Discord webhook receiver, HTTPS (default 8443; 0 = any free port)
 *   standin.telemetry.port telemetry collector, plain HTTP (default 8790; 0 = any free port)
 *   standin.spiget.version the version Spiget serves; read on every request, unset = HTTP 404
 * Spiget is always on port 443, as the plugin's URL is fixed. A port that can't be bound is warned
 * about and that replacement is left out.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OutsideServers {

    /** The one path Spiget answers, as UpdateChecker asks for it. */
    private static final String SPIGET_PATH = "/v2/resources/138720/versions/latest";
    /** The "content" string of a Discord webhook body. */
    private static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** Every JSON body POSTed to the Discord webhook receiver, in order. */
    public final List<String> discordBodies = new CopyOnWriteArrayList<>();
    /** Every report POSTed to the telemetry collector, in order. */
    public final List<String> telemetryReports = new CopyOnWriteArrayList<>();

    private HttpServer discord;
    private HttpServer spiget;
    private HttpServer telemetry;

    private OutsideServers() {
    }

    /** Starts the three replacements, printing where each listens or why it is left out. */
    public static OutsideServers start() {
        OutsideServers servers = new OutsideServers();
        SSLContext tls = tls();
        int discordPort = Integer.getInteger("standin.discord.port", 8443);
        int telemetryPort = Integer.getInteger("standin.telemetry.port", 8790);
        if (tls != null) {
            servers.discord = bind("Discord webhook receiver", discordPort, tls, "/api/webhooks/", servers::discord);
            servers.spiget = bind("Spiget", 443, tls, "/", servers::spiget);
        }
        servers.telemetry = bind("telemetry collector", telemetryPort, null, "/", servers::telemetry);
        if (servers.discord != null) {
            System.out.println("[Outside] Discord webhook receiver: https://discord.com:" + servers.discordPort()
                    + "/api/webhooks/<id>/<token>");
        }
        if (servers.spiget != null) {
            String version = System.getProperty("standin.spiget.version");
            System.out.println("[Outside] Spiget: https://api.spiget.org" + SPIGET_PATH + " serves "
                    + (version == null || version.isBlank() ? "nothing (404); set -Dstandin.spiget.version" : version));
        }
        if (servers.telemetry != null) {
            System.out.println("[Outside] telemetry collector: http://127.0.0.1:" + servers.telemetryPort() + "/");
        }
        return servers;
    }

    /** The Discord receiver's port, or -1 when it is not running. */
    public int discordPort() {
        return discord == null ? -1 : discord.getAddress().getPort();
    }

    /** The telemetry collector's port, or -1 when it is not running. */
    public int telemetryPort() {
        return telemetry == null ? -1 : telemetry.getAddress().getPort();
    }

    public void stop() {
        for (HttpServer server : new HttpServer[] {discord, spiget, telemetry}) {
            if (server != null) {
                server.stop(0);
            }
        }
    }

    /** Answers like Discord: prints the message content and replies 204 with no body. */
    private void discord(HttpExchange exchange) throws IOException {
        String body = received(exchange, discordBodies);
        if (body != null) {
            Matcher content = CONTENT.matcher(body);
            System.out.println("[Discord] " + (content.find() ? unescape(content.group(1)) : body));
            reply(exchange, 204, null);
        }
    }

    /** Answers the latest-version GET with {"name": version}, or 404 while no version is set. */
    private void spiget(HttpExchange exchange) throws IOException {
        String version = System.getProperty("standin.spiget.version");
        if (!"GET".equals(exchange.getRequestMethod()) || !SPIGET_PATH.equals(exchange.getRequestURI().getPath())
                || version == null || version.isBlank()) {
            reply(exchange, 404, null);
            return;
        }
        System.out.println("[Spiget] " + exchange.getRequestURI().getPath() + " -> " + version);
        reply(exchange, 200, "{\"name\":\"" + version.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    /** Prints each report as it arrives and replies 204. */
    private void telemetry(HttpExchange exchange) throws IOException {
        String body = received(exchange, telemetryReports);
        if (body != null) {
            System.out.println("[Telemetry] " + exchange.getRequestURI().getPath() + " " + body);
            reply(exchange, 204, null);
        }
    }

    /**
     * Binds one replacement on 127.0.0.1, over HTTPS when tls is given, plain HTTP when it is null;
     * null with a warning when the port can't be bound (443 needs root, or the port is busy).
     */
    private static HttpServer bind(String name, int port, SSLContext tls, String path, HttpHandler handler) {
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
            HttpServer server;
            if (tls != null) {
                HttpsServer secure = HttpsServer.create(address, 0);
                secure.setHttpsConfigurator(new HttpsConfigurator(tls));
                server = secure;
            } else {
                server = HttpServer.create(address, 0);
            }
            server.createContext(path, exchange -> {
                try {
                    handler.handle(exchange);
                } finally {
                    exchange.close();
                }
            });
            server.start();
            return server;
        } catch (IOException exception) {
            System.out.println("[Outside] WARNING: can't bind 127.0.0.1:" + port + " (" + exception.getMessage()
                    + "), " + name + " is not started.");
            return null;
        }
    }

    /**
     * The TLS context of the HTTPS replacements, from the same key store the JVM trusts
     * (javax.net.ssl.trustStore); null when it can't be loaded.
     */
    private static SSLContext tls() {
        String file = System.getProperty("javax.net.ssl.trustStore", "stubs/standin.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        try (InputStream input = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(input, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException | GeneralSecurityException exception) {
            System.out.println("[Outside] WARNING: can't load the certificate from " + file + " (" + exception
                    + "), the Discord and Spiget replacements are not started.");
            return null;
        }
    }

    /** The body of a POST, added to the list; null after answering any other method with 405. */
    private static String received(HttpExchange exchange, List<String> bodies) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, null);
            return null;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        bodies.add(body);
        return body;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** Undoes the JSON string escapes of the message content. */
    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != '\\' || i + 1 >= text.length()) {
                out.append(ch);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(next); // \" \\ \/
            }
        }
        return out.toString();
    }
}
