/*
 * Checks the crate-blocks.json codec and the start-up path that reads it. encode must give the
 * same text whatever the input order, decode must skip or default bad entries but reject a bad
 * file, an unknown version or more than 10,000 blocks, and CrateBlockManager.start must give blank
 * or unknown particle presets a known one and fail on a bad file. The last test points the FML
 * config folder at a temp folder and builds a test server before starting the manager, stopping it
 * in finally.
 */
package dev.frogs.stellarcrates.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellarcrates.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/** crate-blocks.json: what is written, what is read back, and what a start makes of older files. */
class CrateBlockStoreTest {
    private static final String STONE = "{Name:\"minecraft:stone\"}";

    @Test
    void encodingIsOrderedOmitsBlankRewardsAndReadsBack() {
        List<CrateBlockStore.StoredAttachment> blocks = List.of(
                new CrateBlockStore.StoredAttachment("minecraft:the_nether", 0, 70, 0, "stellar_crates:b", STONE, "flame_crown", "stellar_crates:gem"),
                new CrateBlockStore.StoredAttachment("minecraft:overworld", 5, 64, -2, "stellar_crates:a", STONE, "event_horizon", " "),
                new CrateBlockStore.StoredAttachment("minecraft:overworld", -3, 64, 9, "stellar_crates:a", STONE, "event_horizon", null));
        String json = CrateBlockStore.encode(blocks);
        // The same blocks in another order encode identically: output is sorted, overworld before
        // nether and x −3 before 5, per the prefix check.
        assertEquals(json, CrateBlockStore.encode(List.of(blocks.get(2), blocks.get(0), blocks.get(1))));
        assertTrue(json.startsWith("{\n  \"version\": 2,\n  \"blocks\": [\n    {\n      \"dimension\": \"minecraft:overworld\",\n      \"x\": -3,"), json);
        // Only the nether block has a non-blank reward, so lastRewardId appears once; the " " and
        // null rewards are left out.
        assertEquals(1, json.split("lastRewardId", -1).length - 1, json);
        List<CrateBlockStore.StoredAttachment> read = CrateBlockStore.decode(json);
        assertEquals(List.of("minecraft:overworld", "minecraft:overworld", "minecraft:the_nether"),
                read.stream().map(CrateBlockStore.StoredAttachment::dimension).toList());
        // The nether block round-trips unchanged at index 2, and a reward left out reads back
        // empty.
        assertEquals(blocks.get(0), read.get(2));
        assertEquals("", read.get(0).lastRewardId());
    }

    @Test
    void malformedEntriesAreSkippedOrDefaultedAndBadFilesRejected() {
        // Of five entries only the first is kept, with x "left" read as 0 and its last two fields
        // empty; a blank crate, a missing state, a non-object and a non-string dimension are
        // dropped.
        List<CrateBlockStore.StoredAttachment> read = CrateBlockStore.decode("""
                {"version": 1, "blocks": [
                  {"dimension": "minecraft:overworld", "x": "left", "y": 64, "z": 1, "crate": "stellar_crates:a", "state": "s", "particle": "flame_crown"},
                  {"dimension": "minecraft:overworld", "x": 1, "y": 64, "z": 1, "crate": " ", "state": "s"},
                  {"dimension": "minecraft:overworld", "x": 2, "y": 64, "z": 1, "crate": "stellar_crates:a"},
                  "not a block", {"dimension": {}, "crate": "stellar_crates:a", "state": "s"}]}""");
        assertEquals(List.of(new CrateBlockStore.StoredAttachment("minecraft:overworld", 0, 64, 1, "stellar_crates:a", "s", "", "")), read);
        // A non-array blocks value gives an empty list; a top-level array and version 3 throw.
        assertEquals(List.of(), CrateBlockStore.decode("{\"blocks\": {}}"));
        assertThrows(IllegalArgumentException.class, () -> CrateBlockStore.decode("[]"));
        assertThrows(IllegalArgumentException.class, () -> CrateBlockStore.decode("{\"version\": 3, \"blocks\": []}"));
        String block = "{\"dimension\":\"d\",\"crate\":\"c\",\"state\":\"s\"},";
        // 10,001 entries exceed the cap and throw while exactly 10,000 decode; replace and
        // replaceAll remove the trailing comma so the JSON parses.
        String tooMany = "{\"blocks\": [" + block.repeat(10_001) + "]}";
        assertThrows(IllegalArgumentException.class, () -> CrateBlockStore.decode(tooMany.replace(",]", "]")));
        assertEquals(10_000, CrateBlockStore.decode("{\"blocks\": [" + block.repeat(10_000).replaceAll(",$", "") + "]}").size());
    }

    @Test
    void startGivesOldAndUnknownPresetsAValidOne() throws Exception {
        Path config = Files.createTempDirectory("stellar-blocks");
        FMLPaths.CONFIGDIR.set(config);
        ConfigManager.ensureDefaults();
        MinecraftServer server = new MinecraftServer();
        // Default configs must load before start reads the block file.
        assertTrue(ConfigManager.reload(server).valid());
        Files.writeString(ConfigManager.root().resolve("crate-blocks.json"), CrateBlockStore.encode(List.of(
                new CrateBlockStore.StoredAttachment("minecraft:overworld", 1, 63, 1, "stellar_crates:starter", STONE, "", ""),
                new CrateBlockStore.StoredAttachment("minecraft:overworld", 2, 63, 1, "stellar_crates:starter", STONE, "glitter", ""))));
        try {
            CrateBlockManager.start(server);
            // A blank preset becomes event_horizon and the unknown "glitter" becomes
            // cosmic_default.
            assertEquals("event_horizon", CrateBlockManager.attachment(server.overworld(), new BlockPos(1, 63, 1)).orElseThrow().particlePreset());
            assertEquals("cosmic_default", CrateBlockManager.attachment(server.overworld(), new BlockPos(2, 63, 1)).orElseThrow().particlePreset());
            // The block above a crate is not protected.
            assertFalse(CrateBlockManager.isProtected(server.overworld(), new BlockPos(1, 64, 1)));
            Files.writeString(ConfigManager.root().resolve("crate-blocks.json"), "{\"version\": 9}");
            // A file with an unsupported version makes start throw.
            assertThrows(IllegalArgumentException.class, () -> CrateBlockManager.start(server));
        } finally {
            CrateBlockManager.stop();
        }
    }
}
