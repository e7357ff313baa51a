/*
 * Runs one opening job against MariaDB and PostgreSQL. Each subclass's BeforeAll writes a
 * storage.yml for its backend, and the shared test checks the reported type, the balance left and
 * the stored history entry. Both database servers must be reachable at the local JDBC URLs given
 * below.
 */
package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.frogs.stellarcrates.api.StellarCratesApi;
import dev.frogs.stellarcrates.model.CrateModels;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * O9: the same job through each storage backend besides SQLite, the default that {@link StartupJobsTest} starts on.
 * The backend is chosen at start, so each backend is its own class (below); each run uses its own network scope, so
 * rows left in the shared databases never meet.
 */
abstract class StorageBackendsJobsTest extends JobHarness {
    static void startOn(String storage) {
        start(folder -> {
            installDefaults(folder);
            try {
                Files.writeString(file("storage.yml"), storage);
                String config = Files.readString(file("config.yml"));
                // Swapping the default network scope for a random one keeps this run's rows apart.
                // If config.yml lacks the exact text "network-scope: default", the replace changes
                // nothing.
                Files.writeString(file("config.yml"), config.replace("network-scope: default", "network-scope: t5-" + UUID.randomUUID()));
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        });
    }

    /**
     * The storage type name that the status output must report.
     */
    abstract String type();

    @Test
    void o9_openingIsStoredThroughTheBackend() {
        saw(run("console /crates admin storage status"), "type=" + type());
        // Credit trace: 3 granted, 2 openings at 1 each, 1 left. The history entry records the
        // pair as one opening with quantity 2.
        List<String> out = run("login O9", "console /crates admin grant O9 starter_credit 3", "/crates open starter 2", "/crates balance starter_credit");
        saw(out, "Opening complete.");
        saw(out, "[O9] stellar_crates:starter_credit: 1 (0 reserved)");
        CrateModels.PlayerView view = StellarCratesApi.view(host.player("O9").getUUID()).join();
        assertEquals(CrateModels.OpeningState.COMPLETED, view.history().get(0).state());
        assertEquals(2, view.history().get(0).quantity());
        saw(run("console /crates admin storage check"), "Storage check: ");
    }
}

class MariaDbStorageJobsTest extends StorageBackendsJobsTest {
    @BeforeAll
    static void startProgram() {
        startOn("type: mariadb\njdbc-url: jdbc:mysql://127.0.0.1:3306/test\nusername: root\n");
    }

    String type() {
        return "mariadb";
    }
}

class PostgresStorageJobsTest extends StorageBackendsJobsTest {
    @BeforeAll
    static void startProgram() {
        startOn("type: postgresql\njdbc-url: jdbc:postgresql://127.0.0.1:5432/test\nusername: postgres\n");
    }

    String type() {
        return "postgresql";
    }
}
