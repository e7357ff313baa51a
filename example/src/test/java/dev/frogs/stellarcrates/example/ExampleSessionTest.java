package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The README's session: the program starts on a fresh config folder and both kinds of player use it. */
class ExampleSessionTest extends JobHarness {
    @BeforeAll
    static void startProgram() {
        start();
    }

    @Test
    void readmeSession() {
        List<String> out = run("login Alice client", "console /crates admin grant Alice starter_credit 2", "/crates");
        saw(out, "[screen] StellarCratesScreen");
        out = run("click 350 492");
        saw(out, "action=open");
        saw(out, "[Alice] inventory: [");
        out = run("login Bob", "/crates");
        saw(out, "[Bob] menu: StellarCrates");
        out = run("stop");
        saw(out, "[server] stopped");
        assertTrue(host.stopped());
    }
}
