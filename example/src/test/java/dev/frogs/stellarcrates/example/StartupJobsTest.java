/*
 * Starts the program on an empty folder and checks that it writes config.yml and the starter
 * crate, and creates the SQLite database. It then completes one opening and, after the server
 * stops, reports its storage as stopped.
 */
package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** O1: the program on a server that never had it, then the server stopping. */
class StartupJobsTest extends JobHarness {
    @BeforeAll
    static void startProgram() {
        start();
    }

    @Test
    void o1_freshServerStartsWithDefaultsAndStopsCleanly() {
        assertTrue(Files.isRegularFile(file("config.yml")) && Files.isRegularFile(file("crates/starter.yml")));
        List<String> out = run("console /crates admin validate", "console /crates admin health");
        saw(out, "Validated StellarCrates revision");
        saw(out, "type=sqlite");
        assertTrue(Files.isRegularFile(file("data/stellar_crates.db")));
        saw(run("login O1", "console /crates admin grant O1 starter_credit 1", "/crates open starter"), "Opening complete.");
        // The health command still answers after stop, and it must show that storage has stopped.
        out = run("stop", "console /crates admin health");
        saw(out, "[server] stopped");
        saw(out, "storage={status=stopped}");
    }
}
