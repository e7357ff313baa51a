package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.frogs.stellarcrates.config.ConfigManager;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.fml.loading.FMLPaths;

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

    /** The program's own first-start install, then the files an admin adds. */
    protected static void installDefaults(Path folder) {
        FMLPaths.CONFIGDIR.set(folder);
        try {
            ConfigManager.ensureDefaults();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** Every text the open screen draws, with where it is drawn (first place only), as the player reads it. */
    protected static Map<String, int[]> drawn() {
        Map<String, int[]> seen = new LinkedHashMap<>();
        var screen = Minecraft.getInstance().screen;
        screen.render(new GuiGraphics(new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_ARGB), 1) {
            @Override
            public int drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
                seen.putIfAbsent(text, new int[] {x, y});
                return super.drawString(font, text, x, y, argb, shadow);
            }
        }, -1, -1, 0F);
        return seen;
    }

    protected static Path file(String relative) {
        return config.resolve("StellarCrates").resolve(relative);
    }
}
