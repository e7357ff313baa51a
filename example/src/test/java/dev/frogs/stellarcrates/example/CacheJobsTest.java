/*
 * Runs cache events on one shared host. startProgram enables caches, writes recipes on separate x
 * ranges so their landings don't overlap, reloads them, spawns c4, c5 and c6, and waits until each
 * reports active guardians. The c4, c5 and c6 tests rely on those landed events and on the Scout,
 * Gus and Cyd sessions opened there; c2, c7 and c8 spawn or edit their own caches. "as NAME" picks
 * the player who runs the next lines, and cache-client actions send a state token with a nonce,
 * spaced by pauses because caches rate-limit actions.
 */
package dev.frogs.stellarcrates.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.pixelmonmod.pixelmon.battles.api.BattleBuilder;
import com.pixelmonmod.pixelmon.battles.controller.participants.PlayerParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.WildPixelmonParticipant;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cache jobs C2, C4–C8 (C1 and C3, whose cancelall ends every run, are in CacheScheduleJobsTest). A landing takes
 * 4.5 s of wall-clock time, so the caches C4, C5 and C6 need landed come down together first.
 */
class CacheJobsTest extends CacheHarness {
    /**
     * Event ids set once in startProgram and shared by the tests that need landed caches.
     */
    static String c4, c5, c6;

    @BeforeAll
    static void startProgram() {
        startCaches();
        // The stage gives only a title, so the plan in c2 shows it as combat, with the recipe's
        // 300 s lifetime.
        recipe("c2", 100, "{\"features\":{\"enabled\":true,\"stages\":[{\"title\":\"Scouts\"}]}}");
        // Two guardians, so c4 can show 1/2 after a single win.
        recipe("c4", 2000, "{\"challenge\":{\"count\":2}}");
        // Corruption at 100% with accept disallowed makes the first encounter one that must be
        // purified; two options produce the offer; the expedition announces c5_next after 1 s.
        recipe("c5", 5000, """
                {"features":{"enabled":true,"stages":[{"title":"Rune seal","type":"puzzle","delaySeconds":0,"puzzle":
                  {"length":1,"difficulty":1,"previewMillis":500,"noteMillis":100}},
                  {"title":"Shell ring","type":"barrier","delaySeconds":0,"mechanic":{"nodes":1,"label":"Shell"}}],
                 "corruption":{"enabled":true,"chancePercent":100,"decisionSeconds":300,"allowAccept":false},
                 "selection":{"enabled":true,"options":2},"cooperative":{"enabled":true,"minVictories":0,"minActiveSeconds":0},
                 "expedition":{"enabled":true,"nextCaches":["c5_next"],"delaySeconds":1}}}""");
        recipe("c5_next", 5000, "{}");
        recipe("c6", 8000, "{}");
        recipe("c7", 11000, "{}");
        recipe("c8", 14000, "{}");
        // The reload makes the cache settings and the recipes written after start take effect.
        run("console /caches reload");
        c4 = spawn("c4");
        c5 = spawn("c5");
        c6 = spawn("c6");
        // A scout calls the three caches down; their explorers wait beside them.
        run("login Scout", "op Scout 4", "/caches tp " + c5, "/caches tp " + c4, "/caches tp " + c6,
                "login Gus", "op Gus 4", "/caches tp " + c4, "login Cyd", "op Cyd 4", "/caches tp " + c6);
        // until re-runs the tick and info lines for up to 10 s per event, failing if the guardians
        // never activate.
        for (String event : List.of(c4, c5, c6)) until("Guardians active", "tick 20", "console /caches info " + event);
    }

    @Test
    void c2_playersFindAndInspectCaches() {
        String c2 = spawn("c2");
        List<String> out = run("login Dot", "/caches", "/caches info " + c2, "/caches odds c2", "/crates cache progress " + c2, "/caches plan c2");
        saw(out, "Cache c2 · Signal detected");
        saw(out, "Event: " + c2);
        // Iron has weight 3 of a total of 4, so 3 / 4 = 75%.
        saw(out, "Iron · 75.0000%");
        saw(out, "Eligibility Tracking; freezes at unlock");
        never(out, "Extended encounters");
        out = run("/caches locate");
        saw(out, "Cache c2");
        saw(out, "Distance 1");
        // The stage list is checked only once Dot holds operator level 4.
        out = run("op Dot 4", "/caches plan c2");
        saw(out, "1. Scouts · combat · 300s / expire");
    }

    @Test
    void c4_guardiansFightOnlyTheirOwnBattles() {
        // Losing the battle leaves the guardian standing, so the count stays at 0/2 until the next
        // win.
        List<String> out = run("as Gus", "/caches challenge " + c4, "battle lose");
        saw(out, "GUARDIAN STILL STANDING");
        // Guardian 1 is challenged by interacting with it and beaten, which brings the count to
        // 1/2.
        out = run("interact " + entity(c4, "Guardian 1"), "battle win", "/caches info " + c4);
        saw(out, "Guardians 1/2");
        // Another mod starts a battle with the other guardian: it is cancelled.
        PixelmonEntity guardian = (PixelmonEntity) host.server().overworld().getEntity(entity(c4, "Guardian 2"));
        // A battle started outside the cache must complete exceptionally and leave the count at
        // 1/2.
        assertTrue(BattleBuilder.builder().teamOne(new PlayerParticipant(host.player("Gus")))
                .teamTwo(new WildPixelmonParticipant(guardian)).start().isCompletedExceptionally());
        out = run("/caches info " + c4);
        saw(out, "GUARDIAN CHALLENGE");
        saw(out, "Guardians 1/2");
    }

    @Test
    void c5_adventureStagesThroughTheCacheClient() {
        // The empty name picks the cache's interaction click box, which opens the corruption
        // encounter.
        List<String> out = run("login Fay client caches", "op Fay 4", "/caches tp " + c5, "interact " + entity(c5, ""));
        JsonObject encounter = state(out, "encounter");
        assertEquals("corruption", encounter.get("kind").getAsString());
        // Purifying with the encounter's token clears the corruption; interacting again moves on
        // to the first stage.
        out = run(action(encounter.get("token").getAsString(), 1, "encounter", c5, "", "purify"), "/caches interact " + c5);
        saw(out, "CACHE » Rune seal");
        encounter = state(out, "encounter");
        JsonObject board = encounter.getAsJsonObject("board");
        // Presses are accepted only after readyIn milliseconds; 50 ms more keeps the press from
        // arriving early.
        pause(board.get("readyIn").getAsLong() + 50);
        // The puzzle has length 1, so pressing the demonstration's single note clears the seal.
        out = run(action(encounter.get("token").getAsString(), 1, "encounter", c5, "", "press:" + board.getAsJsonArray("demonstration").get(0)));
        saw(out, "SEAL CLEARED");
        unless(out, "CACHE » Shell ring");
        // Co-op: the seals qualified Fay, whose bundle is claimed automatically and offered as a choice.
        unless(run("interact " + entity(c5, "Shell")), "qualified for a personal cache bundle");
        out = until("\"kind\":\"offer\"", "tick 20");
        // Chooses option "1" of the two offered, using the offer state's fresh token.
        out = run(action(state(out, "encounter").get("token").getAsString(), 1, "encounter", c5, "", "1"));
        saw(out, "REWARDS SECURED");
        saw(out, "[Fay] inventory: [");
        saw(out, "EXPEDITION » NEW CLUE");
        // The expedition's 1 s delay must be followed by c5_next appearing.
        until("Cache c5_next", "tick 20");
    }

    @Test
    void c6_clickingTheCachePaysContributorsIntoTheLedger() {
        List<String> out = run("as Cyd", "/caches challenge " + c6, "battle win");
        saw(out, "GUARDIANS CLEARED");
        // Scout took no part in the battle, so the cache refuses Scout's claim.
        out = run("as Scout", "interact " + entity(c6, ""));
        saw(out, "This cache is not claimable by you");
        out = run("as Cyd", "interact " + entity(c6, ""), "/crates history");
        saw(out, "REWARDS SECURED");
        saw(out, "[Cyd] inventory: [");
        saw(out, "stellar_crates:cache/c6");
        // Waits out the rate limit, so the refusal that follows comes from the claim already made.
        pause(400);
        out = run("interact " + entity(c6, ""));
        saw(out, "This cache is not claimable by you");
        never(out, "REWARDS SECURED");
    }

    @Test
    void c7_studioEditsValidatesPublishesAndTests() throws Exception {
        // Opening the editor sends a studio state whose token signs actions 1 to 4, each with a
        // higher nonce.
        JsonObject studio = state(run("login Eve client caches", "op Eve 4", "/caches edit c7"), "studio");
        assertEquals("c7", studio.get("selected").getAsString());
        String token = studio.get("token").getAsString();
        assertTrue(notice(run(action(token, 1, "set", "", "title", "Renamed Star"))).startsWith("Draft updated"));
        // Each studio action is spaced 80 ms apart to stay under the action rate limit.
        pause(80);
        assertTrue(notice(run(action(token, 2, "validate", "", "", ""))).startsWith("READY"));
        pause(80);
        assertTrue(notice(run(action(token, 3, "save", "", "", ""))).startsWith("PUBLISHED"));
        // Publishing must write the draft to caches/c7.json and record a publish entry in the
        // studio audit log.
        assertTrue(Files.readString(file("caches/c7.json")).contains("Renamed Star"));
        saw(run("/caches odds c7"), "Renamed Star");
        assertTrue(Files.readString(file("cache-studio-audit.jsonl")).contains("\"cache\":\"c7\",\"action\":\"publish\""));
        pause(80);
        List<String> out = run(action(token, 4, "test", "", "", ""));
        saw(out, "SIGNAL DETECTED\n  Renamed Star");
        assertTrue(notice(out).startsWith("Live test at"));
    }

    /** The studio's notice in the last studio state of the output. */
    private static String notice(List<String> out) {
        return state(out, "studio").get("notice").getAsString();
    }

    @Test
    void c8_cacheEntitiesAreProtectedAndOrphansRemoved() {
        String c8 = spawn("c8");
        run("login Hal", "op Hal 4", "/caches tp " + c8);
        // The first entity the event adds must be its block display.
        Entity display = owned(c8).getFirst();
        assertEquals(EntityType.BLOCK_DISPLAY, display.getType());
        // Both attack and damage events aimed at cache entities must come back cancelled.
        assertTrue(NeoForge.EVENT_BUS.post(new AttackEntityEvent(host.player("Hal"), display)).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(display)).isCanceled());
        // Cancelling the event must remove every entity tagged with its id.
        saw(run("/caches cancel " + c8), "closed by an administrator");
        assertTrue(owned(c8).isEmpty());
        // A chunk loaded later brings back an entity saved with the closed event's tag.
        ServerLevel level = host.server().overworld();
        Entity leftover = EntityType.BLOCK_DISPLAY.create(level);
        leftover.addTag("stellar_crates_cache");
        leftover.getPersistentData().putString("StellarCacheEvent", c8);
        // The entity carries a closed event's tag, so adding it must be refused and the entity
        // marked removed.
        assertFalse(level.addFreshEntity(leftover));
        assertTrue(leftover.isRemoved());
    }
}
