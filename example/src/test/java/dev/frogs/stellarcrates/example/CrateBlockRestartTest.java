/*
 * Checks that a crate block attachment and its particle preset outlast a restart. Before this
 * class's host starts, firstRun launches the program in a child JVM on the same config folder. It
 * feeds the child commands that attach a block and set its particles, then stops it. The test then
 * hits and inspects the block in the new program.
 */
package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** W2 across a restart: a first program (its own JVM) attaches a block and stops; this one starts on the same folder. */
class CrateBlockRestartTest extends JobHarness {
    @BeforeAll
    static void startProgramAfterAnEarlierRun() {
        start(CrateBlockRestartTest::firstRun);
    }

    @Test
    void w2_attachmentAndItsParticlesSurviveARestart() {
        // The hit must be taken by the mod and must not break the block.
        List<String> out = run("login Bea", "hit 7 63 7");
        saw(out, "[Bea] hit was handled by a mod");
        never(out, "broke the block");
        out = run("op Bea 4", "look 7 63 7", "/crates admin block info", "/crates admin block count");
        saw(out, "[Bea] > Crate block 7, 63, 7 -> stellar_crates:starter");
        saw(out, "[Bea] > Particle preset: nebula_conservatory");
        // The count must be exactly 1, so the restart neither lost nor doubled the attachment.
        saw(out, "[Bea] > StellarCrates has 1 persistent crate block attachment(s).");
    }

    private static void firstRun(Path folder) {
        String lines = String.join("\n", "login Ada", "op Ada 4", "look 7 63 7", "/crates admin block attach stellar_crates:starter",
                "/crates admin block particle nebula_conservatory", "stop", "");
        try {
            // The child uses this JVM's java binary and class path. Standard error is merged into
            // output so the assert message shows everything it printed.
            Process first = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), Main.class.getName(), folder.toString())
                    .redirectErrorStream(true).start();
            // The empty last element ends the stop line with a newline, and closing stdin lets the
            // child see the end of its input.
            first.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
            first.getOutputStream().close();
            // All output is read before waiting, so the child cannot block on a full pipe; the
            // read ends when the child closes its output.
            String printed = new String(first.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            first.waitFor(60, TimeUnit.SECONDS);
            saw(printed.lines().toList(), "[Ada] > Applied particle preset nebula_conservatory");
            // If the child is still running after 60 seconds, exitValue throws instead of
            // returning a code.
            assertEquals(0, first.exitValue(), printed);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        } catch (InterruptedException interrupted) {
            throw new IllegalStateException(interrupted);
        }
    }
}
