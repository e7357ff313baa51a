/*
 * Sends JSON event notifications to HTTP endpoints read from webhooks.yml. start clamps the
 * settings, checks each endpoint through SecurityPolicy and publishes one immutable State holding
 * the endpoints, a two-thread bounded executor and an HttpClient. emit builds and filters a
 * payload and queues one delivery task for each matching endpoint, and deliver posts it with
 * retries. The volatile state is swapped as a whole, so emit and diagnostics read one consistent
 * snapshot without locking, while the synchronized start and stop replace it. The sent, failed and
 * rejected counters keep counting across restarts.
 */
package dev.frogs.stellarcrates.operations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.frogs.stellarcrates.StellarCrates;
import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.security.SecurityPolicy;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

public final class WebhookDispatcher {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final AtomicLong SENT = new AtomicLong();
    private static final AtomicLong FAILED = new AtomicLong();
    private static final AtomicLong REJECTED = new AtomicLong();
    /**
     * Stays disabled until start completes successfully, so emit does nothing before
     * configuration.
     */
    private static volatile State state = State.disabled();

    private WebhookDispatcher() {
    }

    public static synchronized void start(CrateModels.SecurityConfig security) {
        // Stopping first means a reload never leaves the previous executor running beside the new
        // one.
        stop();
        try {
            Map<String, Object> root = ConfigManager.auxiliary("webhooks.yml");
            if (!bool(root.get("enabled"), false)) {
                state = State.disabled();
                return;
            }
            // Example: a queue-capacity of 10 is raised to 64, and a value such as "abc" falls
            // back to 1024.
            int capacity = integer(root.get("queue-capacity"), 1024, 64, 65_536);
            int connectTimeout = integer(root.get("connect-timeout-seconds"), 5, 1, 60);
            int requestTimeout = integer(root.get("request-timeout-seconds"), 10, 1, 120);
            int attempts = integer(root.get("maximum-attempts"), 5, 1, 8);
            boolean redact = bool(root.get("redact-player-identifiers"), true);
            List<Endpoint> endpoints = endpoints(root.get("endpoints"), security);
            if (endpoints.isEmpty()) {
                state = State.disabled();
                StellarCrates.LOGGER.warn("Webhooks are enabled but no valid endpoints were configured");
                return;
            }
            // Two fixed workers drain a bounded queue; tasks that do not fit, or arrive after
            // shutdown, go to the handler that only counts them, so execute does not throw for
            // them. Daemon threads do not keep the JVM alive.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    2,
                    2,
                    30,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(capacity),
                    runnable -> {
                        Thread thread = new Thread(runnable, "StellarCrates-Webhooks");
                        thread.setDaemon(true);
                        return thread;
                    },
                    (runnable, ignored) -> REJECTED.incrementAndGet());
            // Redirects are never followed, so a request only reaches the checked URI; a 3xx reply
            // falls into the non-retried failure path in deliver.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(connectTimeout))
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .build();
            // State is published only after every part is built; any exception instead leaves the
            // dispatcher disabled.
            state = new State(true, endpoints, executor, client, Duration.ofSeconds(requestTimeout), attempts, redact);
        } catch (Exception exception) {
            state = State.disabled();
            StellarCrates.LOGGER.error("Webhook configuration was disabled safely", exception);
        }
    }

    public static void emit(String event, Map<String, ?> fields) {
        // Reading the volatile field once keeps this whole call on one state even if start or stop
        // swaps it meanwhile.
        State current = state;
        if (!current.enabled || current.executor == null) {
            return;
        }
        String normalized = normalizeEvent(event);
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("event", normalized);
        payload.put("timestamp", System.currentTimeMillis());
        // Caller fields are added after these keys, so a field named "event", "timestamp" or
        // "revision" replaces the value set here.
        payload.put("revision", ConfigManager.snapshot().revision());
        if (fields != null) {
            fields.forEach((key, value) -> {
                String clean = key == null ? "" : key.trim();
                if (clean.isBlank() || clean.length() > 80) {
                    return;
                }
                // Matching is a case-insensitive substring test, so "PlayerName" and "targetUuid"
                // are dropped, while "ip" must match exactly, so "tip" is kept.
                String lower = clean.toLowerCase(Locale.ROOT);
                // Drops fields that may identify a player when redaction is on.
                if (current.redact && (lower.contains("player") || lower.contains("uuid") || lower.contains("address") || lower.equals("ip"))) {
                    return;
                }
                payload.put(clean, sanitize(value));
            });
        }
        String json = GSON.toJson(payload);
        // An oversized payload counts as one failure in total, not one per endpoint, and nothing
        // is sent.
        if (json.length() > 65_536) {
            FAILED.incrementAndGet();
            return;
        }
        for (Endpoint endpoint : current.endpoints) {
            // An endpoint with an empty event set receives every event.
            if (!endpoint.events.isEmpty() && !endpoint.events.contains(normalized)) {
                continue;
            }
            try {
                // The task captures this state, so all its retries use the client and settings in
                // force when the event was emitted.
                current.executor.execute(() -> deliver(current, endpoint, json));
            } catch (RuntimeException exception) {
                REJECTED.incrementAndGet();
            }
        }
    }

    public static Map<String, Object> diagnostics() {
        State current = state;
        return Map.of(
                "enabled", current.enabled,
                "endpoints", current.endpoints.size(),
                "queueDepth", current.executor == null ? 0 : current.executor.getQueue().size(),
                "sent", SENT.get(),
                "failed", FAILED.get(),
                "rejected", REJECTED.get());
    }

    public static synchronized void stop() {
        State current = state;
        // Disabling before shutdown makes new emit calls return early; workers get three seconds
        // to finish, then are interrupted, which deliver notices and stops retrying.
        state = State.disabled();
        if (current.executor != null) {
            current.executor.shutdown();
            try {
                if (!current.executor.awaitTermination(3, TimeUnit.SECONDS)) {
                    current.executor.shutdownNow();
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                current.executor.shutdownNow();
            }
        }
    }

    // Retries server errors, rate limits and I/O failures with exponential backoff.
    private static void deliver(State current, Endpoint endpoint, String json) {
        for (int attempt = 1; attempt <= current.attempts; attempt++) {
            try {
                // A fresh request is built on every attempt from the same JSON body.
                HttpRequest request = HttpRequest.newBuilder(endpoint.uri)
                        .timeout(current.requestTimeout)
                        .header("Content-Type", "application/json; charset=utf-8")
                        .header("User-Agent", "StellarCrates/1")
                        .POST(HttpRequest.BodyPublishers.ofString(json))
                        .build();
                HttpResponse<Void> response = current.client.send(request, HttpResponse.BodyHandlers.discarding());
                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    SENT.incrementAndGet();
                    return;
                }
                // Statuses below 500 other than 429, such as 400 or a redirect, end retries at
                // once; 5xx and 429 fall through to the backoff.
                if (response.statusCode() < 500 && response.statusCode() != 429) {
                    break;
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ignored) {
            }
            if (attempt < current.attempts) {
                // Delays run 1, 2, 4, 8, 16 seconds, then 1 << 5 = 32 is capped at 30, so eight
                // attempts wait 1, 2, 4, 8, 16, 30, 30.
                long delay = Math.min(30L, 1L << Math.min(5, attempt - 1));
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(delay));
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
        }
        // Reached on every path that does not get a 2xx, including interruption, so each failed
        // endpoint delivery counts once.
        FAILED.incrementAndGet();
    }

    private static List<Endpoint> endpoints(Object raw, CrateModels.SecurityConfig security) {
        // A missing or non-list value yields no endpoints, which start treats as disabled.
        if (!(raw instanceof List<?> list)) {
            return List.of();
        }
        List<Endpoint> endpoints = new ArrayList<>();
        for (Object value : list) {
            try {
                if (value instanceof String url) {
                    // A plain URL string subscribes that endpoint to every event.
                    endpoints.add(new Endpoint(SecurityPolicy.validateWebhook(security, url), Set.of()));
                } else if (value instanceof Map<?, ?> map) {
                    Object url = map.get("url");
                    if (url == null) {
                        continue;
                    }
                    Set<String> events = new LinkedHashSet<>();
                    Object configuredEvents = map.get("events");
                    if (configuredEvents instanceof List<?> values) {
                        // Event names go through the same normalization as emit, so configured
                        // names compare equal to emitted ones.
                        values.stream().map(String::valueOf).map(WebhookDispatcher::normalizeEvent).forEach(events::add);
                    }
                    endpoints.add(new Endpoint(SecurityPolicy.validateWebhook(security, String.valueOf(url)), Set.copyOf(events)));
                }
            } catch (IllegalArgumentException exception) {
                StellarCrates.LOGGER.warn("Rejected unsafe StellarCrates webhook endpoint: {}", exception.getMessage());
            }
        }
        return List.copyOf(endpoints);
    }

    private static Object sanitize(Object value) {
        // Null, numbers and booleans pass through so Gson writes them as JSON values rather than
        // strings.
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // Null characters and line breaks become spaces before the result is cut to 1000
        // characters.
        String clean = String.valueOf(value).replace('\0', ' ').replace('\r', ' ').replace('\n', ' ').trim();
        return clean.substring(0, Math.min(1_000, clean.length()));
    }

    private static String normalizeEvent(String event) {
        // Example: " Crate Opened! " becomes "crate_opened_"; a null or all-whitespace name
        // becomes "unknown"; the result is cut to 80 characters.
        String clean = event == null ? "unknown" : event.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        if (clean.isBlank()) {
            clean = "unknown";
        }
        return clean.substring(0, Math.min(80, clean.length()));
    }

    private static boolean bool(Object raw, boolean fallback) {
        // Non-boolean values are parsed as text, so "TRUE" is true but "yes" or 1 is false.
        return raw == null ? fallback : raw instanceof Boolean value ? value : Boolean.parseBoolean(String.valueOf(raw));
    }

    private static int integer(Object raw, int fallback, int minimum, int maximum) {
        try {
            // Decimals truncate, so 2.9 becomes 2; null or unparseable text, including integers
            // too large to parse, throws and returns the fallback, while an in-range parse is
            // clamped.
            int value = raw instanceof Number number ? number.intValue() : Integer.parseInt(String.valueOf(raw));
            return Math.max(minimum, Math.min(maximum, value));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private record Endpoint(URI uri, Set<String> events) {
    }

    private record State(
            boolean enabled,
            List<Endpoint> endpoints,
            ThreadPoolExecutor executor,
            HttpClient client,
            Duration requestTimeout,
            int attempts,
            boolean redact) {
        static State disabled() {
            // The disabled state has an empty endpoint list and a null executor, which emit,
            // diagnostics and stop each check before use.
            return new State(false, List.of(), null, null, Duration.ofSeconds(10), 1, true);
        }
    }
}
