/*
 * Unit tests of CacheRun with no server. Each one builds a run in CHALLENGE with two guardian ids
 * through challenge. It then calls defeat, mayClaim and awardId with explicit millisecond times
 * and checks the phase, expiry, contributors, claim rules and per-player participation. Fields
 * such as stageIndex, nextStageAt, qualified, claiming and paid are set directly to put the run
 * into each case.
 */
package dev.frogs.stellarcrates.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A run's phases, verified defeats and who may claim it. Times are milliseconds from 0. */
class CacheRunTest {
    /**
     * Random ids for two players and for the two guardians added in challenge.
     */
    private static final UUID ANN = UUID.randomUUID(), BOB = UUID.randomUUID(), FIRST = UUID.randomUUID(), SECOND = UUID.randomUUID();

    /** A run in CHALLENGE with two guardians, expiring at 100 s. */
    private static CacheRun challenge(CacheDefinition definition) {
        // Two guardians, so the run unlocks only after both are defeated.
        definition.challenge.count = 2;
        CacheRun run = new CacheRun(UUID.randomUUID(), definition, "minecraft:overworld", 0, 64, 0, 0);
        run.guardians.add(FIRST);
        run.guardians.add(SECOND);
        run.transition(CacheRun.Phase.CHALLENGE, 0);
        // Set after the transition so every test sees a fixed 100 s expiry.
        run.expiresAt = 100_000;
        return run;
    }

    @Test
    void aPlainCacheUnlocksOnItsLastVerifiedDefeatAndTheClaimWindowNeverExtendsItsLife() {
        CacheDefinition definition = new CacheDefinition();
        definition.claimWindowSeconds = 300;
        CacheRun run = challenge(definition);
        // An unknown guardian and a repeated defeat return false, as does a defeat at expiresAt
        // itself.
        assertFalse(run.defeat(UUID.randomUUID(), ANN, 10));
        assertTrue(run.defeat(FIRST, ANN, 10));
        assertFalse(run.defeat(FIRST, BOB, 20));
        assertEquals(CacheRun.Phase.CHALLENGE, run.phase);
        assertFalse(run.defeat(SECOND, BOB, 100_000));
        assertTrue(run.defeat(SECOND, BOB, 30));
        assertEquals(CacheRun.Phase.UNLOCKED, run.phase);
        // phaseAt keeps the unlock time, and the 300 s claim window leaves the 100 s expiry
        // unchanged.
        assertEquals(30, run.phaseAt);
        assertEquals(100_000, run.expiresAt);
        assertEquals(2, run.contributors.size());
        CacheRun shortened = challenge(new CacheDefinition());
        shortened.expiresAt = 1_000_000;
        shortened.defeat(FIRST, ANN, 10);
        shortened.defeat(SECOND, ANN, 20);
        // With the default window the expiry shrinks to the unlock time plus 180 s: 20 + 180 000.
        assertEquals(20 + 180_000, shortened.expiresAt);
    }

    @Test
    void contributorsOrAnyoneFirstClaimOneBundleButCoopPaysEachQualifiedPlayerUnderTheirOwnAwardId() {
        CacheRun run = challenge(new CacheDefinition());
        // Nobody may claim before unlock.
        assertFalse(run.mayClaim(ANN, 10));
        run.defeat(FIRST, ANN, 10);
        run.defeat(SECOND, ANN, 10);
        assertTrue(run.mayClaim(ANN, 20));
        // By default only contributors may claim, and only before expiresAt.
        assertFalse(run.mayClaim(BOB, 20));
        assertFalse(run.mayClaim(ANN, run.expiresAt));
        run.definition.claimPolicy = "first_come";
        assertTrue(run.mayClaim(BOB, 20));
        run.submitting = true;
        // first_come lets anyone claim, but not while a submission is in progress.
        assertFalse(run.mayClaim(BOB, 20));
        // Without coop the award id is the run id.
        assertEquals(run.id, run.awardId(ANN));
        run.definition.features.enabled = run.definition.features.cooperative.enabled = true;
        run.qualified.add(ANN);
        run.qualified.add(BOB);
        // With coop, only qualified players may claim, each with a stable award id distinct from
        // the run id.
        assertTrue(run.mayClaim(ANN, 20));
        assertFalse(run.mayClaim(UUID.randomUUID(), 20));
        run.claiming.add(ANN);
        run.paid.add(BOB);
        // A player who is claiming or already paid may not claim again.
        assertFalse(run.mayClaim(ANN, 20) || run.mayClaim(BOB, 20));
        assertEquals(run.awardId(ANN), run.awardId(ANN));
        assertNotEquals(run.awardId(ANN), run.awardId(BOB));
        assertNotEquals(run.id, run.awardId(ANN));
    }

    @Test
    void stageDefeatsCountOnlyWhileTheStageRunsAndScoreTheVictor() {
        CacheDefinition definition = new CacheDefinition();
        definition.features.enabled = true;
        CacheRun run = challenge(definition);
        run.stageIndex = 0;
        // A 50 s stage deadline: a defeat at that time does not count.
        run.stageDeadline = 50_000;
        assertFalse(run.defeat(FIRST, ANN, 50_000));
        run.nextStageAt = 40_000;
        // While a next stage is pending, defeats are ignored and defeated stays 0.
        assertFalse(run.defeat(FIRST, ANN, 10));
        assertEquals(0, run.defeated);
        run.nextStageAt = 0;
        // With the stage running the defeat counts but returns false until the last guardian
        // falls.
        assertFalse(run.defeat(FIRST, ANN, 10));
        assertEquals(1, run.defeated);
        assertTrue(run.defeat(SECOND, ANN, 20));
        // With features enabled, the last defeat returns true but the run stays in CHALLENGE.
        assertEquals(CacheRun.Phase.CHALLENGE, run.phase);
        // Ann is credited with both victories and with stage 0.
        assertEquals(2, run.participation.get(ANN).victories);
        assertTrue(run.participation.get(ANN).stages.contains(0));
    }
}
