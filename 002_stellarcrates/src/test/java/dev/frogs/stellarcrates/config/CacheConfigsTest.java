/*
 * Tests CacheConfigs against one temporary config folder that is filled with defaults and loaded
 * once for the whole class. Each test then changes the shared recipe table or the global settings
 * and checks both the in-memory value and the file on disk.
 */
package dev.frogs.stellarcrates.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellarcrates.cache.CacheDefinition;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Publishing recipes and global settings from the studio, and reloading recipe files. */
class CacheConfigsTest {
    /**
     * The tests share this static state, so a later test sees any settings an earlier one changed.
     */
    @BeforeAll
    static void freshFolder() throws Exception {
        FMLPaths.CONFIGDIR.set(Files.createTempDirectory("cache-configs"));
        CacheConfigs.ensureDefaults();
        CacheConfigs.reload();
    }

    @Test
    void publishingNeedsAnUnusedIdOrTheRevisionTheDraftCameFrom() throws Exception {
        // The draft is a copy taken together with the revision it was made from, so its edits are
        // checked against that revision.
        CacheDefinition draft = CacheConfigs.copy(CacheConfigs.all().get("sky_cache"));
        String drafted = CacheConfigs.revision("sky_cache");
        // sky_cache already exists, so publishing with an empty revision is refused.
        assertThrows(IllegalArgumentException.class, () -> CacheConfigs.save(draft, "", true));
        draft.title = "Edited Cache";
        // Passing the revision the draft came from lets the save through and writes the JSON file
        // under the cache ID.
        CacheConfigs.save(draft, drafted, false);
        assertEquals("Edited Cache", CacheConfigs.all().get("sky_cache").title);
        assertTrue(Files.readString(ConfigManager.root().resolve("caches/sky_cache.json")).contains("Edited Cache"));
        draft.title = "Lost Edit";
        // The earlier save moved the revision on, so the same drafted revision is now stale and is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> CacheConfigs.save(draft, drafted, false));
    }

    @Test
    void globalSettingsTakeTheStudioPathAndRefuseStaleOrOutOfRangeValues() throws Exception {
        String seen = CacheConfigs.settingsHash();
        // The hash read before this update is what makes the write count as current.
        CacheConfigs.updateSetting("system.maxActive", 5, seen);
        assertEquals(5, CacheConfigs.maxActive);
        // The first update changed the settings, so the hash in seen is stale here.
        assertThrows(IllegalArgumentException.class, () -> CacheConfigs.updateSetting("maxActive", 6, seen));
        assertThrows(IllegalArgumentException.class, () -> CacheConfigs.updateSetting("maxGuardians", 0, CacheConfigs.settingsHash()));
        assertThrows(IllegalArgumentException.class, () -> CacheConfigs.updateSetting("system.enabled", 1, CacheConfigs.settingsHash()));
        CacheConfigs.setEnabled(false);
        // Changing only the field in memory shows that reload reads the persisted value, which
        // setEnabled wrote.
        CacheConfigs.enabled = true;
        CacheConfigs.reload();
        assertEquals(false, CacheConfigs.enabled);
        assertEquals(5, CacheConfigs.maxActive);
    }

    @Test
    void aRecipeFileNotNamedByItsIdKeepsThePublishedTable() throws Exception {
        var published = CacheConfigs.all();
        Path stray = ConfigManager.root().resolve("caches/stray.json");
        Files.writeString(stray, CacheConfigs.JSON.toJson(CacheConfigs.all().get("sky_cache")));
        try {
            // A reload that finds a file whose name differs from the ID inside it fails with this
            // exact message.
            String refused = assertThrows(IllegalArgumentException.class, CacheConfigs::reload).getMessage();
            assertEquals("stray.json: File name must be the cache ID", refused);
            // The published map object is unchanged, so a failed reload leaves the earlier table
            // in place.
            assertSame(published, CacheConfigs.all());
        } finally {
            // The stray file is removed even if an assertion fails, because other tests reload
            // from the same folder.
            Files.delete(stray);
        }
    }
}
