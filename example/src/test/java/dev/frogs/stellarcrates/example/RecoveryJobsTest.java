/*
 * Checks that an opening whose delivery is cut off is finished later: once when the player logs
 * back in, and once by the periodic pass after its row is old enough. The start hook builds a
 * crate whose bundle holds a custom reward together with starter_reward. The handler for that
 * custom reward always throws an Error. The test then ages the stuck row directly in the SQLite
 * file, so it needs no real waiting.
 */
package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.frogs.stellarcrates.api.StellarCratesApi;
import dev.frogs.stellarcrates.model.CrateModels;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** O2: openings cut off between roll and delivery are finished at login and by the periodic pass. */
class RecoveryJobsTest extends JobHarness {
    @BeforeAll
    static void startProgram() {
        start(folder -> {
            installDefaults(folder);
            ApiAndOperationsJobsTest.reward("o2_crash", "type: custom\nprovider: t5:o2");
            ApiAndOperationsJobsTest.reward("o2_bundle", "type: composite\nchildren: [o2_crash, starter_reward]");
            ApiAndOperationsJobsTest.crate("o2", "o2_bundle", "");
        });
        // The delivery dies the way a stopping server cuts it off: nothing after it runs.
        StellarCratesApi.registerRewardHandler("t5:o2", (player, reward) -> {
            throw new Error("server stopped mid-delivery");
        });
    }

    @Test
    void o2_interruptedOpeningsResumeAtLoginAndPeriodically() throws SQLException {
        // The throw stops delivery after the opening is paid, so the player sees a failure and no
        // items before logging out.
        List<String> out = run("login O2", "console /crates admin grant O2 t5_credit 1", "/crates open o2", "logout O2");
        saw(out, "Opening failed safely");
        never(out, "[O2] inventory");
        out = run("login O2");
        // Logging in again finishes the opening, delivers the diamond and leaves one claim in the
        // player's view.
        saw(out, "[O2] StellarCrates » A committed crate opening was recovered safely.");
        saw(out, "[O2] inventory: [1 Starter Diamond]");
        assertEquals("COMPLETED claims=1", state("O2"));
        // 1200 ticks are one minute at 20 ticks per second, and the row is not yet old enough, so
        // no recovery shows.
        out = run("login O2Late", "console /crates admin grant O2Late t5_credit 1", "/crates open o2", "tick 1200");
        never(out, "[O2Late] inventory");
        // Two minutes pass (stale-reservation-seconds is 60), then the periodic pass finds it.
        try (Connection database = DriverManager.getConnection("jdbc:sqlite:" + file("data/stellar_crates.db"));
                var stale = database.prepareStatement("UPDATE sc_openings SET updated_at=updated_at-? WHERE state=?")) {
            stale.setLong(1, 120_000L);
            stale.setString(2, "DELIVERING");
            stale.executeUpdate();
        }
        // The next minute of ticks includes a periodic pass, which now finds the aged row and
        // completes it.
        out = run("tick 1200");
        saw(out, "[O2Late] StellarCrates » A committed crate opening was recovered safely.");
        saw(out, "[O2Late] inventory: [1 Starter Diamond]");
        assertEquals("COMPLETED claims=1", state("O2Late"));
    }

    private static String state(String name) {
        // join waits for the stored view. Each player here opened once, so history entry 0 is that
        // single opening.
        CrateModels.PlayerView view = StellarCratesApi.view(host.player(name).getUUID()).join();
        return view.history().get(0).state() + " claims=" + view.claims().size();
    }
}
