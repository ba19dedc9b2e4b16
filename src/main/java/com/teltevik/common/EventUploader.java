/*
 * Buffers JSON event strings in a capped queue and posts them in batches from one scheduled
 * thread. The constructor reloads any events that a previous close left in queue.jsonl, then
 * schedules flush, which drains the queue batch by batch through post and reschedules itself. post
 * wraps each payload with the server id, adds auth headers and tracks the last success and the run
 * of failures. close stops the thread, drains once more on the caller's thread and saves whatever
 * remains.
 */
package com.teltevik.common;

import java.io.*;
import java.net.URI;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Logger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class EventUploader {
    public record Config(String baseUrl, String serverId, String apiKey, String requestSigningSecret, Path dataFolder, int batchSize, int flushIntervalSeconds, int retryIntervalSeconds, int maximumLocalQueueSize, boolean persistQueueToDisk, int connectTimeoutMs, int readTimeoutMs, boolean debug, String pluginVersion) { }

    private static final Logger LOG = Logger.getLogger("Teltevik");
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private final Config config;
    private final HttpClient client;
    /**
     * Written by post on the executor thread and read by status callers on other threads, hence
     * volatile; it stays null until the first 2xx reply.
     */
    private volatile Instant lastSuccess;
    private volatile int failures;

    public EventUploader(Config config) {
        validateConfig(config);
        this.config = config;
        client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(config.connectTimeoutMs())).build();
        try {
            // config must already be set here, since submit reads the cap: a file of five lines
            // with a cap of three keeps only the last three.
            if (Files.exists(queueFile())) Files.readAllLines(queueFile()).forEach(this::submit);
            Files.deleteIfExists(queueFile());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        // a stop drops the next flush
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.schedule(this::flush, config.flushIntervalSeconds(), TimeUnit.SECONDS);
    }

    public static void validateConfig(Config config) {
        String key = !config.baseUrl().matches("https?://[^/\\s]+\\S*") ? "api.base-url" : config.serverId().isBlank() ? "api.server-id" : config.apiKey().isBlank() ? "api.api-key" : null;
        if (key != null) throw new IllegalArgumentException("Teltevik config " + key + " is missing or invalid");
    }

    public synchronized void submit(String json) {
        // Drops the oldest entry once the queue is full: with cap 3 and queue [a,b,c], submit d
        // gives [b,c,d]. A cap of zero or less still keeps the newest entry.
        if (queue.size() >= config.maximumLocalQueueSize()) queue.pollFirst();
        queue.addLast(json);
    }

    public synchronized int queued() { return queue.size(); }

    public Instant lastSuccess() { return lastSuccess; }

    public int failures() { return failures; }

    public void heartbeatAsync() { executor.execute(() -> post("/v1/heartbeat", "\"pluginVersion\":\"" + jsonEscape(config.pluginVersion()) + "\"")); }

    /**
     * Waits for any running task to end, then builds the new uploader, which first loads its own
     * queue file, and copies in this queue's unsent entries under the new cap.
     */
    public EventUploader reconfigure(Config next) {
        stop();
        EventUploader replacement = new EventUploader(next);
        queue.forEach(replacement::submit);
        return replacement;
    }

    public void close() {
        stop();
        drain();
        try {
            if (config.persistQueueToDisk() && queued() > 0) Files.write(queueFile(), queue);
        } catch (IOException error) {
            LOG.warning("Teltevik could not keep the queue: " + error);
        }
    }

    private void stop() {
        executor.shutdown();
        try {
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    private void flush() {
        boolean sent = drain();
        // A fully sent queue waits the flush interval and a failed post waits the retry interval;
        // Math.max turns a setting of 0 into a 1-second delay.
        if (!executor.isShutdown()) executor.schedule(this::flush, Math.max(1, sent ? config.flushIntervalSeconds() : config.retryIntervalSeconds()), TimeUnit.SECONDS);
    }

    private boolean drain() {
        // Stops at the first failed post and leaves that batch queued, so the next flush resends
        // it; returns true only once a batch comes back empty.
        for (List<String> batch; !(batch = batch()).isEmpty(); ) {
            if (!post("/v1/events", "\"events\":[" + String.join(",", batch) + "]")) return false;
            // by value: the cap may have dropped some meanwhile
            synchronized (this) { batch.forEach(queue::removeFirstOccurrence); }
        }
        return true;
    }

    /**
     * Copies the oldest entries without removing them, and takes at least one: a batch size of 2
     * with three queued gives the first two.
     */
    private synchronized List<String> batch() { return queue.stream().limit(Math.max(1, config.batchSize())).toList(); }

    private boolean post(String path, String members) {
        // For the heartbeat this gives {"serverId":"s1","pluginVersion":"1.0.0"}, so members must
        // already be valid JSON members.
        String body = "{\"serverId\":\"" + jsonEscape(config.serverId()) + "\"," + members + "}";
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(config.baseUrl() + path)).timeout(Duration.ofMillis(config.readTimeoutMs()))
                    .header("Content-Type", "application/json").header("Authorization", "Bearer " + config.apiKey()).POST(HttpRequest.BodyPublishers.ofString(body));
            if (!config.requestSigningSecret().isEmpty()) request.header("X-Signature", sign(body));
            int status = client.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
            if (status / 100 != 2) throw new IOException("HTTP " + status);
            lastSuccess = Instant.now();
            failures = 0;
            if (config.debug()) LOG.info("Teltevik sent " + path);
            return true;
        } catch (Exception error) {
            failures++;
            LOG.warning("Teltevik could not send " + path + ": " + error);
            return false;
        }
    }

    private String sign(String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(config.requestSigningSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }

    private Path queueFile() { return config.dataFolder().resolve("queue.jsonl"); }

    public static String jsonEscape(String value) {
        StringBuilder out = new StringBuilder();
        // Puts a backslash before quotes and backslashes and writes other characters below 0x20 as
        // a six-character unicode escape, so a"b becomes a\"b and a newline becomes backslash
        // u000a.
        for (char c : value.toCharArray()) out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return out.toString();
    }
}
