/*
 * Holds the mutable state of one cache event at a fixed world position, from its announcement
 * through the challenge to a claim or expiry. The constructor sets the arrival deadline and how
 * many defeats unlock the cache. transition stamps each phase change with a time, and descent
 * measures from that time. defeat counts verified guardian wins; when features are off it also
 * unlocks the run and trims the deadline to the claim window. mayClaim then checks claims against
 * the phase, the deadline and either the cooperative rules or the claim policy.
 */
package dev.frogs.stellarcrates.cache;

import com.pixelmonmod.pixelmon.battles.controller.BattleController;

import dev.frogs.stellarcrates.model.CrateModels;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CacheRun {
    public enum Phase { ANNOUNCED, DESCENDING, LANDING, CHALLENGE, UNLOCKED, CLAIMING, OPENING, EXPIRED }

    public final UUID id;
    public final CacheDefinition definition;
    public final String world;
    public final int x, y, z;
    public final long announcedAt;
    public Phase phase = Phase.ANNOUNCED;
    public long phaseAt, expiresAt;
    public int defeated, total;
    public UUID display, interaction;
    public final Set<UUID> guardians = new LinkedHashSet<>(), contributors = new LinkedHashSet<>();
    public final Map<UUID, Integer> guardianSlots = new LinkedHashMap<>();
    public final Set<UUID> verifiedDefeats = new HashSet<>();
    public final Map<Integer, BattleController> battles = new HashMap<>();
    public boolean submitting;
    public UUID claimant;
    public String failure = "";
    public CrateModels.CatalogSnapshot catalog;
    public final Set<UUID> starting = new HashSet<>(), battling = new HashSet<>();
    public final Map<Integer, Long> battleStarted = new HashMap<>();
    /**
     * stageIndex starts at -1 and is recorded into a participant's stages unchanged by defeat.
     */
    public int stageIndex = -1, stageEpoch, scalingPlayers = 1, layer, chainDepth;
    public CacheAdventure.ChainBudget chain;
    public long stageAt, stageDeadline, nextStageAt, presentationAt, lastAdventureTick, decisionDeadline;
    public boolean corruptionRolled, corruptionResolved, corrupted, acceptedCorruption, qualifiedFrozen, chainScheduled;
    public CacheDefinition.Challenge activeChallenge;
    public CacheFeatures.Stage activeStage;
    public int eventWave, zoneIndex;
    public double zoneCharge;
    public long nextWaveAt, lastZoneAt;
    public boolean holdingZone;
    public final Map<UUID, Participation> participation = new LinkedHashMap<>();
    public final Set<UUID> qualified = new LinkedHashSet<>(), paid = new HashSet<>(), claiming = new HashSet<>();
    public final Set<UUID> puzzleSolvers = new HashSet<>();
    public final Map<UUID, Integer> nodes = new LinkedHashMap<>();
    public final List<UUID> decorations = new ArrayList<>();
    public final Set<Integer> clearedNodes = new HashSet<>();
    public int activeNode;
    public final Map<UUID, CacheAdventure.Session> sessions = new HashMap<>();
    public final Map<UUID, CacheAdventure.Offer> offers = new HashMap<>();
    public final Set<UUID> preparingOffers = new HashSet<>(), failedOffers = new HashSet<>();
    public final Map<UUID, CacheAdventure.ChoiceTarget> offerNodes = new HashMap<>();

    /**
     * Per-player tallies for one run; defeat increments victories and adds the current stageIndex
     * to stages.
     */
    public static final class Participation {
        public int seconds, victories, puzzles;
        public final Set<Integer> stages = new HashSet<>();
    }

    /**
     * Falls back to the definition's own challenge whenever no stage has set activeChallenge.
     */
    public CacheDefinition.Challenge currentChallenge() { return activeChallenge == null ? definition.challenge : activeChallenge; }

    public Participation participant(UUID player) {
        // Caps tracking at 256 distinct players: a new player beyond the cap gets null, while
        // players already tracked are still returned, so callers must handle null as defeat does.
        if (!participation.containsKey(player) && participation.size() >= 256) return null;
        return participation.computeIfAbsent(player, uuid -> new Participation());
    }

    /**
     * With cooperative features on, each player gets a name-based UUID built from the run id and
     * player id, so the same pair always yields the same id and different players get different
     * ids; otherwise every player shares the run id.
     */
    public UUID awardId(UUID player) {
        return definition.features.enabled && definition.features.cooperative.enabled
                ? UUID.nameUUIDFromBytes(("cache-participant:" + id + ":" + player).getBytes(StandardCharsets.UTF_8))
                : id;
    }

    public CacheRun(UUID id, CacheDefinition definition, String world, int x, int y, int z, long now) {
        this.id = id; this.definition = definition; this.world = world;
        this.x = x; this.y = y; this.z = z; this.announcedAt = now;
        this.phaseAt = now;
        // The 1000L multiplier makes the arithmetic long, e.g. a 300-second window gives now +
        // 300000 ms.
        this.expiresAt = now + definition.arrivalWindowSeconds * 1000L;
        // A trainer challenge counts as a single defeat whatever challenge.count says.
        this.total = definition.challenge.kind.equals("trainer") ? 1 : definition.challenge.count;
    }

    public void transition(Phase next, long now) { this.phase = next; this.phaseAt = now; }

    public boolean defeat(UUID encounter, UUID player, long now) {
        // verifiedDefeats.add is checked last, so an encounter is marked only after every other
        // guard passes; a repeat defeat of the same encounter returns false.
        if (phase != Phase.CHALLENGE || now >= expiresAt || !guardians.contains(encounter) || !verifiedDefeats.add(encounter)) return false;
        // In staged mode a defeat after the stage deadline, or once the next stage is scheduled,
        // is rejected and its mark removed, so that encounter can still count later.
        if (definition.features.enabled && (now >= stageDeadline || nextStageAt > 0L)) {
            verifiedDefeats.remove(encounter);
            return false;
        }
        contributors.add(player);
        defeated++;
        if (definition.features.enabled) {
            Participation score = participant(player);
            if (score != null) {
                score.victories++;
                score.stages.add(stageIndex);
            }
            // In staged mode the result means "this defeat completed the total", and the phase is
            // left for the caller to change.
            return defeated == total;
        }
        if (defeated == total) {
            transition(Phase.UNLOCKED, now);
            // The claim deadline is the earlier of the remaining lifetime and the claim window,
            // e.g. 60 s left with a 120 s window keeps the 60 s deadline.
            expiresAt = Math.min(expiresAt, now + definition.claimWindowSeconds * 1000L);
        }
        return true;
    }

    public boolean mayClaim(UUID player, long now) {
        if (definition.features.enabled && definition.features.cooperative.enabled) {
            // Cooperative claims are per player: qualified, not yet paid, and not already
            // mid-claim.
            return phase == Phase.UNLOCKED && now < expiresAt && qualified.contains(player)
                    && !paid.contains(player) && !claiming.contains(player);
        }
        // Otherwise one claim at a time: blocked while submitting, open to anyone under
        // first_come, else only to contributors.
        return phase == Phase.UNLOCKED && !submitting && now < expiresAt
                && (definition.claimPolicy.equals("first_come") || contributors.contains(player));
    }

    public double descent(long now) {
        // Fraction of the descent elapsed since phaseAt, clamped to 0..1, e.g. 4 s into a 10 s
        // descent gives 0.4.
        return Math.max(0.0, Math.min(1.0, (now - phaseAt) / (definition.descentSeconds * 1000.0)));
    }
}
