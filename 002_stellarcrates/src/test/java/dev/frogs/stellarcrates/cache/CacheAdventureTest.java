/*
 * Runs the stage flow of landed caches against a live server from LiveCaches. Each test builds a
 * one-guardian cache from a JSON features block through landed. It then drives CacheAdventure by
 * calling tick with explicit timestamps, such as a stage deadline or wave time, instead of
 * waiting. The four players joined once in startCaches are shared by every test, and closeRuns
 * expires all runs after each test so the next one starts with no active caches. rollOptions is
 * checked without the server, using seeded SplittableRandom draws so each result can be repeated.
 */
package dev.frogs.stellarcrates.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellarcrates.config.CacheConfigs;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Stage rules of landed caches with features; times past the wall clock are passed to the once-a-second tick. */
class CacheAdventureTest {
    static MinecraftServer server;
    /**
     * Ann, Bob and Cat are placed beside every landed cache, while Dan is moved 100 blocks away so
     * he is not beside it.
     */
    static ServerPlayer ann, bob, cat, dan;

    @BeforeAll
    static void startCaches() throws Exception {
        server = LiveCaches.start();
        // Sets the active-run limit to 16 before any spawn in this class.
        CacheConfigs.maxActive = 16;
        ann = LiveCaches.join(server, "Ann");
        bob = LiveCaches.join(server, "Bob");
        cat = LiveCaches.join(server, "Cat");
        dan = LiveCaches.join(server, "Dan");
    }

    @AfterEach
    void closeRuns() {
        // Expires each remaining run with the reason "test over", so runs from one test are not
        // still listed by CacheManager.runs() in the next.
        CacheManager.runs().forEach(run -> CacheManager.expire(run, "test over", false));
    }

    @AfterAll
    static void stopCaches() {
        CacheManager.stop();
    }

    /** A one-guardian cache with these features, spawned near Ann, landed, with Ann beside it. */
    private static CacheRun landed(String features) {
        // Built fresh for each call, so features from one test never carry into another.
        CacheDefinition definition = new CacheDefinition();
        // One default loot entry gives the definition a reward.
        definition.rewards.add(new CacheDefinition.Loot());
        // A single guardian, so one defeatGuardian call clears the challenge or the current wave.
        definition.challenge.count = 1;
        definition.features = CacheConfigs.JSON.fromJson(features, CacheFeatures.class);
        CompletableFuture<CacheRun> spawning = CacheManager.spawn(definition, ann);
        // One tick lets the spawn finish before join reads its result.
        server.tick();
        CacheRun run = spawning.join();
        // Bob and Cat stand on Ann's spot, 4.5 blocks from the cache origin on both x and z.
        for (ServerPlayer player : List.of(ann, bob, cat)) player.moveTo(run.x + 4.5, run.y + 1, run.z + 4.5);
        dan.moveTo(run.x + 100, run.y, run.z);
        // Forces CHALLENGE directly and then reports the landing; after this the tests read
        // stageDeadline, decisionDeadline, nextStageAt and nextWaveAt.
        run.transition(CacheRun.Phase.CHALLENGE, System.currentTimeMillis());
        CacheAdventure.landed(run, System.currentTimeMillis());
        return run;
    }

    /**
     * Defeats the first remaining guardian as Ann at the wall clock: it records the defeat on the
     * run first, then tells CacheAdventure.
     */
    private static void defeatGuardian(CacheRun run) {
        long now = System.currentTimeMillis();
        run.defeat(run.guardians.iterator().next(), ann.getUUID(), now);
        CacheAdventure.defeated(run, ann, now);
    }

    @Test
    void aTimedOutStageRunsAgainWhenSetToRetryAndOtherwiseClosesTheCache() {
        CacheRun retried = landed("{\"enabled\":true,\"stages\":[{\"type\":\"puzzle\",\"failure\":\"retry\",\"timeoutSeconds\":10}]}");
        int epoch = retried.stageEpoch;
        long deadline = retried.stageDeadline;
        // A tick exactly at the deadline counts as a timeout. With failure retry, the index stays
        // 0, the epoch rises and the new deadline is 10 s later: deadline + 10 × 1000.
        CacheAdventure.tick(retried, deadline);
        assertEquals(0, retried.stageIndex);
        assertTrue(retried.stageEpoch > epoch);
        assertEquals(deadline + 10_000, retried.stageDeadline);
        // The same stage without a failure setting: the timeout removes the run from CacheManager
        // and leaves it EXPIRED.
        CacheRun closed = landed("{\"enabled\":true,\"stages\":[{\"type\":\"puzzle\",\"timeoutSeconds\":10}]}");
        CacheAdventure.tick(closed, closed.stageDeadline);
        assertNull(CacheManager.run(closed.id));
        assertEquals(CacheRun.Phase.EXPIRED, closed.phase);
    }

    @Test
    void anUnansweredCorruptionTakesItsDefaultAndAcceptingSwapsTheLootAndHardensStages() {
        CacheRun accepted = landed("""
                {"enabled":true,"stages":[{"type":"puzzle","puzzle":{"length":4}}],
                 "corruption":{"enabled":true,"chancePercent":100,"defaultChoice":"accept","rewardIds":["starter_gold"],
                               "rewardWeights":[2],"rewardRolls":3,"extraPuzzleLength":2}}""");
        // Before the corruption decision is made, total is still 0.
        assertEquals(0, accepted.total);
        // One ms before decisionDeadline nothing is resolved. One second past it, the default
        // accept is taken.
        CacheAdventure.tick(accepted, accepted.decisionDeadline - 1);
        assertFalse(accepted.corruptionResolved);
        CacheAdventure.tick(accepted, accepted.decisionDeadline + 1000);
        assertTrue(accepted.acceptedCorruption);
        // Accepting adds extraPuzzleLength to the puzzle: 4 + 2 = 6.
        assertEquals(6, CacheAdventure.stage(accepted).puzzle.length);
        // The rewards become the corruption pool, with the bare id given the stellar_crates:
        // prefix and rewardRolls set to 3.
        assertEquals("stellar_crates:starter_gold", accepted.definition.rewards.getFirst().rewardId);
        assertEquals(3, accepted.definition.rewardRolls);
    }

    @Test
    void unlockQualifiesTheTopContributorsStillPresent() {
        // Every minimum is 0, so only presence and ranking decide who qualifies. maxRecipients
        // keeps two players.
        CacheRun run = landed("{\"enabled\":true,\"cooperative\":{\"enabled\":true,\"maxRecipients\":2,\"minVictories\":0,"
                + "\"minActiveSeconds\":0,\"minStages\":0}}");
        run.participant(bob.getUUID()).seconds = 300;
        run.participant(cat.getUUID()).seconds = 30;
        // Dan has the most seconds but stands 100 blocks away.
        run.participant(dan.getUUID()).seconds = 10_000;
        defeatGuardian(run);
        // Ticking at nextStageAt after the only guardian falls unlocks the run.
        CacheAdventure.tick(run, run.nextStageAt);
        assertEquals(CacheRun.Phase.UNLOCKED, run.phase);
        // The expected order is Bob (300 s) and then Ann. Cat (30 s) falls outside the two places,
        // and Dan is absent.
        assertEquals(List.of(bob.getUUID(), ann.getUUID()), new ArrayList<>(run.qualified));
    }

    @Test
    void eachWaveComesBackStrongerUntilTheLastOneClearsTheStage() {
        CacheRun run = landed("{\"enabled\":true,\"stages\":[{\"type\":\"waves\",\"event\":{\"waves\":2,\"levelPerWave\":10},"
                + "\"challenge\":{\"count\":1,\"pokemon\":[{\"species\":\"Pikachu\",\"levelMin\":5,\"levelMax\":5}]}}]}");
        // The first wave's guardian falls and no guardian is left until the next wave.
        defeatGuardian(run);
        assertTrue(run.guardians.isEmpty());
        // At nextWaveAt, wave 1 spawns one guardian at level 5 + 10 = 15. nextStageAt stays 0
        // because this is not yet the last wave.
        CacheAdventure.tick(run, run.nextWaveAt);
        assertEquals(1, run.eventWave);
        assertEquals(15, run.currentChallenge().pokemon.getFirst().levelMin);
        assertEquals(1, run.guardians.size());
        assertEquals(0, run.nextStageAt);
        // Defeating the last wave's guardian schedules the next stage.
        defeatGuardian(run);
        assertTrue(run.nextStageAt > 0);
    }

    @Test
    void offeredChoicesNeverRepeatOneReward() {
        CacheDefinition definition = new CacheDefinition();
        // The first two ids differ only by the stellar_crates: prefix.
        for (String id : List.of("gem", "stellar_crates:gem", "", "")) {
            CacheDefinition.Loot loot = new CacheDefinition.Loot();
            loot.rewardId = id;
            definition.rewards.add(loot);
        }
        // For each of 50 seeds, the draw must hold 3 distinct entries and never both of the first
        // two.
        for (int seed = 0; seed < 50; seed++) {
            List<CacheDefinition.Loot> options = CacheAdventure.rollOptions(definition, new SplittableRandom(seed));
            assertEquals(3, options.stream().distinct().count());
            assertFalse(options.contains(definition.rewards.get(0)) && options.contains(definition.rewards.get(1)));
        }
    }
}
