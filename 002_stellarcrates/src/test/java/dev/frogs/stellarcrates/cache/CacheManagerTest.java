/*
 * Tests CacheManager start and stop around state on disk, and the scheduler's rolls. The first
 * test builds a bare server in a temporary config directory with a schedule file it treats as
 * corrupt and a tagged leftover entity. The second uses LiveCaches and two scheduled definitions
 * to see which due roll spawns a run. stop runs after each test so the service starts fresh every
 * time.
 */
package dev.frogs.stellarcrates.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.frogs.stellarcrates.config.CacheConfigs;
import dev.frogs.stellarcrates.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Starting and stopping the cache service, and the scheduler's rolls. */
class CacheManagerTest {
    @AfterEach
    void stop() {
        CacheManager.stop();
    }

    @Test
    void aCorruptScheduleFileOnlyResetsTheDeadlinesAndLeftoversAreStillRemoved() throws Exception {
        // Points config at a new temp directory, so the schedule file written next is the only
        // state present.
        FMLPaths.CONFIGDIR.set(Files.createTempDirectory("caches"));
        Path schedules = ConfigManager.root().resolve("cache-schedules.json");
        Files.createDirectories(schedules.getParent());
        // Writes a schedule file the test treats as corrupt; start must still go on to remove
        // leftovers.
        Files.write(schedules, new byte[] {'{', '"', (byte) 0xC3, '"', ':', '1', '}'});
        MinecraftServer server = new MinecraftServer();
        Entity leftover = EntityType.BLOCK_DISPLAY.create(server.overworld());
        server.overworld().addFreshEntity(leftover);
        // The tag is added after spawning; start removes the entity carrying CacheManager.TAG.
        leftover.addTag(CacheManager.TAG);
        CacheManager.start(server);
        assertTrue(leftover.isRemoved());
        CacheManager.stop();
        // After stop the schedule file holds a valid JSON object again.
        assertTrue(JsonParser.parseString(Files.readString(schedules)).isJsonObject());
    }

    @Test
    void aDueRollWithoutItsPlayersIsSpentUntilTheNextInterval() throws Exception {
        MinecraftServer server = LiveCaches.start();
        // Both ids hash to a multiple of the 60 s interval, so their first rolls are due at once.
        for (String id : List.of("c1_auto121264", "c1_auto125323")) {
            CacheDefinition definition = CacheConfigs.copy(CacheConfigs.all().get("sky_cache"));
            definition.id = id;
            definition.schedule.intervalSeconds = 60;
            definition.schedule.chancePercent = 100;
            // c1_auto121264 needs 2 players and c1_auto125323 needs 1.
            definition.schedule.minPlayers = id.equals("c1_auto121264") ? 2 : 1;
            Files.writeString(ConfigManager.root().resolve("caches/" + id + ".json"), CacheConfigs.JSON.toJson(definition));
        }
        CacheConfigs.reload();
        // No cooldown and room for 8 runs, so only minPlayers decides which roll spawns.
        CacheConfigs.spawnCooldownSeconds = 0;
        CacheConfigs.maxActive = 8;
        // With one player online, only the one-player cache spawns.
        LiveCaches.join(server, "Solo");
        LiveCaches.pass(server);
        assertEquals(List.of("c1_auto125323"), CacheManager.runs().stream().map(run -> run.definition.id).toList());
        // A second player joins within the same interval, yet the spent roll does not fire again
        // and there is still one run.
        LiveCaches.join(server, "Second");
        LiveCaches.pass(server);
        assertEquals(1, CacheManager.runs().size());
    }
}
