package dev.frogs.stellarcrates.example;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientJobsTest extends JobHarness {
    @BeforeAll
    static void startProgram() {
        start();
    }

    @Test
    void explore() {
        String[] lines = System.getProperty("lines", "").split("\\|");
        List<String> out = run("login Alice client", "op Alice 4", "console /crates admin grant Alice starter_credit 20", "/crates");
        out.forEach(System.out::println);
    }
}
