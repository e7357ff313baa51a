/*
 * Exercises WebhookDispatcher against a local HttpServer that records each request as "path body"
 * and answers with the next queued status, or 204 once the queue is empty. Setup points the config
 * directory at a temporary folder and writes security.yml and webhooks.yml into it. It then
 * reloads ConfigManager and starts the dispatcher with the snapshot's security settings, so every
 * emit in the tests reaches this listener. The two tests share the static queues and the
 * dispatcher's cumulative "sent" and "failed" counters. For that reason each test reads the
 * counters first and waits on deltas rather than absolute values.
 */
package dev.frogs.stellarcrates.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.frogs.stellarcrates.config.ConfigManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** webhooks.yml delivery: which answers are retried, which events reach an endpoint, what a body may carry. */
class WebhookDispatcherTest {
    /**
     * Holds one "path body" string per request received, in arrival order; the retry test clears
     * it so later reads start empty.
     */
    private static final LinkedBlockingQueue<String> REQUESTS = new LinkedBlockingQueue<>();
    /**
     * Status codes consumed one per request, which lets a test script a sequence such as 429 then
     * 204 for one event's attempts.
     */
    private static final LinkedBlockingQueue<Integer> ANSWERS = new LinkedBlockingQueue<>();
    private static HttpServer listener;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back when building the endpoint URLs.
        listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/", exchange -> {
            REQUESTS.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Integer status = ANSWERS.poll();
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status == null ? 204 : status, -1);
            exchange.close();
        });
        listener.start();
        // The config directory must be set before ensureDefaults, or the defaults and the files
        // below would land in the real config folder.
        FMLPaths.CONFIGDIR.set(Files.createTempDirectory("stellar-webhooks"));
        ConfigManager.ensureDefaults();
        String base = "http://127.0.0.1:" + listener.getAddress().getPort();
        Files.writeString(ConfigManager.root().resolve("security.yml"), "webhook-host-allowlist: [127.0.0.1]\n");
        // With maximum-attempts 2 an event gets at most one retry; /all takes every event, /opened
        // only Opening.Completed, and the third host is outside the allowlist written above.
        Files.writeString(ConfigManager.root().resolve("webhooks.yml"), "enabled: true\nmaximum-attempts: 2\nendpoints:\n  - "
                + base + "/all\n  - {url: " + base + "/opened, events: [Opening.Completed]}\n  - https://elsewhere.example.com/hook\n");
        assertTrue(ConfigManager.reload(new MinecraftServer()).valid());
        WebhookDispatcher.start(ConfigManager.snapshot().security());
    }

    @AfterAll
    static void stop() {
        WebhookDispatcher.stop();
        listener.stop(0);
    }

    @Test
    void serverErrorsAndRateLimitsAreRetriedClientErrorsAreNot() throws InterruptedException {
        // Only the two loopback endpoints count; the host missing from webhook-host-allowlist is
        // dropped.
        assertEquals(2, WebhookDispatcher.diagnostics().get("endpoints"));
        long sent = count("sent");
        long failed = count("failed");
        // A 429 is retried and the 204 on the second attempt counts the event as sent once.
        ANSWERS.addAll(List.of(429, 204));
        WebhookDispatcher.emit("claim.created", Map.of("claim", "c1"));
        await("sent", sent + 1);
        // Two 5xx answers use up both attempts, so the event ends as a single failure.
        ANSWERS.addAll(List.of(503, 502));
        WebhookDispatcher.emit("claim.created", Map.of("claim", "c2"));
        await("failed", failed + 1);
        // A 404 is not retried: one request, and failed rises straight away.
        ANSWERS.add(404);
        WebhookDispatcher.emit("claim.created", Map.of("claim", "c3"));
        await("failed", failed + 2);
        List<String> paths = new ArrayList<>();
        // Keeps the path and trailing space before the JSON body, then appends the claim id pulled
        // out by the regex, giving entries such as "/all c1".
        REQUESTS.forEach(request -> paths.add(request.substring(0, request.indexOf("{\"event\"")) + request.replaceAll(".*\"claim\":\"(c\\d)\".*", "$1")));
        // Five requests: two for c1, two for c2 and one for c3, all to /all, because /opened does
        // not take claim.created.
        assertEquals(List.of("/all c1", "/all c1", "/all c2", "/all c2", "/all c3"), paths);
        REQUESTS.clear();
    }

    @Test
    void endpointsGetTheirEventsWithoutPlayerFieldsAndNothingOversized() throws InterruptedException {
        long sent = count("sent");
        long failed = count("failed");
        // The padded, mixed-case name still has to match /opened's Opening.Completed filter, and
        // the player, playerName and ip fields must be stripped.
        WebhookDispatcher.emit(" Opening.Completed ", Map.of("opening", "o1", "player", "8a3f", "playerName", "Alice",
                "ip", "10.0.0.1", "note", "two\nlines"));
        await("sent", sent + 2);
        List<String> bodies = new ArrayList<>(List.of(REQUESTS.take(), REQUESTS.take()));
        // Sorting puts "/all ..." before "/opened ..." whatever order the two deliveries arrived
        // in.
        bodies.sort(null);
        assertEquals("/all", bodies.get(0).split(" ")[0]);
        assertEquals("/opened", bodies.get(1).split(" ")[0]);
        for (String body : bodies) {
            // The event name arrives trimmed and lower-cased, and the newline inside the note
            // becomes a space.
            assertTrue(body.contains("\"event\":\"opening.completed\"") && body.contains("\"note\":\"two lines\""), body);
            assertTrue(!body.contains("player") && !body.contains("Alice") && !body.contains("10.0.0.1"), body);
        }
        Map<String, Object> huge = new LinkedHashMap<>();
        // Seventy fields of 1,000 characters give a body of roughly 70 KB.
        for (int index = 0; index < 70; index++) huge.put("field" + index, "x".repeat(1_000));
        WebhookDispatcher.emit("claim.created", huge);
        // No await here: the oversized event is counted as failed during emit itself, without any
        // request being sent.
        assertEquals(failed + 1, count("failed"));
        WebhookDispatcher.emit("claim.created", Map.of("claim", "c4"));
        await("sent", sent + 3);
        assertTrue(REQUESTS.take().startsWith("/all "));
        // Only the c4 request arrived, confirming that the oversized event produced nothing.
        assertNull(REQUESTS.poll(100, TimeUnit.MILLISECONDS));
    }

    private static long count(String counter) {
        return ((Number) WebhookDispatcher.diagnostics().get(counter)).longValue();
    }

    private static void await(String counter, long value) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, then asserts the exact value, so a counter that
        // overshoots fails too.
        for (int waited = 0; count(counter) < value && waited < 10_000; waited += 10) Thread.sleep(10);
        assertEquals(value, count(counter));
    }
}
