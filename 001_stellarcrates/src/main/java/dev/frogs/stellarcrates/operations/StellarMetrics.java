/*
 * Keeps process-wide counters for crate openings, component deliveries, claims and voucher
 * redemptions, plus a running total of opening time, each raised by a static call from other code.
 * snapshot reads every counter into an immutable map and derives an average opening time from it,
 * and prometheus renders that snapshot as text lines. Each counter is a separate atomic, so a
 * snapshot taken while other threads are counting may mix values read at slightly different
 * moments.
 */
package dev.frogs.stellarcrates.operations;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class StellarMetrics {
    private static final AtomicLong REQUESTED = new AtomicLong();
    private static final AtomicLong RESERVED = new AtomicLong();
    private static final AtomicLong ROLLED = new AtomicLong();
    private static final AtomicLong COMPLETED = new AtomicLong();
    private static final AtomicLong FAILED = new AtomicLong();
    private static final AtomicLong DELIVERED = new AtomicLong();
    private static final AtomicLong CLAIMS_CREATED = new AtomicLong();
    private static final AtomicLong CLAIMS_DELIVERED = new AtomicLong();
    private static final AtomicLong VOUCHERS = new AtomicLong();
    private static final AtomicLong TOTAL_OPENING_NANOS = new AtomicLong();

    private StellarMetrics() {
    }

    public static void requested() {
        REQUESTED.incrementAndGet();
    }

    public static void reserved() {
        RESERVED.incrementAndGet();
    }

    public static void rolled() {
        ROLLED.incrementAndGet();
    }

    /**
     * A startedNanos of zero or less still counts the opening but adds no time, which pulls the
     * average down; Math.max keeps a negative difference from reducing the total.
     */
    public static void completed(long startedNanos) {
        COMPLETED.incrementAndGet();
        if (startedNanos > 0) {
            TOTAL_OPENING_NANOS.addAndGet(Math.max(0L, System.nanoTime() - startedNanos));
        }
    }

    public static void failed() {
        FAILED.incrementAndGet();
    }

    public static void delivered() {
        DELIVERED.incrementAndGet();
    }

    public static void claimCreated() {
        CLAIMS_CREATED.incrementAndGet();
    }

    public static void claimDelivered() {
        CLAIMS_DELIVERED.incrementAndGet();
    }

    public static void voucherRedeemed() {
        VOUCHERS.incrementAndGet();
    }

    public static Map<String, Object> snapshot() {
        long completed = COMPLETED.get();
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("openingsRequested", REQUESTED.get());
        values.put("openingsReserved", RESERVED.get());
        values.put("openingsRolled", ROLLED.get());
        values.put("openingsCompleted", completed);
        values.put("openingsFailed", FAILED.get());
        values.put("componentsDelivered", DELIVERED.get());
        values.put("claimsCreated", CLAIMS_CREATED.get());
        values.put("claimsDelivered", CLAIMS_DELIVERED.get());
        values.put("vouchersRedeemed", VOUCHERS.get());
        // Example: 3 completed openings with 45_000_000 total nanos gives 45.0 ms / 3 = 15.0 ms;
        // with no completions it reports 0.0 instead of dividing by zero.
        values.put("averageOpeningMillis", completed == 0 ? 0D : (TOTAL_OPENING_NANOS.get() / 1_000_000D) / completed);
        // Map.copyOf does not keep insertion order, so callers, including prometheus, get the keys
        // in no fixed order.
        return Map.copyOf(values);
    }

    public static String prometheus() {
        Map<String, Object> values = snapshot();
        StringBuilder output = new StringBuilder();
        // Each entry becomes one line such as "stellarcrates_openings_requested 12".
        values.forEach((name, value) -> output.append("stellarcrates_").append(snake(name)).append(' ').append(value)
                .append('\n'));
        return output.toString();
    }

    // Converts camelCase metric names to snake_case for Prometheus.
    private static String snake(String value) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Trace: "averageOpeningMillis" gives "average_opening_millis"; any character that is
            // neither a letter nor a digit becomes an underscore.
            if (Character.isUpperCase(character)) {
                result.append('_').append(Character.toLowerCase(character));
            } else if (Character.isLetterOrDigit(character)) {
                result.append(Character.toLowerCase(character));
            } else {
                result.append('_');
            }
        }
        return result.toString().toLowerCase(Locale.ROOT);
    }
}
