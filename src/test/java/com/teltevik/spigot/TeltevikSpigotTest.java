/*
 * Runs the plugin inside the stub Bukkit server against a local stub events API, and checks the
 * command replies and the JSON bodies that arrive. write puts a config.yml that points at the stub
 * API into the plugin folder. play starts the server, runs console lines, stops it so that the
 * disable step can send what is queued, and returns the replies joined with | and followed by the
 * received bodies.
 */
package com.teltevik.spigot;

import static org.junit.jupiter.api.Assertions.*;

import events.EventsApi;
import java.nio.file.*;
import org.bukkit.Server;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class TeltevikSpigotTest {
    @TempDir Path folder;
    EventsApi api;
    Server server;

    /**
     * Port 0 lets the OS pick a free port, which write reads back through api.port().
     */
    @BeforeEach void startApi() throws Exception { api = new EventsApi(0, "key", "secret"); }

    @AfterEach void stopApi() { api.stop(); }

    void write(String added) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("plugins/Teltevik")).resolve("config.yml"),
                "api: {base-url: 'http://127.0.0.1:" + api.port() + "', server-id: s1, api-key: key, request-signing-secret: secret}\n" + added);
    }

    void start() throws Exception {
        server = new Server(folder.toFile());
        server.start();
    }

    /** what the lines told, then all that was sent by the stop */
    String play(String... lines) throws Exception {
        start();
        String told = "";
        for (String line : lines) told += server.run(line) + "|";
        server.stop();
        // Appends the list's toString, so a run that sends nothing ends in [].
        return told + api.bodies;
    }

    @Test void enableWritesTheDefaultConfigAndFailsWithoutTheKeys() throws Exception {
        // Without the api keys the enable throws, the stub server leaves plugin null, and so the
        // command is unknown and nothing is sent.
        assertEquals("CONSOLE: Unknown command: teltevik|[]", play("teltevik status"));
        assertTrue(Files.exists(folder.resolve("plugins/Teltevik/config.yml")));
    }

    @Test void connectionAttemptJoinsQuitStatusAndTest() throws Exception {
        write("");
        // STATUS tests case-insensitive matching and the player without permissions is refused;
        // the first join's host must reach the API as play.example.com, with the port and the
        // trailing dot gone.
        String sent = play("join ann Play.Example.com.:25565", "teltevik STATUS", "teltevik test", "as ann teltevik status", "quit ann", "join ann");
        assertTrue(sent.startsWith("null|CONSOLE: Teltevik 1.0.0: 3 queued, last success never, 0 failures in a row|CONSOLE: Teltevik test event queued.|"
                + "ann: You do not have permission to use that Teltevik command.|"));
        assertTrue(sent.matches(".*CONNECTION_ATTEMPT[^}]*\"play.example.com\".*FIRST_JOIN[^}]*:true,\"minecraftVersion\":\"1.20.4.*\"CUSTOM\".*\\{\"test\":true,\"plugin\":\"spigot\"}.*RETURNING_JOIN[^}]*:false.*"));
        String session = sent.replaceAll(".*?SESSION_STARTED[^}]*(\"sessionId\":\"[^\"]+).*", "$1");
        assertTrue(sent.matches(".*PLAYER_QUIT[^}]*" + session + ".*SESSION_ENDED[^}]*" + session + ".*"));
    }

    @Test void playtime() throws Exception {
        write("tracking: {playtime-interval-seconds: 60}");
        start();
        server.run("join ann");
        // Just over two playtime intervals of 60 seconds.
        Thread.sleep(121_000);
        server.stop();
        assertTrue(api.bodies.toString().contains("PLAYTIME_UPDATE"));
    }

    @Test void reloadTakesAGoodConfigAndRefusesABadOne() throws Exception {
        write("");
        start();
        write("tracking: {joins: false}");
        assertEquals("CONSOLE: Teltevik config reloaded.", server.run("teltevik reload"));
        write("api: {server-id: s1}");
        assertEquals("CONSOLE: Teltevik config reload failed. Fix config.yml and try again.", server.run("teltevik reload"));
        server.run("join ann");
        server.stop();
        // The lookahead means no body may mention _JOIN after the reload, while the heartbeat and
        // SESSION_STARTED must still arrive.
        assertTrue(api.bodies.toString().matches("(?!.*_JOIN).*\"pluginVersion\":\"1.0.0\"}.*SESSION_STARTED.*"));
    }

    @Test void uploadInBatchesAndDisableKeepsTheCappedQueue() throws Exception {
        write("upload: {batch-size: 2, maximum-local-queue-size: 3}");
        int port = api.port();
        // With the API down every post fails, so close saves the queue, capped at three, to
        // queue.jsonl.
        api.stop();
        play("join ann", "teltevik test");
        assertTrue(Files.exists(folder.resolve("plugins/Teltevik/queue.jsonl")));
        api = new EventsApi(port, "key", "secret");
        play();
        // Counts the events in each body: the restart sends the three saved events as one batch of
        // two and then one of one.
        assertEquals("[2, 1]", api.bodies.stream().map(body -> body.split("\\{\"id\"").length - 1).toList().toString());
    }
}
