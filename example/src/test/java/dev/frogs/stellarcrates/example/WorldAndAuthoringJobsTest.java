/*
 * Starts the program once with extra authoring files and runs two kinds of job against it. World
 * jobs cover attaching crates to blocks and the protection, labels and clicks that follow. Admin
 * jobs cover the validate, reload, repair, wizard, export and migrate commands. The block jobs
 * work at separate coordinates (10, 20, 30, 40 and 50), so an attachment made by one test does not
 * land on another's block. a1 and a2 delete the files they write in finally blocks, so the broken
 * files never reach other tests' validate and reload runs.
 */
package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

/** W1-W5 (crate blocks, cinematic protection) and A1-A6 (admin authoring), each from the program's start. */
class WorldAndAuthoringJobsTest extends JobHarness {
    @BeforeAll
    static void startProgram() {
        start(folder -> {
            // root is the program's own folder, while the migration source is written beside it
            // under the parent folder, where a6 reads it through config.
            Path root = folder.resolve("StellarCrates");
            installDefaults(folder);
            // These files use flat keys and short ids without a namespace, and later tests address
            // them as stellar_crates:cosmic and stellar_crates:pika.
            write(root.resolve("crates/cosmic.yml"), "id: cosmic\ntheme: cosmic_selection\npools: [starter_pool]\n"
                    + "features:\n  reward-draft:\n    enabled: true\n");
            write(root.resolve("crates/pika.yml"), "id: pika\npools: [pika_pool]\n");
            write(root.resolve("pools/pika_pool.yml"), "id: pika_pool\nentries: [pika_mon]\n");
            // pika_mon carries no preview fields, and a3 expects fixpokemon to add preview-dex 25.
            write(root.resolve("rewards/pika_mon.yml"), "id: pika_mon\nname: Pikachu\ntype: pokemon\nspecification: pikachu lvl:5\n");
            // The source crate has two rewards, one weighted and one given by chance; a6 expects
            // them to become 4 new files.
            write(folder.resolve("EnvyCrates/a6_vote.yml"), "display-name: Vote Crate\nrewards:\n  diamonds:\n    weight: 10\n"
                    + "    items:\n      - material: DIAMOND\n        amount: 3\n  gold:\n    chance: 5\n    items:\n      - material: gold_ingot\n");
        });
    }

    @Test
    void w1_usingAnAttachedBlockOpensItsCratePage() {
        // The admin looks at 10 63 10 and attaches Starter there. Using or hitting that block is
        // then handled by the mod, while the neighbour at 11 63 10 is not.
        run("login Wes", "op Wes 4", "look 10 63 10", "/crates admin block attach stellar_crates:starter");
        List<String> out = until("Crate Observatory", "login Una", "use 10 63 10");
        saw(out, "[Una] use was handled by a mod");
        assertTrue(saw(out, "[Una] menu: StellarCrates • Crate Observatory [").contains(" 4=Starter,"), out::toString);
        // A hit from a client player opens the crate view as a state payload rather than a chest
        // menu.
        out = until("view=crate", "login Ugo client", "hit 10 63 10");
        saw(out, "[Ugo] hit was handled by a mod");
        saw(out, "[Ugo] <- CrateStatePayload[protocol=19, theme=event_horizon, mainMenuTheme=grand_hotel, view=crate, selectedCrate=stellar_crates:starter");
        never(run("use 11 63 10"), "handled by a mod");
    }

    @Test
    void w2_attachedBlockWithstandsBreakingPlacingFluidsExplosionsAndPistons() throws IOException {
        run("login Wren", "op Wren 4", "look 20 63 20", "/crates admin block attach stellar_crates:starter", "login Pip");
        List<String> out = run("hit 20 63 20");
        saw(out, "[Pip] hit was handled by a mod");
        never(out, "broke the block");
        ServerLevel level = host.server().overworld();
        BlockPos crate = new BlockPos(20, 63, 20);
        BlockPos plain = new BlockPos(21, 63, 20);
        // Each block event aimed at the attached block must come back cancelled. The same fluid
        // event at the plain neighbour 21 63 20 must not.
        assertTrue(cancelled(new BlockEvent.BreakEvent(level, crate, host.player("Pip"))));
        assertTrue(cancelled(new BlockEvent.EntityPlaceEvent(level, crate)));
        assertTrue(cancelled(new BlockEvent.FluidPlaceBlockEvent(level, crate)));
        assertTrue(cancelled(new BlockEvent.BlockToolModificationEvent(level, crate)));
        assertTrue(cancelled(new BlockEvent.FarmlandTrampleEvent(level, crate)));
        assertTrue(cancelled(new LivingDestroyBlockEvent(host.player("Pip"), crate)));
        assertFalse(cancelled(new BlockEvent.FluidPlaceBlockEvent(level, plain)));
        // Detonate is not cancelled; instead its affected list is filtered, and of the crate and
        // the plain block only the plain block stays.
        assertEquals(List.of(plain), NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, List.of(crate, plain))).getAffectedBlocks());
        // A piston event whose second list holds the crate is cancelled, and the same event with
        // that list empty is not.
        assertTrue(cancelled(new PistonEvent.Pre(level, new PistonStructureResolver(true, List.of(plain), List.of(crate)))));
        assertFalse(cancelled(new PistonEvent.Pre(level, new PistonStructureResolver(true, List.of(plain), List.of()))));
        // crate-blocks.json stores the position and crate id as pretty-printed JSON, and the
        // expected text fixes the field order and six-space indent.
        String stored = Files.readString(file("crate-blocks.json"));
        assertTrue(stored.contains("\"x\": 20,\n      \"y\": 63,\n      \"z\": 20,\n      \"crate\": \"stellar_crates:starter\""), stored);
        // After removal the block is ordinary again and breaks on a hit.
        run("as Wren", "/crates admin block remove");
        saw(run("as Pip", "hit 20 63 20"), "[Pip] broke the block at 20 63 20");
    }

    @Test
    void w3_attachedBlocksShowTheirLabelThenTheLastRewardSteadily() {
        // Two attachments stand in the same column at heights 63 and 65, so displays(30, 30)
        // collects both labels.
        run("login Tess", "op Tess 4", "look 30 63 30", "/crates admin block attach stellar_crates:starter",
                "look 30 65 30", "/crates admin block attach stellar_crates:pika", "tick 40");
        List<Entity> shown = displays(30, 30);
        assertEquals(List.of("text Pika", "text Starter"), shown.stream().map(WorldAndAuthoringJobsTest::describe).sorted().toList());
        run("tick 40");
        // Equal entity sets after 40 more ticks mean the same display objects stayed in place.
        assertEquals(Set.copyOf(shown), Set.copyOf(displays(30, 30)), "the labels are kept, not respawned every second");
        run("console /crates admin grant Tess stellar_crates:starter 1");
        String opened = saw(until("Opening complete", "/crates open stellar_crates:starter"), "Opening complete. ");
        // 18 is the length of "Opening complete. ", so the rest of the line is the reward name.
        String reward = opened.substring(opened.indexOf("Opening complete. ") + 18).trim();
        run("tick 40");
        List<String> seen = displays(30, 30).stream().map(WorldAndAuthoringJobsTest::describe).toList();
        // Four displays: both labels, the reward name as text, and one more that is not checked.
        assertEquals(4, seen.size(), seen::toString);
        assertTrue(seen.containsAll(List.of("text Starter", "text Pika", "text " + reward)), seen::toString);
        // Removing the lower attachment takes away its label and reward display, leaving only
        // Pika.
        run("look 30 63 30", "/crates admin block remove", "tick 40");
        assertEquals(List.of("text Pika"), displays(30, 30).stream().map(WorldAndAuthoringJobsTest::describe).toList());
    }

    @Test
    void w4_adminAttachesInspectsStylesCountsAndDetachesABlock() {
        run("login Ana", "op Ana 4");
        // With nothing in view, info asks the admin to look at a block within 10 blocks; at an
        // unattached block it says so.
        saw(run("/crates admin block info"), "[Ana] > Look directly at a block within 10 blocks and try again.");
        saw(run("look 40 63 40", "/crates admin block info"), "[Ana] > That block is not an attached StellarCrates block.");
        // count reads the total from admin output, so each check is relative to attachments left
        // by other tests.
        int before = count();
        saw(run("/crates admin attachcrate stellar_crates:starter"), "[Ana] > Attached crate block at 40, 63, 40 to Starter.");
        assertEquals(before + 1, count());
        // The mixed-case preset name is accepted and reported as nebula_conservatory, while an
        // unknown preset is refused.
        saw(run("/crates admin block particle Nebula_Conservatory"), "Applied particle preset nebula_conservatory to the crate at 40, 63, 40.");
        saw(run("/crates admin block particle bogus"), "Could not update crate particles: Unknown particle preset bogus");
        saw(run("/crates admin block attach stellar_crates:nope"), "Could not attach crate block: Unknown crate stellar_crates:nope");
        // Attaching again at the same block replaces its crate and reports Updated; the particle
        // preset set earlier is kept, as the info below shows.
        saw(run("/crates admin block attach stellar_crates:pika"), "[Ana] > Updated crate block at 40, 63, 40 to Pika.");
        List<String> out = run("/crates admin block info", "/crates admin block particle", "/crates admin block particle list");
        saw(out, "[Ana] > Crate block 40, 63, 40 -> stellar_crates:pika");
        saw(out, "[Ana] > Current particle preset: nebula_conservatory");
        saw(out, "[Ana] > StellarCrates particle presets (50):");
        saw(out, "[Ana] > ender_vortex, soul_lanterns, cherry_blossom,");
        // Detaching brings the count back to its starting value.
        saw(run("/crates admin detachcrate"), "[Ana] > Detached crate block at 40, 63, 40. The original block is now destructible.");
        assertEquals(before, count());
        // A player without op level gets the command's argument error instead of an attachment.
        saw(run("login Ned", "look 40 63 40", "/crates admin block attach stellar_crates:starter"), "! Incorrect argument for command");
    }

    @Test
    void w5_cosmicSelectionDraftShieldsThePlayerUntilTheyLeave() {
        run("login Cleo client", "console /crates admin grant Cleo stellar_crates:cosmic 1");
        // Before the draft starts, hitting a block breaks it normally.
        saw(run("hit 50 63 50"), "[Cleo] broke the block at 50 63 50");
        String screen = saw(until("[PICK @", "/crates open stellar_crates:cosmic"), "[PICK @");
        // The regex keeps the two numbers after "PICK @"; for example "[PICK @120,80]" gives "120
        // 80", which is split into x and y.
        String[] pick = screen.replaceAll(".*?\\[PICK @(\\d+),(\\d+)].*", "$1 $2").split(" ");
        List<String> out = run("hit 51 63 51", "use 51 63 51");
        saw(out, "[Cleo] hit was handled by a mod");
        saw(out, "[Cleo] use was handled by a mod");
        never(out, "broke the block");
        // The click lands 4 pixels inside the button's corner. Even after the pick, hits stay
        // blocked until the player logs out and back in without the client.
        saw(until("Reward selected", "click " + (Integer.parseInt(pick[0]) + 4) + " " + (Integer.parseInt(pick[1]) + 4)), "Reward selected");
        saw(run("hit 51 63 51"), "[Cleo] hit was handled by a mod");
        saw(run("logout Cleo", "login Cleo", "hit 51 63 51"), "[Cleo] broke the block at 51 63 51");
    }

    @Test
    void a1_validateReportsFileAndRuntimeErrorsWithoutPublishing() throws IOException {
        run("login Val", "op Val 4");
        saw(run("/crates admin validate"), "[Val] > Validated StellarCrates revision");
        Path bad = file("rewards/a1_bad.yml");
        try {
            // Each write replaces a1_bad: first with a non-numeric amount, then with an unknown
            // item. Both errors are reported against the reward id, and a valid item then lets
            // validate pass.
            write(bad, "id: a1_bad\ntype: currency\namount: lots\n");
            List<String> out = run("/crates admin validate");
            saw(out, "[Val] > StellarCrates configuration rejected:");
            saw(out, "[Val] >  - Currency reward stellar_crates:a1_bad has a non-numeric amount");
            write(bad, "id: a1_bad\ntype: item\nitem: minecraft:no_such_item\n");
            // The console run receives the same report with the console prefix.
            saw(run("console /crates admin validate"), "[console] >  - stellar_crates:a1_bad: Unknown item minecraft:no_such_item");
            write(bad, "id: a1_bad\ntype: item\nitem: minecraft:diamond\n");
            write(file("crates/a1_fresh.yml"), "id: a1_fresh\ntitle: Fresh\npools: [starter_pool]\n");
            saw(run("/crates admin validate"), "[Val] > Validated StellarCrates revision");
            // Validate accepted a1_fresh, but the grant still does not know it, which shows that
            // validate checks without publishing.
            saw(run("console /crates admin grant Val stellar_crates:a1_fresh 1"), "[console] > Unknown crate credit 'stellar_crates:a1_fresh'");
        } finally {
            // Deleting in finally keeps the bad and unpublished files out of other tests' validate
            // and reload runs.
            Files.deleteIfExists(bad);
            Files.deleteIfExists(file("crates/a1_fresh.yml"));
        }
    }

    @Test
    void a2_reloadPublishesValidContentAndKeepsTheLiveCatalogOnErrors() throws IOException {
        run("login Rex", "op Rex 4");
        // A new crate file is published by reload and can be previewed, with Comet in slot 4.
        write(file("crates/a2_comet.yml"), "id: a2_comet\ntitle: Comet\npools: [starter_pool]\n");
        saw(run("/crates admin reload"), "[Rex] > Reloaded StellarCrates revision");
        assertTrue(saw(until("[Rex] menu", "/crates preview stellar_crates:a2_comet"), "[Rex] menu: StellarCrates • Crate Observatory [")
                .contains(" 4=Comet,"));
        Path broken = file("crates/a2_broken.yml");
        try {
            // A pool reference that does not exist makes reload fail. The comet crate from the
            // earlier reload still accepts a grant, so the live catalog stayed in place.
            write(broken, "id: a2_broken\npools: [a2_missing]\n");
            List<String> out = run("/crates admin reload");
            saw(out, "[Rex] >  - Crate stellar_crates:a2_broken references missing pool stellar_crates:a2_missing");
            never(out, "Reloaded");
            saw(run("console /crates admin grant Rex stellar_crates:a2_comet 1"), "[console] > Balance stellar_crates:a2_comet for Rex is now 1.");
        } finally {
            Files.deleteIfExists(broken);
        }
    }

    @Test
    void a3_fixpokemonWritesTheGrantedLookIntoPreviewFields() throws IOException {
        run("login Fix", "op Fix 4");
        List<String> out = run("/crates admin fixpokemon");
        // Only pika_mon needs repair. A second run finds it already correct and changes nothing.
        saw(out, "[Fix] > Repaired: 1 | Already correct: 0 | Unresolved: 0");
        saw(out, "[Fix] > Original reward files were backed up to ");
        assertTrue(Files.readString(file("rewards/pika_mon.yml")).contains("preview-dex: 25"));
        saw(run("/crates admin fixpokemon"), "[Fix] > Repaired: 0 | Already correct: 1 | Unresolved: 0");
    }

    @Test
    void a4_wizardWritesAValidDisabledCrateOnce() throws IOException {
        run("login Wiz", "op Wiz 4");
        // The wizard writes three files and leaves the crate disabled, storing the hyphenated
        // theme name as nebula_conservatory.
        saw(run("/crates admin wizard a4_nova nebula-conservatory"),
                "[Wiz] > Created disabled crate starter: [a4_nova.yml, a4_nova_pool.yml, a4_nova_reward.yml]");
        String crate = Files.readString(file("crates/a4_nova.yml"));
        assertTrue(crate.contains("enabled: false") && crate.contains("theme: nebula_conservatory"), crate);
        saw(run("/crates admin validate"), "[Wiz] > Validated StellarCrates revision");
        // Running it again under the same name fails because a target file already exists, so
        // nothing is overwritten.
        saw(run("/crates admin wizard a4_nova"), "[Wiz] > Wizard failed safely: Authoring target already exists: a4_nova_reward.yml");
        saw(run("/crates admin wizard a4_other no_theme"), "[Wiz] > Wizard failed safely: Unknown theme no_theme");
    }

    @Test
    void a5_exportsTheHeldItemAndAPartyPokemonAsRewards() throws IOException {
        // The two openings give the player a reward from each crate for the export commands below.
        run("login Exa", "op Exa 4", "console /crates admin grant Exa stellar_crates:starter 1", "console /crates admin grant Exa stellar_crates:pika 1");
        saw(until("Opening complete", "/crates open stellar_crates:pika"), "[Exa] StellarCrates » Opening complete. Pikachu");
        until("Opening complete", "/crates open stellar_crates:starter");
        saw(run("/crates admin exportitem a5_item"), "[Exa] > Exported exact item reward to ");
        saw(run("/crates admin exportpokemon 1 a5_mon"), "[Exa] > Exported sanitized exact Pokémon reward to ");
        // Party slot 2 is empty, because only one creature reward was opened.
        saw(run("/crates admin exportpokemon 2 a5_none"), "[Exa] > Pokémon export failed safely: That party slot is empty");
        // a5_item.yml already exists from the item export, so a creature export under that name is
        // refused.
        saw(run("/crates admin exportpokemon 1 a5_item"), "[Exa] > Pokémon export failed safely: Authoring target already exists: a5_item.yml");
        // The item is stored as JSON text under stack-json. The creature file keeps preview-dex 25
        // and an SNBT snapshot.
        assertTrue(Files.readString(file("rewards/a5_item.yml")).contains("stack-json: '{\"id\":\"minecraft:"));
        String pokemon = Files.readString(file("rewards/a5_mon.yml"));
        assertTrue(pokemon.contains("preview-dex: 25") && pokemon.contains("snapshot-snbt: '{"), pokemon);
        saw(run("/crates admin validate"), "[Exa] > Validated StellarCrates revision");
    }

    @Test
    void a6_migrateEnvyCratesPreviewsThenAppliesDisabledCrates() throws IOException {
        Path source = config.resolve("EnvyCrates");
        run("login Mig", "op Mig 4");
        // The preview reports 1 crate, 2 rewards and 4 files, and writes nothing.
        List<String> out = run("/crates admin migrate envycrates preview " + source);
        saw(out, "[Mig] > EnvyCrates preview: 1 crates with 2 rewards from " + source + " would be imported, disabled, as 4 new files.");
        assertFalse(Files.exists(file("crates/envycrates_a6_vote.yml")));
        // apply needs the word CONFIRM, and the imported crate is written disabled.
        out = run("/crates admin migrate envycrates apply CONFIRM " + source);
        saw(out, "[Mig] > EnvyCrates migration imported 1 crates with 2 rewards as 4 new files");
        String crate = Files.readString(file("crates/envycrates_a6_vote.yml"));
        assertTrue(crate.contains("enabled: false") && crate.contains("title: Vote Crate"), crate);
        // A second apply is refused because its target file already exists.
        saw(run("/crates admin migrate envycrates apply CONFIRM " + source),
                "Migration error: crates/envycrates_a6_vote.yml already exists");
        // The parent of the working directory is given as the source, and the command must refuse
        // it as outside the server directory.
        saw(run("/crates admin migrate phoenixcrates preview " + Path.of("").toAbsolutePath().getParent()),
                "PhoenixCrates source must stay inside the server directory");
    }

    /** Runs the lines, then ticks a little until the fragment shows (storage work may land a tick late). */
    private static List<String> until(String fragment, String... lines) {
        // Copies run's output into a list so that tick output can be appended. It stops after 50
        // extra ticks or as soon as a line contains the fragment, and returns everything either
        // way, leaving the assertion to the caller.
        List<String> out = new ArrayList<>(run(lines));
        for (int tries = 0; tries < 50 && out.stream().noneMatch(line -> line.contains(fragment)); tries++) out.addAll(run("tick 1"));
        return out;
    }

    private static int count() {
        String line = saw(run("/crates admin block count"), "persistent crate block attachment(s)");
        // The regex keeps the number that follows "StellarCrates has ".
        return Integer.parseInt(line.replaceAll(".*StellarCrates has (\\d+) .*", "$1"));
    }

    /** The display entities floating over the block column. */
    private static List<Entity> displays(int x, int z) {
        List<Entity> shown = new ArrayList<>();
        for (Entity entity : host.server().overworld().getAllEntities()) {
            // A display counts when its x and z equal the block coordinates + 0.5, the column's
            // centre, at any height.
            if (entity instanceof Display && entity.getX() == x + 0.5D && entity.getZ() == z + 0.5D) shown.add(entity);
        }
        return shown;
    }

    private static String describe(Entity display) {
        // Item displays are named by their stack, and text displays by parsing the stored "text"
        // component JSON.
        return display instanceof Display.ItemDisplay item ? "item " + item.getItemStack().getHoverName().getString()
                : "text " + Component.Serializer.fromJson(display.loadedData().getString("text"), display.registryAccess()).getString();
    }

    private static <E extends Event & ICancellableEvent> boolean cancelled(E event) {
        // The bound admits only cancellable events. post returns the same event, whose cancel flag
        // is then read.
        return NeoForge.EVENT_BUS.post(event).isCanceled();
    }

    /**
     * Wraps IOException unchecked so that the start hook lambda can call it.
     */
    private static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
