/*
 * Plays two world-cache jobs through the cache harness. One test lets the automatic schedule
 * announce a cache and follows it through teleport, the guardian battle, the claim and expiry. The
 * other drives the admin commands, from a refusal before op to a cancelall that leaves no signal
 * active. The class-wide start writes the c3 recipe and reloads, so both tests can spawn it.
 */
package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** World cache jobs C1 (the automatic schedule and a run's whole life) and C3 (admin commands, whose cancelall ends every run). */
class CacheScheduleJobsTest extends CacheHarness {
    @BeforeAll
    static void startProgram() {
        startCaches();
        // Written before the reload on the next line, which is what brings the recipe into the
        // running program.
        recipe("c3", 20000, "{}");
        run("console /caches reload");
    }

    @Test
    void c1_scheduledCacheLivesFromSignalToExpiry() {
        // This id's first roll is due at once (its hash is a multiple of the interval); the chance is 100%.
        recipe("c1_auto121264", 1000, "{\"title\":\"Falling Star\",\"schedule\":{\"intervalSeconds\":60,\"chancePercent\":100}}");
        // The reload after writing the recipe above is what puts c1 into the running schedule.
        run("login Cleo", "op Cleo 4", "console /caches reload");
        String event = event(until("Falling Star · Signal detected", "tick 20", "/caches list"), "Falling Star");
        saw(run("/caches tp " + event), "SKY DROP INBOUND\n  Falling Star");
        until("Falling Star · Guardians active", "tick 20", "/caches info " + event);
        saw(run("/caches challenge " + event, "battle win"), "GUARDIANS CLEARED");
        List<String> out = run("/caches claim " + event);
        saw(out, "REWARDS SECURED");
        saw(out, "[Cleo] inventory: [");
        saw(run("/caches info " + event), "Falling Star · Claimed");
        until("This event has expired", "tick 20", "/caches info " + event);
    }

    @Test
    void c3_adminsSpawnTeleportCancelPauseAndReload() throws Exception {
        // Ivy is not op yet, so the spawn subcommand is refused with an argument error.
        saw(run("login Ivy", "/caches spawn c3"), "Incorrect argument for command");
        List<String> out = run("op Ivy 4", "/caches disable", "/caches");
        saw(out, "Scheduling PAUSED");
        // Pausing is persisted: the settings file on disk must already hold enabled false.
        assertTrue(Files.readString(file("cache-settings.json")).contains("\"enabled\": false"));
        saw(run("/caches enable", "/caches"), "Scheduling ON");
        recipe("c3_new", 40000, "{}");
        saw(run("/caches reload", "/caches odds c3_new"), "REWARD ODDS");
        String event = event(run("/caches spawn c3"), "Cache announced");
        saw(run("/caches tp " + event), "SKY DROP INBOUND");
        saw(run("/caches cancel " + event), "This event was closed by an administrator.");
        // Two runs from different recipes are started, so cancelall is seen to end more than one
        // at once.
        out = run("/caches spawn c3", "/caches spawn c3_new", "/caches cancelall", "/caches");
        saw(out, "Cache announced");
        saw(out, "Active caches cancelled");
        saw(out, "No cache signals currently active.");
    }
}
