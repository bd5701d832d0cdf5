/*
 * The rules the /up jobs rest on: which senders each branch refuses, how give and value read an
 * amount, and how close a typo must be to a subcommand the sender may use to get a hint.
 */
package com.jaldevik.upgrader;

import static com.jaldevik.upgrader.CommandJobsTest.said;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandRulesTest {

    @TempDir
    Path dir;

    @Test
    void refusesSendersWithoutTheBranchPermissionOrNotPlayers() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Steve");
            for (String command : List.of("give Steve", "reload", "value dirt", "audit", "lang", "pending Steve",
                    "admin", "admin search dirt")) {
                assertEquals(List.of("[Upgrader] No tienes permiso."), said(server, "Steve", "as Steve up " + command),
                        command);
            }
            for (String command : List.of("search dirt", "claim", "admin")) {
                assertEquals(List.of("Solo jugadores."), said(server, null, "up " + command), command);
            }
        }
    }

    @Test
    void giveAcceptsOneToSixtyFourAndValueClampsItsAmount() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alex", "op Alex");
            for (String amount : List.of("0", "65", "abc", "99999999999", "-1")) {
                assertEquals(List.of("Cantidad no valida: " + amount + ". Usa un numero entre 1 y 64."),
                        said(server, null, "up give Alex " + amount), amount);
            }
            String usage = "Uso: /up give [jugador] [cantidad] (la cantidad va de 1 a 64).";
            for (String args : List.of("", " 5 extra", " Alex 1 2")) {
                assertEquals(List.of(usage), said(server, null, "up give" + args), args);
            }
            assertEquals(List.of("Jugador no encontrado o desconectado: Ale."), said(server, null, "up give Ale"));
            // An online name wins over a number; a number alone is aimed at the sender.
            server.run("join 5");
            assertEquals(List.of("Entregados 1 objeto(s) Upgrader a 5."), said(server, null, "up give 5"));
            assertEquals(List.of("[Upgrader] Entregados 64 objeto(s) Upgrader a Alex."),
                    said(server, "Alex", "as Alex up give +64"));
            assertEquals("Valor unitario: 3560 | x64 = 227840", said(server, null, "up value diamond 100").get(1));
            assertEquals("Valor unitario: 3560 | x1 = 3560", said(server, null, "up value diamond abc").get(1));
        }
    }

    @Test
    void hintNeedsAnEditDistanceByLengthOrAPrefix() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // Short words allow one edit, longer ones two; a prefix counts as one and the first
            // candidate wins a tie.
            List<String> cases = List.of("sta:stats", "SERCH:search", "audti:audit", "pend:pending",
                    "relaodd:reload", "tpo:", "xyzzy:", "clam:claim");
            for (String entry : cases) {
                String typed = entry.substring(0, entry.indexOf(':'));
                String hint = entry.substring(typed.length() + 1);
                assertEquals("Subcomando desconocido: " + typed + (hint.isEmpty() ? "." : ". Quizas quisiste decir /up "
                        + hint + "."), said(server, null, "up " + typed).get(0), typed);
            }
        }
    }
}
