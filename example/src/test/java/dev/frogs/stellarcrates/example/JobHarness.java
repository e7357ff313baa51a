package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Starts the program as the example does (both mods in the stand-in host, a fresh config folder)
 * and types lines into it. Each test class runs in its own JVM (see the pom), so it gets one start.
 */
public abstract class JobHarness {
    protected static ExampleHost host;
    protected static Path config;
    private static final List<String> OUTPUT = new ArrayList<>();

    protected static void start() {
        start(folder -> { });
    }

    /** Starts the program; {@code before} may write files into the fresh config folder first. */
    protected static void start(Consumer<Path> before) {
        try {
            config = Files.createTempDirectory("stellar-config");
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        before.accept(config);
        host = new ExampleHost(config, OUTPUT::add);
    }

    /** Types the lines and returns what came back. */
    protected static List<String> run(String... lines) {
        OUTPUT.clear();
        for (String line : lines) host.line(line);
        return List.copyOf(OUTPUT);
    }

    protected static String saw(List<String> output, String fragment) {
        for (String line : output) {
            if (line.contains(fragment)) return line;
        }
        return fail("Expected a line with \"" + fragment + "\" in:\n" + String.join("\n", output));
    }

    protected static void never(List<String> output, String fragment) {
        assertTrue(output.stream().noneMatch(line -> line.contains(fragment)),
                () -> "Did not expect \"" + fragment + "\" in:\n" + String.join("\n", output));
    }

    protected static Path file(String relative) {
        return config.resolve("StellarCrates").resolve(relative);
    }
}
