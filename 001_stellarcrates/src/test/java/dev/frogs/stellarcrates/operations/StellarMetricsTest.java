/*
 * Checks that the metrics counters and their Prometheus text agree. One test matches each exposed
 * line to the snapshot key it mirrors. The other works out the time a completion added to the
 * running average from snapshots taken before and after.
 */
package dev.frogs.stellarcrates.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The counters behind admin metrics and the Prometheus text other mods read. */
class StellarMetricsTest {
    @Test
    void prometheusTextHasEveryCounterInSnakeCaseWithItsValue() {
        // Other tests may already have moved the counters, so values are compared with a snapshot
        // rather than with fixed numbers.
        StellarMetrics.requested();
        StellarMetrics.claimCreated();
        Map<String, Object> snapshot = StellarMetrics.snapshot();
        // Splits each line at spaces into a name and a value. toMap throws on a repeated name, so
        // the text must hold one line per metric.
        Map<String, String> lines = StellarMetrics.prometheus().lines()
                .collect(Collectors.toMap(line -> line.split(" ")[0], line -> line.split(" ")[1]));
        // Snapshot values are compared as strings, so the text must print each number as
        // String.valueOf does.
        assertEquals(Map.of("stellarcrates_openings_requested", "openingsRequested", "stellarcrates_openings_reserved", "openingsReserved",
                "stellarcrates_openings_rolled", "openingsRolled", "stellarcrates_openings_completed", "openingsCompleted",
                "stellarcrates_openings_failed", "openingsFailed", "stellarcrates_components_delivered", "componentsDelivered",
                "stellarcrates_claims_created", "claimsCreated", "stellarcrates_claims_delivered", "claimsDelivered",
                "stellarcrates_vouchers_redeemed", "vouchersRedeemed", "stellarcrates_average_opening_millis", "averageOpeningMillis")
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> String.valueOf(snapshot.get(entry.getValue())))), lines);
    }

    @Test
    void averageOpeningTimeCountsACompletionWithoutAStartAsZeroMillis() {
        Map<String, Object> before = StellarMetrics.snapshot();
        StellarMetrics.completed(System.nanoTime() - 40_000_000L);
        // A start of 0 counts as zero milliseconds, not as the whole nanoTime span.
        StellarMetrics.completed(0L);
        Map<String, Object> after = StellarMetrics.snapshot();
        long completed = (long) after.get("openingsCompleted");
        assertEquals((long) before.get("openingsCompleted") + 2, completed);
        // Added time is the average after times the count after, minus the average before times
        // the count before. For example, an average of 10 over 3 becoming 14 over 5 gives 70 − 30
        // = 40 ms.
        double added = (double) after.get("averageOpeningMillis") * completed
                - (double) before.get("averageOpeningMillis") * (completed - 2);
        // This is the 40 ms completion plus the zero one, with slack for slow runs.
        assertTrue(added >= 40 && added < 1_000, "added " + added + " ms");
    }
}
