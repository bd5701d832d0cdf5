/*
 * Test helper: runs the stand-in server in-process on a temporary data folder, with the plugin of
 * plugin.yml enabled. Time only moves when the test says so: run() takes console lines (the verbs
 * of the stand-in server, such as join, give, click or inv, or a command) and, as the server's
 * console does, follows each with one tick; tick() advances more. What players and the console
 * were sent, everything the server printed and what the plugin logged are kept for the test to read.
 */
package com.jaldevik.upgrader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

import standin.StandInServer;

final class TestServer implements AutoCloseable {

    /** The plugin's logger, held so the handler stays on the same instance. */
    private static final Logger PLUGIN_LOG = Logger.getLogger("Upgrader");
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** The messages the plugin logged since this server started. */
    final List<String> logged = new CopyOnWriteArrayList<>();
    private final Handler log = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    final StandInServer server;

    TestServer(Path dataFolder) throws Exception {
        PLUGIN_LOG.addHandler(log);
        server = new StandInServer(dataFolder.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
    }

    UpgraderPlugin plugin() {
        return (UpgraderPlugin) server.plugin();
    }

    /** Runs console lines, one tick after each. */
    TestServer run(String... lines) {
        for (String line : lines) {
            server.console(line);
            server.tick();
        }
        return this;
    }

    TestServer tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
        return this;
    }

    /** A player who has joined. */
    Player player(String name) {
        return server.player(name);
    }

    /** The messages the player was sent, colour codes stripped. */
    List<String> sent(String name) {
        return server.received(name);
    }

    /** The messages the console was sent. */
    List<String> console() {
        return server.console().received;
    }

    /** Everything the server printed so far. */
    String output() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.shutdown();
        PLUGIN_LOG.removeHandler(log);
    }
}
