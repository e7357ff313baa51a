/*
 * Drives the staged encounter that runs on top of a landed cache. landed() may roll a corruption
 * choice, then begin() steps a CacheRun through its stages (combat waves, rituals, capture
 * circles, barrier seals and puzzles), and tick() advances them at most once per second until
 * unlock() picks the qualified recipients. Players interact through open, handle, node and
 * selectPhysical, which check a per-player Session (token, stage epoch, nonce) and the run phase
 * before they change shared run fields. Reward offers are built asynchronously and results return
 * to the server thread through server.execute. After a payout, scheduleChain may queue follow-up
 * caches in the static LINKS list, which links() spawns once they are due.
 */
package dev.frogs.stellarcrates.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.frogs.stellarcrates.StellarCrates;
import dev.frogs.stellarcrates.config.CacheConfigs;
import dev.frogs.stellarcrates.integration.ItemPreviewSupport;
import dev.frogs.stellarcrates.integration.ItemStackSupport;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.network.CacheActionPayload;
import dev.frogs.stellarcrates.network.CacheStatePayload;
import dev.frogs.stellarcrates.permission.CratePermissions;
import dev.frogs.stellarcrates.service.CrateService;
import dev.frogs.stellarcrates.util.ColorTranslator;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.random.RandomGenerator;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CacheAdventure {
    /**
     * One shared generator for corruption rolls, puzzle seeds, active seal picks, reward option
     * rolls and the chain shuffle.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Pending follow-up cache spawns. scheduleChain stops adding once it holds 48 entries, links()
     * removes each entry when it spawns it, and clear() drops them all.
     */
    private static final List<Link> LINKS = new ArrayList<>();

    /** Shared limit on how many follow-up caches one expedition chain may still spawn. */
    public static final class ChainBudget {
        /**
         * Largest chain depth that reserve still accepts.
         */
        final int maxDepth;
        /**
         * Spawns still allowed for the whole chain. The constructor subtracts one because the root
         * cache counts as the first event: maxEvents 3 gives 2, and maxEvents 0 or 1 gives 0.
         */
        int remaining;

        ChainBudget(int maxDepth, int maxEvents) {
            this.maxDepth = maxDepth;
            this.remaining = Math.max(0, maxEvents - 1);
        }

        /**
         * Consumes one unit only when both limits pass; a refused depth leaves the count
         * untouched. One instance travels through every Link and spawned run of a chain, so all
         * caches in the chain draw from the same count.
         */
        boolean reserve(int depth) {
            if (depth > maxDepth || remaining <= 0) return false;
            remaining--;
            return true;
        }
    }

    /**
     * at is the wall-clock millisecond when the link becomes due; a null anchor means the spawn
     * follows no player.
     */
    private record Link(long at, CacheDefinition definition, UUID anchor, int depth, ChainBudget budget) {}
    /**
     * Per-player interactive window. token must match the payload, epoch must equal r.stageEpoch
     * so any stage change invalidates the window, nonce must strictly increase, last enforces the
     * 100 ms spacing in handle, and cooldown holds the barrier mistake penalty.
     */
    public static final class Session {
        public final String token = UUID.randomUUID().toString();
        public final int epoch; public final String kind; public long nonce; public long last; public long cooldown;
        public CachePuzzle.State puzzle;
        Session(int epoch, String kind) { this.epoch = epoch; this.kind = kind; }
    }

    /**
     * A player's rolled reward choices. chosen stays -1 until sealed, and displays collects three
     * entity UUIDs per option (item, hitbox, label) so they can be discarded together.
     */
    public static final class Offer {
        public final List<CacheDefinition.Loot> options; public final long deadline; public int chosen = -1;
        public final List<UUID> displays = new ArrayList<>();
        Offer(List<CacheDefinition.Loot> options, long deadline) { this.options = List.copyOf(options); this.deadline = deadline; }
    }

    /**
     * Links an offer hitbox entity to the player who owns the offer and the option index it stands
     * for.
     */
    public record ChoiceTarget(UUID player, int index) {}
    /**
     * Handles a click on a physical offer hitbox. It checks ownership, that the offer is unsealed
     * and before its deadline, and claim eligibility, all before it changes anything. The sealed
     * index is what choose() later reads through CacheManager.claim.
     */
    public static void selectPhysical(ServerPlayer p, CacheRun r, Entity entity) {
        ChoiceTarget target = r.offerNodes.get(entity.getUUID());
        CacheDefinition.require(target != null && target.player.equals(p.getUUID()), "This is another explorer's reward offer");
        Offer offer = r.offers.get(p.getUUID());
        CacheDefinition.require(offer != null && offer.chosen < 0 && System.currentTimeMillis() <= offer.deadline,
                "This choice is sealed or expired");
        CacheDefinition.require(r.mayClaim(p.getUUID(), System.currentTimeMillis()), "You are not eligible for this bundle");
        offer.chosen = target.index;
        CacheManager.claim(p, r);
    }
    private CacheAdventure() {}

    /**
     * Forgets every pending follow-up spawn.
     */
    public static void clear() { LINKS.clear(); }
    /**
     * Spawns due follow-up caches. It loops over a copy because entries are removed during the
     * loop, and entries not yet due stay for a later call. Each link is removed before its spawn
     * starts, so a failed spawn is logged and not retried. An anchor who is offline resolves to
     * null.
     */
    public static void links(long now) {
        MinecraftServer server = CacheManager.server();
        if (server == null) return;
        for (Link link : new ArrayList<>(LINKS)) {
            if (now < link.at) continue;
            LINKS.remove(link);
            ServerPlayer anchor = link.anchor == null ? null : server.getPlayerList().getPlayer(link.anchor);
            try {
                // The completion callback runs on the server thread and stamps the new run with
                // the link's depth and the shared ChainBudget, so later scheduleChain depth checks
                // and reserve calls continue from this chain.
                CacheManager.spawn(link.definition, anchor).whenComplete((run, error) -> server.execute(() -> {
                    if (error == null) {
                        run.chainDepth = link.depth;
                        run.chain = link.budget;
                    } else {
                        StellarCrates.LOGGER.warn("Expedition next cache could not spawn safely: {}", error.getMessage());
                    }
                }));
            } catch (RuntimeException error) {
                StellarCrates.LOGGER.warn("Expedition spawn declined by safety limits: {}", error.getMessage());
            }
        }
    }

    /**
     * Prefers the scaled per-run copy made by begin(), then the configured stage at stageIndex.
     * When neither applies, it builds a one-off stage that wraps the definition's plain challenge,
     * so definitions without stages still have a stage to run.
     */
    public static CacheFeatures.Stage stage(CacheRun r) {
        if (r.activeStage != null) return r.activeStage;
        if (r.stageIndex >= 0 && r.stageIndex < r.definition.features.stages.size()) return r.definition.features.stages.get(r.stageIndex);
        CacheFeatures.Stage s = new CacheFeatures.Stage(); s.challenge = r.definition.challenge; return s;
    }
    /**
     * At least 1, so an empty stage list still runs the single fallback stage from stage().
     */
    public static int stageCount(CacheRun r) { return Math.max(1, r.definition.features.stages.size()); }

    /**
     * Fixes the player count that later scaling uses. When scaling is off the count is always 1.
     * Otherwise it counts non-spectators within the scaling radius and clamps the result: with min
     * 1 and max 4, six nearby players give 4 and none give 1.
     */
    public static void lockScaling(CacheRun r) {
        CacheFeatures.Scaling s = r.definition.features.scaling;
        if (!s.enabled) { r.scalingPlayers = 1; return; }
        int nearby = (int) CacheManager.level(r).players().stream().filter(p -> !p.isSpectator() && near(p, r, s.radius)).count();
        r.scalingPlayers = Math.max(s.minPlayers, Math.min(s.maxPlayers, nearby));
    }

    /**
     * Called when the cache lands. With features off, only the plain challenge spawns. Scaling
     * locks here only when lockAt is "landing".
     */
    public static void landed(CacheRun r, long now) {
        CacheFeatures f = r.definition.features;
        if (!f.enabled) { CacheChallenge.spawn(r, CacheManager.level(r)); return; }
        if (f.scaling.lockAt.equals("landing")) lockScaling(r);
        r.corruptionRolled = true;
        // nextDouble(100) is uniform in [0,100), so a chancePercent of 25 corrupts about a quarter
        // of runs, 0 never does and 100 always does.
        r.corrupted = f.corruption.enabled && RANDOM.nextDouble(100) < f.corruption.chancePercent;
        if (r.corrupted) {
            // While the choice is pending, total and defeated stay at 0 and tick() waits. It
            // applies the default choice once decisionDeadline passes, and the stage deadline
            // never extends past the run's expiry.
            r.decisionDeadline = now + f.corruption.decisionSeconds * 1000L;
            r.stageDeadline = Math.min(r.expiresAt, r.decisionDeadline);
            r.total = 0; r.defeated = 0;
            CacheAdventure.broadcast(r, CacheMessages.notice("CORRUPTED SIGNAL", f.corruption.description + "\n  &7Right-click the cache to inspect the choice."));
        } else {
            r.corruptionResolved = true;
            begin(r, 0, now);
        }
    }

    private static void begin(CacheRun r, int index, long now) {
        clearStage(r); r.stageIndex = index; r.activeStage = null; r.activeChallenge = null; r.stageEpoch++;
        r.layer = 0; r.puzzleSolvers.clear(); r.nextStageAt = 0; r.stageAt = now;
        r.eventWave = 0; r.zoneIndex = 0; r.zoneCharge = 0; r.nextWaveAt = 0; r.holdingZone = false;
        if (index >= stageCount(r)) { unlock(r, now); return; }
        // Work on a private copy so scaling does not alter the shared definition
        r.activeStage = CacheConfigs.JSON.fromJson(CacheConfigs.JSON.toJson(stage(r)), CacheFeatures.Stage.class);
        CacheFeatures.Stage s = stage(r); CacheFeatures f = r.definition.features;
        // population counts players beyond the first. With scalingPlayers 3, 2 extra symbols per
        // player, a base length of 5 and an accepted corruption adding 1, the length becomes 5 + 4
        // + 1 = 10, and both values are capped at 12.
        int population = f.scaling.enabled ? Math.max(0, r.scalingPlayers - 1) : 0;
        s.puzzle.length = Math.min(12, s.puzzle.length + population * f.scaling.extraPuzzleLengthPerPlayer + (r.acceptedCorruption ? f.corruption.extraPuzzleLength : 0));
        s.mechanic.layers = Math.min(12, s.mechanic.layers + population * f.scaling.extraLayersPerPlayer + (r.acceptedCorruption ? f.corruption.extraBarrierLayers : 0));

        // The stage timer is capped by the run's expiry, so a long timeoutSeconds cannot outlive
        // the cache.
        r.stageDeadline = Math.min(r.expiresAt, now + s.timeoutSeconds * 1000L); r.defeated = 0;

        // total is the goal for defeated. Combat-type stages set it in startWave, capture stages
        // count zones, barrier stages count nodes times layers (4 nodes and 3 layers give 12), and
        // anything else counts puzzle solves.
        if (CacheFeatures.combatType(s.type)) {
            startWave(r, now);
            if (s.type.equals("ritual")) spawnZones(r);
        } else if (s.type.equals("capture")) { r.total = s.event.zones; r.holdingZone = true; spawnZones(r); }
        else if (s.type.equals("barrier")) { r.total = s.mechanic.nodes * s.mechanic.layers; spawnNodes(r); }
        else r.total = s.puzzle.solvesRequired;
        // Fills the %cache%, %stage%, %stage_number% and %stage_count% placeholders; the stage
        // number is one-based.
        String message = r.definition.features.stageMessage.replace("%cache%", r.definition.title).replace("%stage%", s.title)
                .replace("%stage_number%", Integer.toString(index + 1)).replace("%stage_count%", Integer.toString(stageCount(r)));
        if (!message.isBlank()) broadcast(r, ColorTranslator.translate(message));
        CacheManager.sync();
    }

    /**
     * Throttled through lastAdventureTick to at most one pass per 1000 ms, which is why each pass
     * adds one to a nearby participant's seconds. Participation stops accruing once unlock()
     * freezes qualification, and players with no participation record are skipped.
     */
    public static void tick(CacheRun r, long now) {
        if (!r.definition.features.enabled) return;
        if (now - r.lastAdventureTick < 1000L) return;
        r.lastAdventureTick = now;
        if (!r.qualifiedFrozen) {
            var coop = r.definition.features.cooperative;
            for (ServerPlayer p : CacheManager.level(r).players()) {
                if (!p.isSpectator() && near(p, r, coop.participationRadius)) {
                    CacheRun.Participation stats = r.participant(p.getUUID());
                    if (stats != null) stats.seconds++;
                }
            }
        }
        // Only one branch acts per pass, because each returns. Order matters: a pending corruption
        // choice blocks everything, then a pending stage transition, then the stage timeout
        // ("retry" restarts the same stage, anything else expires the run), then a pending wave
        // delay. Barrier and zone upkeep run only after those.
        if (r.phase == CacheRun.Phase.CHALLENGE) {
            if (r.corrupted && !r.corruptionResolved) {
                if (now >= r.decisionDeadline) resolveCorruption(r, r.definition.features.corruption.defaultChoice, now);
                return;
            }
            if (r.nextStageAt > 0) { if (now >= r.nextStageAt) begin(r, r.stageIndex + 1, now); return; }
            if (now >= r.stageDeadline) { if (stage(r).failure.equals("retry")) begin(r, r.stageIndex, now); else CacheManager.expire(r, "time expired", true); return; }
            if (r.nextWaveAt > 0) { if (now >= r.nextWaveAt) { r.eventWave++; startWave(r, now); CacheManager.sync(); } return; }
            if (stage(r).type.equals("barrier")) {
                // Advances the active seal by one and wraps: with 4 nodes, node 3 becomes 0. This
                // happens on passes whose wall-clock second is a multiple of teleportSeconds.
                if (stage(r).mechanic.kind.equals("abra_teleport") && (now / 1000) % stage(r).mechanic.teleportSeconds == 0) {
                    r.activeNode = (r.activeNode + 1) % stage(r).mechanic.nodes;
                }
                CacheAdventure.updateNodes(r, now);
            }
            if (r.holdingZone) CacheAdventure.tickZone(r, now);
        }
        // Auto-claim for qualified players within 8 blocks who are eligible and accepting awards.
        // With no offer yet, the claim path starts one. With an offer, it seals option 0 only
        // after the deadline and only when autoChooseOnTimeout is set.
        if (r.phase == CacheRun.Phase.UNLOCKED && r.definition.features.cooperative.enabled && r.definition.features.cooperative.autoClaim) {
            for (UUID id : r.qualified) {
                ServerPlayer p = CacheManager.server().getPlayerList().getPlayer(id);
                if (p == null || !near(p, r, 8) || !r.mayClaim(id, now) || !CrateService.acceptingCacheAward(p)) continue;
                Offer offer = r.offers.get(id);
                if (offer != null) {
                    if (offer.chosen < 0 && now >= offer.deadline && r.definition.features.selection.autoChooseOnTimeout) automaticClaim(p, r, offer);
                } else automaticClaim(p, r, null);
            }
        }
        // Spins each offer's item displays from wall-clock time: with rotationSpeed 1, 1000 ms
        // past the last 360-second boundary gives 20 degrees of yaw.
        for (Map.Entry<UUID, Offer> entry : r.offers.entrySet()) {
            Offer offer = entry.getValue();
            for (UUID id : offer.displays) {
                Entity e = CacheManager.level(r).getEntity(id);
                if (e instanceof Display.ItemDisplay item)
                    item.setYRot((float) ((now % 360000L) * r.definition.features.selection.rotationSpeed * 0.02));
            }
            // Unlike the qualified loop above, this covers every online offer holder;
            // automaticClaim repeats the eligibility checks itself.
            if (offer.chosen < 0 && now >= offer.deadline && r.definition.features.selection.autoChooseOnTimeout) {
                ServerPlayer p = CacheManager.server().getPlayerList().getPlayer(entry.getKey());
                if (p != null) automaticClaim(p, r, offer);
            }
        }
    }

    /**
     * Silently skips spectators, players whose offer preparation failed, players farther than 8
     * blocks, ineligible players, players refusing awards and players without the claim
     * permission. A timed-out offer defaults to the first option, and a failed claim resets it to
     * -1 so the player can still choose by hand.
     */
    private static void automaticClaim(ServerPlayer p, CacheRun r, Offer offer) {
        if (p.isSpectator() || r.failedOffers.contains(p.getUUID()) || !CacheAdventure.near(p, r, 8)
                || !r.mayClaim(p.getUUID(), System.currentTimeMillis()) || !CrateService.acceptingCacheAward(p)
                || !CratePermissions.has(p, CratePermissions.CACHE_CLAIM)) return;
        try {
            if (offer != null) offer.chosen = 0;
            CacheManager.claim(p, r);
        } catch (RuntimeException error) {
            if (offer != null) offer.chosen = -1;
            StellarCrates.LOGGER.debug("Automatic cache claim deferred: {}", error.getMessage());
        }
    }

    /**
     * Acts only when the stage goal is reached. A ritual then clears its guardians and opens the
     * attunement circle. A waves stage schedules another wave while waves remain: with 3 waves,
     * eventWave 1 schedules and eventWave 2 completes. With features off, it only announces an
     * unlock that has already happened.
     */
    public static void defeated(CacheRun r, ServerPlayer winner, long now) {
        if (r.definition.features.enabled && r.defeated >= r.total) {
            String type = CacheAdventure.stage(r).type;
            if (type.equals("ritual")) {
                r.stageEpoch++; CacheChallenge.clearGuardians(r, CacheManager.level(r)); r.holdingZone = true; r.lastZoneAt = now; r.zoneCharge = 0;
                CacheAdventure.broadcast(r, CacheMessages.notice("RITUAL EXPOSED", "Guardians defeated. Stand in the glowing attunement circle to charge it."));
            } else if (type.equals("waves") && r.eventWave + 1 < CacheAdventure.stage(r).event.waves) CacheAdventure.scheduleWave(r, now);
            else CacheAdventure.completeStage(r, now);
        } else if (!r.definition.features.enabled && r.phase == CacheRun.Phase.UNLOCKED) CacheManager.announce(r, r.definition.unlockMessage, winner);
        CacheManager.sync();
    }

    /**
     * Starts the current wave on a JSON copy of the stage challenge, so scaling never touches the
     * configured values. Bumping stageEpoch and clearing guardians first retires the previous
     * wave.
     */
    private static void startWave(CacheRun r, long now) {
        r.stageEpoch++; CacheChallenge.clearGuardians(r, CacheManager.level(r)); r.nextWaveAt = 0; r.holdingZone = false; r.zoneCharge = 0; r.defeated = 0;
        CacheFeatures.Stage s = stage(r); var c = CacheConfigs.JSON.fromJson(CacheConfigs.JSON.toJson(s.challenge), CacheDefinition.Challenge.class); CacheFeatures f = r.definition.features;
        int extra = f.scaling.enabled ? Math.max(0, r.scalingPlayers - 1) : 0;
        // Guardian count is base plus per-player and corruption extras, capped at 5 for bosses and
        // 24 otherwise, and also by maxGuardians when scaling is on. Example: 4 base with 2 extra
        // players at 3 each gives 10.
        c.count = Math.min(c.kind.equals("boss") ? 5 : 24, Math.min(f.scaling.enabled ? f.scaling.maxGuardians : 24, c.count+extra*f.scaling.extraGuardiansPerPlayer+(r.acceptedCorruption ? f.corruption.extraGuardians : 0)));
        c.teamSize = Math.min(6, c.teamSize + extra*f.scaling.extraTeamMembersPerPlayer + (r.acceptedCorruption?f.corruption.extraTeamMembers:0));
        // Level bonus combines player scaling, the corruption bonus and levelPerWave times the
        // wave index. Each range is capped, and levelMax is kept at least levelMin so ranges never
        // invert.
        int levels = extra*f.scaling.extraLevelsPerPlayer + (r.acceptedCorruption ? f.corruption.extraLevels : 0) + r.eventWave*s.event.levelPerWave;
        int cap = f.scaling.enabled ? f.scaling.maxLevel : 1000; for (var p : c.pokemon) { p.levelMin=Math.min(cap,p.levelMin+levels); p.levelMax=Math.max(p.levelMin,Math.min(cap,p.levelMax+levels)); }
        c.randomLevelMin = Math.min(cap, c.randomLevelMin + levels); c.randomLevelMax = Math.max(c.randomLevelMin, Math.min(cap, c.randomLevelMax + levels));
        // A trainer battle counts as a single defeat however many team members it has.
        r.activeChallenge = c; r.total = c.kind.equals("trainer") ? 1 : c.count;
        // Counts still-undefeated guardians of every other run against the global limit. This
        // check runs before spawning, and this run's old guardians were already cleared above.
        int otherGuardians = CacheManager.runs().stream().filter(other -> other != r).mapToInt(other -> other.guardians.size() - other.verifiedDefeats.size()).sum();
        CacheDefinition.require(otherGuardians + r.total <= CacheConfigs.maxGuardians, "Stage exceeds the global guardian limit");
        CacheChallenge.spawn(r, CacheManager.level(r));
        // Plain "combat" stages get no wave banner, since they have a single wave.
        if (!s.type.equals("combat")) broadcast(r, CacheMessages.notice("GUARDIAN WAVE", s.title + " &8\u00b7 &f" + (r.eventWave + 1) + " / " + s.event.waves));
    }
    /**
     * Clears the finished wave and arms nextWaveAt; tick() increments eventWave and calls
     * startWave when that time arrives.
     */
    private static void scheduleWave(CacheRun r, long now) {
        r.stageEpoch++; CacheChallenge.clearGuardians(r, CacheManager.level(r)); r.holdingZone = false;
        r.nextWaveAt = now + stage(r).event.waveDelaySeconds * 1000L;
        CacheAdventure.broadcast(r, CacheMessages.notice("WAVE CLEARED", "The next wave arrives in &f" + stage(r).event.waveDelaySeconds + " seconds&7. Recover your team."));
    }
    /**
     * Places circle positions evenly on a ring of spreadRadius around the cache block centre, one
     * per wave for rituals and one per zone for captures. With 4 zones, index 1 sits at angle π/2,
     * straight along +z. y is the top motion-blocking surface at that column, ignoring leaves.
     */
    static Vec3 zone(CacheRun r, int index) {
        CacheFeatures.Event e = stage(r).event;
        int count = stage(r).type.equals("ritual") ? e.waves : e.zones;
        double angle = Math.PI * 2 * index / count;
        double x = r.x + 0.5 + Math.cos(angle) * e.spreadRadius, z = r.z + 0.5 + Math.sin(angle) * e.spreadRadius;
        int y = CacheManager.level(r).getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        return new Vec3(x, y, z);
    }
    /**
     * The block display is shifted by half a block so it centres on the point and is sunk 0.15;
     * the label floats 1.5 above. An unknown block id throws from orElseThrow. Setting lastZoneAt
     * starts the first charge interval from spawn time.
     */
    private static void spawnZones(CacheRun r) {
        CacheFeatures.Event e = CacheAdventure.stage(r).event; int count = CacheAdventure.stage(r).type.equals("ritual") ? e.waves : e.zones;
        ServerLevel level = CacheManager.level(r);
        for (int i = 0; i < count; i++) {
            Vec3 pos = CacheAdventure.zone(r, i);
            Display.BlockDisplay display = EntityType.BLOCK_DISPLAY.create(level); CompoundTag tag = new CompoundTag();
            Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(e.block)).orElseThrow();
            tag.put("block_state", NbtUtils.writeBlockState(block.defaultBlockState())); display.load(tag);
            display.moveTo(pos.x - 0.5, pos.y - 0.15, pos.z - 0.5); own(display, r); r.decorations.add(display.getUUID());
            Display.TextDisplay label = EntityType.TEXT_DISPLAY.create(level); tag = new CompoundTag();
            tag.putString("text", Component.Serializer.toJson(ColorTranslator.translate(e.label+" &7"+(i+1)), level.registryAccess()));
            tag.putString("billboard","center"); tag.putString("alignment","center"); label.load(tag);
            label.moveTo(pos.x, pos.y + 1.5, pos.z); own(label, r); r.decorations.add(label.getUUID());
        }
        r.lastZoneAt = System.currentTimeMillis();
    }
    /**
     * Charges the one active circle, indexed by eventWave for rituals and zoneIndex for captures.
     * The 24-point particle ring is drawn only when the id resolves to a SimpleParticleType. A
     * player counts when alive, crouching if required, within 3 blocks vertically and within
     * zoneRadius of the point.
     */
    private static void tickZone(CacheRun r, long now) {
        CacheFeatures.Event e = CacheAdventure.stage(r).event; int index = CacheAdventure.stage(r).type.equals("ritual") ? r.eventWave : r.zoneIndex;
        Vec3 pos = CacheAdventure.zone(r, index); ServerLevel level = CacheManager.level(r);
        if (BuiltInRegistries.PARTICLE_TYPE.getOptional(ResourceLocation.parse(e.particle)).orElse(null) instanceof SimpleParticleType particle)
            for(int i=0;i<24;i++){double a=Math.PI*2*i/24;level.sendParticles(particle,pos.x+Math.cos(a)*e.zoneRadius,pos.y+.15,pos.z+Math.sin(a)*e.zoneRadius,1,0,0,0,0);}
        List<ServerPlayer> players = level.players().stream().filter(p->!p.isSpectator()&&p.isAlive()&&(!e.requireCrouching||p.isShiftKeyDown())&&Math.abs(p.getY()-pos.y)<3&&p.position().distanceToSqr(pos)<=e.zoneRadius*e.zoneRadius).toList();
        // The elapsed time is clamped to [0, 1.5] seconds, so a long gap between passes cannot
        // charge the circle at once.
        double elapsed = Math.min(1.5, Math.max(0, (now - r.lastZoneAt) / 1000.0)); r.lastZoneAt = now;
        for (ServerPlayer p : level.players()) if (!p.isSpectator() && CacheAdventure.near(p, r, e.spreadRadius + e.zoneRadius + 8))
            p.displayClientMessage(ColorTranslator.translate("<gradient:#83F2E0:#A7B7FF>" + e.label + "</gradient> &f" + (int)r.zoneCharge + "/" + e.holdSeconds + "s &8\u00b7 &7" + players.size() + "/" + e.minimumPlayers + " players" + (e.requireCrouching ? " &8\u00b7 &eCROUCH" : "")), true);
        // With enough players, charge grows up to holdSeconds. Otherwise continuous circles reset
        // to 0, and others decay: charge 6 with 1 s elapsed and decayPerSecond 2 falls to 4.
        if (players.size() >= e.minimumPlayers) r.zoneCharge = Math.min(e.holdSeconds, r.zoneCharge + elapsed); else r.zoneCharge = e.continuous ? 0 : Math.max(0, r.zoneCharge - elapsed * e.decayPerSecond);
        // Every player standing in the completed circle is credited. A ritual then finishes on its
        // last wave or schedules the next; a capture records zones done in defeated and moves to
        // the next circle until all zones are held.
        if (r.zoneCharge >= e.holdSeconds) {
            for (ServerPlayer p : players) {
                CacheRun.Participation stats = r.participant(p.getUUID()); if (stats != null) { stats.puzzles++; stats.stages.add(r.stageIndex); }
                r.contributors.add(p.getUUID());
            }
            r.holdingZone = false; r.zoneIndex++; r.zoneCharge = 0;
            if (CacheAdventure.stage(r).type.equals("ritual")) {
                if (r.eventWave + 1 >= e.waves) CacheAdventure.completeStage(r, now); else CacheAdventure.scheduleWave(r, now);
            } else {
            r.defeated = r.zoneIndex; if (r.zoneIndex >= e.zones) CacheAdventure.completeStage(r, now); else r.holdingZone = true;
            }
        }
        CacheManager.sync();
    }
    /**
     * Status line for the HUD and open(): circle progress while a zone is held, a preparing notice
     * during a wave delay, wave counts for waves and ritual stages, and an empty string otherwise.
     */
    public static String eventStatus(CacheRun r) {
        CacheFeatures.Stage s = CacheAdventure.stage(r);
        if (r.holdingZone) return "Attune circle " + ((s.type.equals("ritual")?r.eventWave:r.zoneIndex)+1) + " \u00b7 " + (int)r.zoneCharge + " / " + s.event.holdSeconds + "s \u00b7 " + s.event.minimumPlayers + " players" + (s.event.requireCrouching?" \u00b7 crouch":"");
        if (r.nextWaveAt > 0) return "Next wave preparing";
        return (s.type.equals("waves")||s.type.equals("ritual")) ? "Wave " + (r.eventWave + 1) + " / " + s.event.waves + " \u00b7 " + r.defeated + " / " + r.total + " guardians" : "";
    }
    /**
     * nextStageAt doubles as the "transition pending" flag, so repeat calls are ignored. The +1
     * keeps it above zero even with a delay of 0.
     */
    private static void completeStage(CacheRun r, long now) {
        if (r.nextStageAt > 0) return;
        r.nextStageAt = now + CacheAdventure.stage(r).delaySeconds * 1000L + 1L;
        CacheAdventure.clearStage(r); CacheManager.sync();
    }
    /**
     * Switches to UNLOCKED, shortens the expiry to the claim window, and freezes participation.
     * With cooperative mode on, it ranks qualifiers by victories×100 + puzzles×50 + seconds (2
     * wins, 1 puzzle and 90 s give 340). Offline players stay eligible unless presence at unlock
     * is required, and only the top maxRecipients are added. With cooperative mode off, this
     * method adds nobody.
     */
    private static void unlock(CacheRun r, long now) {
        r.transition(CacheRun.Phase.UNLOCKED, now); r.expiresAt = Math.min(r.expiresAt, now + r.definition.claimWindowSeconds * 1000L);
        r.qualifiedFrozen = true;
        var c = r.definition.features.cooperative;
        if (c.enabled) {
            // Rank qualifying participants by contribution, ties broken by UUID
            r.participation.entrySet().stream().filter(e -> qualifies(e.getValue(), c))
                    .sorted(Comparator.comparingInt((Map.Entry<UUID, CacheRun.Participation> e) ->
                            -(e.getValue().victories * 100 + e.getValue().puzzles * 50 + e.getValue().seconds))
                            .thenComparing(e -> e.getKey().toString()))
                    .filter(e -> { ServerPlayer p = CacheManager.server().getPlayerList().getPlayer(e.getKey()); return (p == null || !p.isSpectator()) && (!c.requirePresentAtUnlock || p != null && near(p, r, c.participationRadius)); })
                    .limit(c.maxRecipients).forEach(e -> r.qualified.add(e.getKey()));
        }
        for (UUID id : r.qualified) { ServerPlayer p = CacheManager.server().getPlayerList().getPlayer(id); if (p != null && !r.definition.features.qualifiedMessage.isBlank()) p.sendSystemMessage(ColorTranslator.translate(r.definition.features.qualifiedMessage)); }
        CacheManager.announce(r, r.definition.unlockMessage, null);
        // Without requireClaim the chain rolls immediately with no claimer, so no link can follow
        // a player.
        if (!r.definition.features.expedition.requireClaim) scheduleChain(r, null, now);
        CacheManager.sync();
    }
    /**
     * All four minimums must be met at once; failing any one disqualifies.
     */
    static boolean qualifies(CacheRun.Participation p, CacheFeatures.Cooperative c) {
        return p.seconds >= c.minActiveSeconds && p.victories >= c.minVictories
                && p.puzzles >= c.minPuzzleSolves && p.stages.size() >= c.minStages;
    }

    /**
     * Right-click entry point. Outside puzzle stages, or while the next stage is preparing, a
     * challenge only gets a status message. Otherwise the kind is a pending corruption choice, a
     * live puzzle, or an offer that goes straight to CacheManager.claim.
     */
    public static void open(ServerPlayer p, CacheRun r) {
        CacheDefinition.require(r.definition.features.enabled, "This cache uses the normal claim interaction");
        CacheDefinition.require((r.phase == CacheRun.Phase.CHALLENGE || r.phase == CacheRun.Phase.UNLOCKED) && System.currentTimeMillis() < r.expiresAt, "This encounter is not active");
        CacheDefinition.require(near(p, r, 8) && !p.isSpectator(), "Travel to the cache first");
        if (r.phase == CacheRun.Phase.CHALLENGE && r.corruptionResolved && (!stage(r).type.equals("puzzle") || r.nextStageAt > 0)) {
            p.sendSystemMessage(CacheMessages.notice("ENCOUNTER", stage(r).title + " &7\u00b7 " + r.defeated + " / " + r.total + "\n  &7" + (r.nextStageAt > 0 ? "Next stage is preparing\u2026" : !eventStatus(r).isEmpty() ? eventStatus(r) : stage(r).type.equals("barrier") ? "Interact with the marked seals in the world." : "Challenge the guardians surrounding the cache.")));
            return;
        }
        String kind = r.corrupted && !r.corruptionResolved ? "corruption" : r.phase == CacheRun.Phase.CHALLENGE && stage(r).type.equals("puzzle") ? "puzzle" : "offer";
        if (kind.equals("offer")) { CacheManager.claim(p, r); return; }
        Session s = r.sessions.get(p.getUUID());
        // An existing session is reused only when both epoch and kind still match. A new one is
        // refused once 128 sessions exist, unless it replaces the player's own, and a puzzle
        // session always starts a fresh board.
        if (s == null || s.epoch != r.stageEpoch || !s.kind.equals(kind)) {
            CacheDefinition.require(r.sessions.size() < 128 || r.sessions.containsKey(p.getUUID()), "This interaction is busy");
            s = new Session(r.stageEpoch, kind);
            if (kind.equals("puzzle")) prepare(s, stage(r).puzzle, System.currentTimeMillis());
            r.sessions.put(p.getUUID(), s);
        }
        send(p, r, s, "");
    }

    /**
     * Returns false only for actions it does not own. Every "encounter" action returns true even
     * when rejected, and the rejection reaches the player as a warning. The checks require the
     * same level within 8 blocks, an unexpired run, a matching token and current epoch, a strictly
     * larger nonce, and at least 100 ms since the last action.
     */
    public static boolean handle(ServerPlayer p, CacheActionPayload action) {
        if (!action.action().equals("encounter")) return false;
        try {
            CacheRun r = CacheManager.run(UUID.fromString(action.target()));
            CacheDefinition.require(r != null && r.definition.features.enabled, "Cache is no longer active");
            CacheDefinition.require(!p.isSpectator() && p.serverLevel() == CacheManager.level(r) && near(p, r, 8), "Travel to the cache first");
            Session s = r.sessions.get(p.getUUID()); long now = System.currentTimeMillis();
            CacheDefinition.require(now < r.expiresAt, "This encounter expired");
            CacheDefinition.require(s != null && s.token.equals(action.token()) && s.epoch == r.stageEpoch && action.nonce() > s.nonce, "This interaction expired; reopen the cache");
            CacheDefinition.require(now - s.last >= 100, "Please slow down");
            // The nonce and timestamp are stored before dispatch, so a later rejection still
            // consumes this nonce and replays stay refused.
            s.last = now; s.nonce = action.nonce();
            // Corruption choices are accepted only while still unresolved and before
            // decisionDeadline.
            if (s.kind.equals("corruption")) {
                CacheDefinition.require(r.corrupted && !r.corruptionResolved && r.phase == CacheRun.Phase.CHALLENGE && now <= r.decisionDeadline, "The corruption choice was already sealed");
                resolveCorruption(r, action.value(), now);
                return true;
            }
            if (s.kind.equals("offer")) {
                Offer offer = r.offers.get(p.getUUID());
                CacheDefinition.require(offer != null && offer.chosen < 0 && now <= offer.deadline, "Reward choice expired or already sealed");
                // A non-numeric value throws NumberFormatException, which the catch below reports
                // like any other rejection.
                int choice = Integer.parseInt(action.value());
                CacheDefinition.require(choice >= 0 && choice < offer.options.size(), "Unknown reward option");
                offer.chosen = choice;
                CacheManager.claim(p, r);
                return true;
            }
            // Puzzle input is accepted only on a live puzzle stage with no transition pending.
            // With distinctSolvers set, each player can contribute only one solve.
            CacheDefinition.require(r.phase == CacheRun.Phase.CHALLENGE && r.nextStageAt == 0 && stage(r).type.equals("puzzle") && now < r.stageDeadline, "This puzzle stage is no longer active");
            CacheFeatures.Puzzle puzzle = stage(r).puzzle;
            CacheDefinition.require(!r.puzzleSolvers.contains(p.getUUID()) || !puzzle.distinctSolvers, "You already cleared this stage");
            CacheDefinition.require(s.puzzle != null, "Reopen the puzzle");
            CachePuzzle.Outcome result = s.puzzle.input(action.value(), now);
            // A solve credits the player and counts toward total. When solves remain, the same
            // session gets a fresh board, so a stale board cannot be solved twice.
            if (result.solved()) {
                CacheRun.Participation stats = r.participant(p.getUUID());
                if (stats != null) { stats.puzzles++; stats.stages.add(r.stageIndex); }
                r.contributors.add(p.getUUID()); r.puzzleSolvers.add(p.getUUID());
                r.defeated++;
                if (r.defeated >= r.total) completeStage(r, now);
                else {
                    prepare(s, puzzle, now);
                    send(p, r, s, "Seal cleared. Another explorer must solve it.");
                }
                p.sendSystemMessage(CacheMessages.notice("SEAL CLEARED", r.defeated + " / " + r.total + " puzzle clears verified."));
                CacheManager.sync();
            } else send(p, r, s, result.notice());
        } catch (RuntimeException error) {
            // String.valueOf keeps a null exception message from breaking the warning.
            p.sendSystemMessage(CacheMessages.warning("INTERACTION", String.valueOf(error.getMessage())));
        }
        return true;
    }

    /**
     * Replaces the session's board with a newly seeded puzzle for this config.
     */
    static void prepare(Session s, CacheFeatures.Puzzle puzzle, long now) {
        s.puzzle = CachePuzzle.create(puzzle, now, RANDOM.nextLong());
    }

    /**
     * Applies a corruption decision, rejecting any route the config disallows. Accepting replaces
     * the run definition's reward pool with the corruption pool, pairing rewardIds and
     * rewardWeights by index, so the weights list needs at least as many entries. Either route
     * then starts stage 0 with acceptedCorruption set for scaling.
     */
    private static void resolveCorruption(CacheRun r, String choice, long now) {
        var c = r.definition.features.corruption;
        CacheDefinition.require(choice.equals("purify") && c.allowPurify || choice.equals("accept") && c.allowAccept, "That corruption route is not allowed");
        r.corruptionResolved = true; r.acceptedCorruption = choice.equals("accept");
        if (r.acceptedCorruption) {
            r.definition.rewards = new ArrayList<>();
            for (int i = 0; i < c.rewardIds.size(); i++) {
                var l = new CacheDefinition.Loot(); l.rewardId = CacheFeatures.canonical(c.rewardIds.get(i)); l.weight = c.rewardWeights.get(i); r.definition.rewards.add(l);
            }
            r.definition.rewardRolls = c.rewardRolls;
        }
        begin(r, 0, now);
    }

    /**
     * Returns the definition to pay out, or null when the player still has to choose. With
     * features or selection off, the whole definition is used. A first call starts asynchronous
     * preparation, at most 128 offers plus pending preparations per run, and repeat calls return
     * null until it finishes. Clearing failedOffers here is what lets a manual retry after a
     * failure.
     */
    public static CacheDefinition choose(ServerPlayer p, CacheRun r) {
        if (!r.definition.features.enabled || !r.definition.features.selection.enabled) return r.definition;
        var f = r.definition.features.selection;
        Offer offer = r.offers.get(p.getUUID());
        if (offer == null) {
            if (r.preparingOffers.contains(p.getUUID())) return null;
            CacheDefinition.require(r.offers.size() + r.preparingOffers.size() < 128, "Too many reward offers");
            r.failedOffers.remove(p.getUUID());
            r.preparingOffers.add(p.getUUID());
            MinecraftServer owner = CacheManager.server();
            CrateService.availableCacheChoices(p, r.definition, r.catalog).whenComplete((eligible, error) -> owner.execute(() -> {
                r.preparingOffers.remove(p.getUUID());
                // Results are dropped when the server was replaced, the run is no longer the
                // registered one, or the player became ineligible while preparation ran.
                if (CacheManager.server() != owner || CacheManager.run(r.id) != r || !r.mayClaim(p.getUUID(), System.currentTimeMillis())) return;
                if (error != null || eligible.isEmpty()) {
                    r.failedOffers.add(p.getUUID());
                    p.sendSystemMessage(CacheMessages.warning("CHOICES UNAVAILABLE", "No available choices could be sealed. Check reward stock and personal limits, then right-click to retry."));
                    return;
                }
                // The choice deadline is the selection timeout, capped by the run's expiry.
                Offer created = new Offer(rollOptions(r.definition, eligible, RANDOM), Math.min(r.expiresAt, System.currentTimeMillis() + f.timeoutSeconds * 1000L));
                r.offers.put(p.getUUID(), created);
                // Only while fewer than maxConcurrentDisplays offers have in-world displays does
                // this offer get one; others choose through the screen only.
                if (r.offers.values().stream().filter(o -> !o.displays.isEmpty()).count() < f.maxConcurrentDisplays)
                    spawnOffer(r, p, created);
                if (CacheAdventure.near(p, r, 8) && !p.hasDisconnected()) {
                    Session session = new Session(r.stageEpoch, "offer");
                    r.sessions.put(p.getUUID(), session);
                    send(p, r, session, "");
                }
            }));
            return null;
        }
        // An unsealed offer just reopens the choice screen.
        if (offer.chosen < 0) {
            Session s = new Session(r.stageEpoch, "offer");
            r.sessions.put(p.getUUID(), s); send(p, r, s, ""); return null;
        }
        // Pays a copy of the definition that holds only the chosen loot with one roll. sourceIndex
        // is its position in the run's reward list, found with indexOf, and is -1 when no entry
        // matches.
        CacheDefinition result = CacheConfigs.copy(r.definition);
        CacheDefinition.Loot selected = CacheConfigs.JSON.fromJson(CacheConfigs.JSON.toJson(offer.options.get(offer.chosen)), CacheDefinition.Loot.class);
        selected.sourceIndex = r.definition.rewards.indexOf(offer.options.get(offer.chosen));
        result.rewards = new ArrayList<>(List.of(selected)); result.rewardRolls = 1;
        return result;
    }

    /**
     * Rolls from the definition's full reward list.
     */
    static List<CacheDefinition.Loot> rollOptions(CacheDefinition d, RandomGenerator random) {
        return rollOptions(d, d.rewards, random);
    }

    /**
     * Weighted sampling, one option per round. A point is drawn in [0, total) and weights are
     * subtracted until the point drops below zero. With weights 1 and 3 and point 2.5, the first
     * leaves 1.5 and the second goes negative, so the second is picked. pool.getLast covers
     * rounding that leaves the point non-negative. Total weight must be positive, since
     * nextDouble(bound) rejects a non-positive bound.
     */
    private static List<CacheDefinition.Loot> rollOptions(CacheDefinition d, List<CacheDefinition.Loot> eligible, RandomGenerator random) {
        ArrayList<CacheDefinition.Loot> pool = new ArrayList<>(eligible); List<CacheDefinition.Loot> choices = new ArrayList<>();
        for (int i = 0; i < d.features.selection.options && !pool.isEmpty(); i++) {
            double total = pool.stream().mapToDouble(l -> l.weight).sum(), point = random.nextDouble(total); CacheDefinition.Loot selected = pool.getLast();
            for (CacheDefinition.Loot l : pool) { point -= l.weight; if (point < 0) { selected = l; break; } } choices.add(selected);
            // With uniqueOptions, the winner and every entry sharing its non-blank canonical
            // rewardId leave the pool, so fewer options can come back than configured. Without it
            // the same loot can repeat.
            if (d.features.selection.uniqueOptions) { CacheDefinition.Loot winner = selected; pool.removeIf(l -> l == winner || (!winner.rewardId.isBlank() && !l.rewardId.isBlank() && CacheFeatures.canonical(l.rewardId).equals(CacheFeatures.canonical(winner.rewardId)))); }
        }
        return List.copyOf(choices);
    }

    /**
     * Builds the encounter screen state for one session. remainingMillis uses the offer,
     * corruption or stage deadline by kind, capped at the run's expiry and floored at 0. The offer
     * kind needs the player's Offer to exist.
     */
    private static void send(ServerPlayer p, CacheRun r, Session s, String notice) {
        JsonObject json = new JsonObject(); json.addProperty("event", r.id.toString()); json.addProperty("token", s.token); json.addProperty("kind", s.kind); json.addProperty("notice", notice); json.addProperty("cache", r.definition.title);
        json.addProperty("remainingMillis", Math.max(0, Math.min(r.expiresAt, s.kind.equals("offer") ? r.offers.get(p.getUUID()).deadline : s.kind.equals("corruption") ? r.decisionDeadline : r.stageDeadline) - System.currentTimeMillis()));
        if (s.kind.equals("corruption")) {
            var c = r.definition.features.corruption;
            json.addProperty("otherChanges", "Puzzles +"+c.extraPuzzleLength+" symbols \u00b7 Seals +"+c.extraBarrierLayers+" layers \u00b7 NPC team +"+c.extraTeamMembers+" (caps apply)");
        }
        if (s.kind.equals("puzzle")) {
            CacheFeatures.Puzzle puzzle = stage(r).puzzle;
            json.addProperty("title", puzzle.title); json.addProperty("instruction", puzzle.instruction); json.addProperty("puzzleKind", puzzle.kind); json.add("board", s.puzzle.view(System.currentTimeMillis()));
        } else if (s.kind.equals("corruption")) {
            CacheFeatures.Corruption c = r.definition.features.corruption;
            json.addProperty("title", c.title); json.addProperty("instruction", c.description); json.addProperty("allowPurify", c.allowPurify); json.addProperty("allowAccept", c.allowAccept);
            json.addProperty("extraGuardians", c.extraGuardians); json.addProperty("extraLevels", c.extraLevels);
            JsonArray pool = new JsonArray(); double total = c.rewardWeights.stream().mapToDouble(Double::doubleValue).sum();
            // Each corruption reward shows its share of the summed weights: weights 1 and 3 show
            // 25.00% and 75.00%. The raw id is shown when the catalog has no entry.
            for (int i = 0; i < c.rewardIds.size(); i++) { var reward = r.catalog.rewards().get(CacheFeatures.canonical(c.rewardIds.get(i))); pool.add((reward == null ? c.rewardIds.get(i) : reward.displayName()) + String.format(Locale.ROOT, " \u00b7 %.2f%%", 100 * c.rewardWeights.get(i) / total)); }
            json.add("rewardIds", pool);
            json.addProperty("rewardRolls", c.rewardRolls);
        } else {
            json.addProperty("title", r.definition.features.selection.title); json.addProperty("instruction", r.definition.features.selection.instruction);
            JsonArray options = new JsonArray();
            for (CacheDefinition.Loot l : r.offers.get(p.getUUID()).options) {
                var def = l.definition(r.definition.id, r.definition.rewards.indexOf(l), r.catalog.rewards());
                JsonObject row = new JsonObject(); row.addProperty("name", def.displayName()); row.addProperty("rarity", def.tier()); row.addProperty("description", def.description()); options.add(row);
            }
            json.add("options", options);
        }
        // Players without the payload channel get a chat notice and no screen.
        if (p.connection.hasChannel(CacheStatePayload.TYPE)) PacketDistributor.sendToPlayer(p, new CacheStatePayload("encounter", json.toString()));
        else p.sendSystemMessage(CacheMessages.notice("STELLARENGINE REQUIRED", "Update StellarEngine for this cache's interactive encounters."));
    }

    /**
     * Places one seal per node on a ring of m.radius at m.height, unless offsets are configured.
     * Each offset entry is a whitespace-separated "x y z" relative to the cache, and there must be
     * one per node. The hitbox is shifted half a block to sit over the display, and r.nodes maps
     * its UUID to the node index. nodes must be positive for the ring and the random active seal.
     */
    private static void spawnNodes(CacheRun r) {
        CacheFeatures.Mechanic m = stage(r).mechanic;
        for (int i = 0; i < m.nodes; i++) {
            double a = Math.PI * 2 * i / m.nodes, x = Math.cos(a) * m.radius, y = m.height, z = Math.sin(a) * m.radius;
            if (!m.offsets.isEmpty()) { String[] v = m.offsets.get(i).trim().split("\\s+"); x = Double.parseDouble(v[0]); y = Double.parseDouble(v[1]); z = Double.parseDouble(v[2]); }
            ServerLevel level = CacheManager.level(r);
            Display.BlockDisplay display = EntityType.BLOCK_DISPLAY.create(level);
            Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(m.block)).orElseThrow(() -> new IllegalArgumentException("Unknown mechanic block"));
            CompoundTag tag = new CompoundTag(); tag.put("block_state", NbtUtils.writeBlockState(block.defaultBlockState())); display.load(tag);
            display.moveTo(r.x + x, r.y + y, r.z + z); own(display, r); r.decorations.add(display.getUUID());
            Interaction hit = EntityType.INTERACTION.create(level); tag = new CompoundTag(); tag.putFloat("width", 1.2F); tag.putFloat("height", 1.5F); tag.putBoolean("response", true); hit.load(tag); hit.moveTo(r.x+x+.5,r.y+y,r.z+z+.5); own(hit, r); r.nodes.put(hit.getUUID(), i);
            hit.setCustomName(ColorTranslator.translate("&b"+m.label+" "+(i+1))); hit.setCustomNameVisible(true);
        }
        r.activeNode = RANDOM.nextInt(m.nodes);
    }
    /**
     * A seal counts as active when it is the single active node for the two moving kinds, or
     * otherwise when it is uncleared and, if ordered, the next in sequence: with nodes 0 and 1
     * cleared, node 2 is active. Labels show the layer as layer+1 out of layers.
     */
    private static void updateNodes(CacheRun r, long now) {
        CacheFeatures.Mechanic m = stage(r).mechanic;
        for (Map.Entry<UUID,Integer> e : r.nodes.entrySet()) {
            Entity entity = CacheManager.level(r).getEntity(e.getKey()); if (entity == null) continue;
            boolean active = (m.kind.equals("mimikyu_decoys") || m.kind.equals("abra_teleport")) ? e.getValue() == r.activeNode : !r.clearedNodes.contains(e.getValue()) && (!m.ordered || e.getValue() == r.clearedNodes.size());
            entity.setCustomName(ColorTranslator.translate((active?"&a\u25c6 ":"&8\u25c7 ")+m.label+" "+(e.getValue()+1)+" &7("+(r.layer+1)+"/"+m.layers+")"));
            if (active && BuiltInRegistries.PARTICLE_TYPE.getOptional(ResourceLocation.parse(m.particle)).orElse(null) instanceof SimpleParticleType particle) CacheManager.level(r).sendParticles(particle, entity.getX(), entity.getY()+1.1, entity.getZ(), 5, .25,.25,.25,.01);
        }
    }
    /**
     * A seal click must be on this run's live barrier stage and within hitRange. A session of kind
     * "barrier" is created only to carry the cooldown, and it counts toward the 128-session cap.
     */
    public static void node(ServerPlayer p, CacheRun r, Entity target) {
        CacheDefinition.require(p.serverLevel()==CacheManager.level(r)&&r.nodes.containsKey(target.getUUID()), "That seal does not belong to this encounter");
        CacheDefinition.require(!p.isSpectator()&&r.phase==CacheRun.Phase.CHALLENGE&&r.nextStageAt==0&&stage(r).type.equals("barrier")&&System.currentTimeMillis()<r.stageDeadline,"That seal is no longer active");
        CacheDefinition.require(r.sessions.size()<128||r.sessions.containsKey(p.getUUID()),"This interaction is busy");
        CacheFeatures.Mechanic m=stage(r).mechanic; CacheDefinition.require(p.distanceToSqr(target)<=m.hitRange*m.hitRange,"Move closer to the seal");
        int n=r.nodes.get(target.getUUID()); Session s=r.sessions.computeIfAbsent(p.getUUID(),k->new Session(r.stageEpoch,"barrier")); long now=System.currentTimeMillis();
        CacheDefinition.require(now>=s.cooldown,"Seal cooldown is active");
        boolean decoy=m.kind.equals("mimikyu_decoys")||m.kind.equals("abra_teleport");
        // Hitting an inactive decoy, or hitting out of order, sets a cooldown of
        // mistakePenaltySeconds and, with resetOnMistake, wipes the layer's progress.
        if(decoy&&n!=r.activeNode||m.ordered&&n!=r.clearedNodes.size()){s.cooldown=now+m.mistakePenaltySeconds*1000L;if(m.resetOnMistake)r.clearedNodes.clear();p.sendSystemMessage(CacheMessages.warning("FALSE SEAL","Watch for the glowing active seal.")); return;}
        // Clicking an already cleared seal is ignored without a penalty.
        if(!decoy&&!r.clearedNodes.add(n)) return;
        CacheRun.Participation stats=r.participant(p.getUUID()); if(stats!=null)stats.stages.add(r.stageIndex); r.contributors.add(p.getUUID());
        // A layer completes after one correct hit for the moving kinds, or after all nodes for the
        // others; a new active seal is then drawn.
        if(decoy||r.clearedNodes.size()==m.nodes){r.layer++;r.clearedNodes.clear();r.activeNode=RANDOM.nextInt(m.nodes);if(stats!=null)stats.puzzles++;}
        // Progress is layer×nodes plus cleared seals, capped at total: with 4 nodes, layer 1 and 2
        // cleared, it reads 6 of 12. For the moving kinds each correct hit jumps by a whole layer.
        r.defeated=Math.min(r.total,r.layer*m.nodes+r.clearedNodes.size());
        if(r.layer>=m.layers){r.defeated=r.total;completeStage(r,now);}
        CacheManager.sync();
    }

    /**
     * For each option, spawns an item preview, a clickable hitbox and a name label on a ring
     * around the cache. The preview falls back to creating an item from the reward data, and then
     * to a nether star, and always shows a count of one. offerNodes routes hitbox clicks to
     * selectPhysical.
     */
    private static void spawnOffer(CacheRun r, ServerPlayer player, Offer offer) {
        ServerLevel level = CacheManager.level(r); var f = r.definition.features.selection;
        for (int i = 0; i < offer.options.size(); i++) {
            CacheDefinition.Loot loot = offer.options.get(i); var reward = loot.definition(r.definition.id, r.definition.rewards.indexOf(loot), r.catalog.rewards());
            double a = Math.PI * 2 * i / offer.options.size(); double x = r.x + 0.5 + Math.cos(a) * f.radius; double y = r.y + f.height; double z = r.z + 0.5 + Math.sin(a) * f.radius;
            Display.ItemDisplay item = EntityType.ITEM_DISPLAY.create(level); CompoundTag tag = new CompoundTag(); tag.putString("item_display", "ground"); tag.putInt("teleport_duration", 20); item.load(tag); item.moveTo(x, y, z);
            ItemStack stack = ItemPreviewSupport.stack(level.registryAccess(), reward, null);
            if (stack.isEmpty() && reward.type() == CrateModels.RewardType.ITEM) stack = ItemStackSupport.create(level.registryAccess(), reward.data());
            item.getSlot(0).set(stack.isEmpty() ? new ItemStack(Items.NETHER_STAR) : stack.copyWithCount(1)); own(item, r); offer.displays.add(item.getUUID());
            Interaction hit = EntityType.INTERACTION.create(level); tag = new CompoundTag(); tag.putFloat("width", 1); tag.putFloat("height", 1.5F); tag.putBoolean("response", true); hit.load(tag); hit.moveTo(x, y - .5, z); own(hit, r); offer.displays.add(hit.getUUID());
            r.offerNodes.put(hit.getUUID(), new ChoiceTarget(player.getUUID(), i));
            Display.TextDisplay label = EntityType.TEXT_DISPLAY.create(level); tag = new CompoundTag();
            tag.putString("text", Component.Serializer.toJson(ColorTranslator.translate("&b"+player.getGameProfile().getName()+" &8\u00b7 &e"+(i+1)+"\n&f"+reward.displayName()), level.registryAccess()));
            tag.putString("billboard","center"); tag.putString("alignment","center"); label.load(tag); label.moveTo(x,y+.65,z); own(label, r); offer.displays.add(label.getUUID());
        }
    }

    /**
     * Marks every spawned decoration with the cache tag and the run id in persistent data, makes
     * it invulnerable and gravity-free, then adds it to the level. A failed entity creation is
     * rejected.
     */
    private static void own(Entity e, CacheRun r) {
        CacheDefinition.require(e != null, "Cannot create event decoration");
        e.addTag("stellar_crates_cache"); e.getPersistentData().putString("StellarCacheEvent", r.id.toString()); e.setInvulnerable(true); e.setNoGravity(true);
        CacheManager.level(r).addFreshEntity(e);
    }
    /**
     * Ends the current stage's presence: guardians, open screens, zone and seal decorations, and
     * every session. Offer displays are left alone; cleanup removes them. It does nothing when the
     * run's level is gone.
     */
    public static void clearStage(CacheRun r) {
        ServerLevel level = CacheManager.level(r); if (level == null) return; CacheChallenge.clearGuardians(r, level);
        for (UUID id : r.sessions.keySet()) { ServerPlayer p = CacheManager.server().getPlayerList().getPlayer(id); if (p != null) close(p, r); }
        for (UUID id : r.decorations) { Entity e=level.getEntity(id); if(e!=null)e.discard(); }
        for(UUID id:r.nodes.keySet()){Entity e=level.getEntity(id);if(e!=null)e.discard();}
        r.decorations.clear();r.nodes.clear();r.clearedNodes.clear();r.sessions.clear();
    }
    /**
     * Full teardown: stage state first, then every offer display and hitbox mapping.
     */
    public static void cleanup(CacheRun r) {
        clearStage(r);
        for (Offer o : r.offers.values()) for (UUID id : o.displays) { Entity e=CacheManager.level(r).getEntity(id); if(e!=null)e.discard(); }
        r.offers.clear(); r.offerNodes.clear();
    }
    /**
     * Records the payout, closes the screen, and removes this player's offer entities and hitbox
     * routes. The Offer itself stays with its sealed choice. The chain is scheduled only while
     * this run is still the registered one.
     */
    public static void paid(CacheRun r, ServerPlayer p) {
        r.paid.add(p.getUUID()); r.claiming.remove(p.getUUID()); close(p, r);
        Offer offer = r.offers.get(p.getUUID());
        if (offer != null) { for(UUID id:offer.displays){r.offerNodes.remove(id);Entity e=CacheManager.level(r).getEntity(id);if(e!=null)e.discard();} offer.displays.clear(); }
        if (CacheManager.run(r.id) == r) scheduleChain(r, p, System.currentTimeMillis());
    }
    /**
     * Tells the client to close the screen for this run; players without the channel get nothing.
     */
    private static void close(ServerPlayer p, CacheRun r) { if (p.connection.hasChannel(CacheStatePayload.TYPE)) PacketDistributor.sendToPlayer(p, new CacheStatePayload("encounter_close", "{\"event\":\"" + r.id + "\"}")); }
    /**
     * Runs at most once per run, because chainScheduled is set before the chance roll, so a failed
     * roll is not retried by later payers. Depth is limited by maxDepth and a hard cap of 8.
     * Shuffled next caches are queued up to maxLinks while LINKS holds fewer than 48. Unknown ids
     * and ids refused by the budget are skipped, and the clue is broadcast once the roll passes,
     * even if nothing was queued.
     */
    private static void scheduleChain(CacheRun r, ServerPlayer p, long now) {
        var e = r.definition.features.expedition;
        if (r.chainScheduled || !e.enabled || r.chainDepth >= e.maxDepth || r.chainDepth >= 8) return;
        r.chainScheduled = true;
        if (r.chain == null) r.chain = new ChainBudget(e.maxDepth, e.maxEvents);
        // With chancePercent 40, the chain continues only when the roll falls in [0, 40).
        if (RANDOM.nextDouble(100) >= e.chancePercent) return;
        ArrayList<String> options = new ArrayList<>(e.nextCaches); Collections.shuffle(options, RANDOM);
        for (int i = 0; i < Math.min(e.maxLinks, options.size()) && LINKS.size() < 48; i++) {
            CacheDefinition next = CacheConfigs.all().get(options.get(i)); if (next == null || !r.chain.reserve(r.chainDepth + 1)) continue;
            // The copied definition spawns after delaySeconds, following the claimer only when
            // followClaimer is set and a claimer exists.
            LINKS.add(new Link(now + e.delaySeconds * 1000L, CacheConfigs.copy(next), e.followClaimer && p != null ? p.getUUID() : null, r.chainDepth + 1, r.chain));
        }
        if (!e.clueMessage.isBlank()) broadcast(r, ColorTranslator.translate(e.clueMessage));
    }
    /** Same level and within radius of the cache block's center. */
    private static boolean near(ServerPlayer p, CacheRun r, double radius) { return p.serverLevel() == CacheManager.level(r) && p.distanceToSqr(r.x + .5, r.y, r.z + .5) <= radius * radius; }
    /**
     * Sends to every player in the run's level, whatever their distance.
     */
    private static void broadcast(CacheRun r, Component text) { for (ServerPlayer p : CacheManager.level(r).players()) p.sendSystemMessage(text); }
}
