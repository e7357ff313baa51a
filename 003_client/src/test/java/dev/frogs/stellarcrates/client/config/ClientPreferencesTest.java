/*
 * Checks ClientPreferences against a JSON file in a temporary config folder: missing, partial and
 * broken files, the setters, reset and the volume mix. Every test works on the same file and the
 * same static preferences, so a test that depends on starting values first calls resetDefaults or
 * rewrites the file and calls load. saved re-reads the file from disk after each step, which shows
 * that load and each setter used here write it straight away.
 */
package dev.frogs.stellarcrates.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The preferences file: defaults, normalising what is stored, recovery from bad files, saving and the volume mix. */
class ClientPreferencesTest {
    /**
     * Path of the preferences file inside the temporary folder, set once and shared by all tests.
     */
    private static Path file;

    /**
     * Runs once for the class, before any test touches ClientPreferences, so that the temporary
     * folder is the one it picks up.
     */
    @BeforeAll
    static void configFolder() throws IOException {
        // Before ClientPreferences loads: it fixes its file from the config folder then.
        FMLPaths.CONFIGDIR.set(Files.createTempDirectory("client-config"));
        file = FMLPaths.CONFIGDIR.get().resolve("stellar_crates_client.json");
    }

    @Test
    void missingFileIsWrittenWithDefaults() throws IOException {
        ClientPreferences.resetDefaults();
        // resetDefaults has just saved, so the file exists to delete, and load then finds no file
        // and must create it.
        Files.delete(file);
        ClientPreferences.load();
        JsonObject saved = saved();
        // 13 keys means every preference was written out, not only the ones that were changed.
        assertEquals(13, saved.size());
        assertFalse(saved.get("reducedMotion").getAsBoolean());
        assertTrue(saved.get("localSounds").getAsBoolean() && saved.get("showOdds").getAsBoolean());
        assertEquals(0.85F, saved.get("openingVolume").getAsFloat());
        assertEquals(0.8F, ClientPreferences.uiVolume());
    }

    @Test
    void storedValuesAreKeptClampedAndCompleted() throws IOException {
        // Mixes a kept boolean, a volume too high, a volume too low, a NaN and an in-range value,
        // and leaves every other key out.
        Files.writeString(file, "{\"reducedMotion\": true, \"openingTicks\": false, \"masterVolume\": 1.4, \"uiVolume\": -0.2,"
                + " \"menuVolume\": NaN, \"rarityVolume\": 0.3}");
        ClientPreferences.load();
        assertTrue(ClientPreferences.reducedMotion());
        assertFalse(ClientPreferences.openingTicks());
        assertTrue(ClientPreferences.rarityCues());
        // 1.4 becomes 1, -0.2 becomes 0, NaN ends up as 1, the absent openingVolume takes its
        // default of 0.85 and 0.3 is kept.
        assertEquals(List.of(1F, 0F, 1F, 0.85F, 0.3F), List.of(ClientPreferences.masterVolume(), ClientPreferences.uiVolume(),
                ClientPreferences.menuVolume(), ClientPreferences.openingVolume(), ClientPreferences.rarityVolume()));
        JsonObject saved = saved();
        // Loading writes the file back, completed with the missing keys and holding the clamped
        // values.
        assertEquals(13, saved.size());
        assertEquals(1F, saved.get("masterVolume").getAsFloat());
        assertEquals(0F, saved.get("uiVolume").getAsFloat());
        assertFalse(saved.get("openingTicks").getAsBoolean());
    }

    @Test
    void unreadableFileIsReplacedByDefaults() throws IOException {
        // A syntax error, a JSON array instead of an object, an empty file and a value of the
        // wrong type each count as unreadable.
        for (String content : List.of("not json {", "[1, 2]", "", "{\"masterVolume\": \"loud\"}")) {
            // Sets a non-default value first, so the assertion shows that load replaced it rather
            // than leaving it in place.
            ClientPreferences.compactMode(true);
            Files.writeString(file, content);
            ClientPreferences.load();
            assertFalse(ClientPreferences.compactMode(), content);
            assertTrue(ClientPreferences.localSounds(), content);
            assertEquals(13, saved().size(), content);
        }
    }

    @Test
    void settersSaveAtOnceAndClampVolumes() throws IOException {
        ClientPreferences.resetDefaults();
        ClientPreferences.openingVolume(2F);
        // Negative infinity is not clamped to 0: it is saved as 1.
        ClientPreferences.rarityVolume(Float.NEGATIVE_INFINITY);
        ClientPreferences.compactMode(true);
        JsonObject saved = saved();
        assertEquals(1F, saved.get("openingVolume").getAsFloat());
        assertEquals(1F, saved.get("rarityVolume").getAsFloat());
        assertTrue(saved.get("compactMode").getAsBoolean());
        // resetDefaults also saves, which the re-read below shows.
        ClientPreferences.resetDefaults();
        saved = saved();
        assertEquals(0.85F, saved.get("openingVolume").getAsFloat());
        assertFalse(saved.get("compactMode").getAsBoolean());
    }

    @Test
    void effectiveVolumeIsRequestTimesMasterTimesChannel() {
        ClientPreferences.resetDefaults();
        ClientPreferences.masterVolume(0.5F);
        // 0.5 request × 0.5 master × 0.85 opening channel = 0.2125.
        assertEquals(0.2125F, ClientPreferences.effectiveVolume(ClientPreferences.SoundChannel.OPENING, 0.5F), 1e-6F);
        // The request is capped at 1: 1 × 0.5 × 0.85 = 0.425, not 1.5 × 0.5 × 0.85 = 0.6375.
        assertEquals(0.425F, ClientPreferences.effectiveVolume(ClientPreferences.SoundChannel.OPENING, 1.5F), 1e-6F);
        // A null channel gives 1 × 0.5 × 0.8, which matches the default UI volume of 0.8.
        assertEquals(0.4F, ClientPreferences.effectiveVolume(null, 1F), 1e-6F);
        ClientPreferences.localSounds(false);
        // With localSounds off the result is 0 whatever the request.
        assertEquals(0F, ClientPreferences.effectiveVolume(ClientPreferences.SoundChannel.RARITY, 1F));
        // Puts localSounds and the master volume back, so later tests start from defaults.
        ClientPreferences.resetDefaults();
    }

    private static JsonObject saved() throws IOException {
        // Throws if the file does not hold a JSON object, so every call also checks the file's
        // shape.
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
