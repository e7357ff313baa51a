/*
 * Runs the server-side lifecycle of timed cache events: scheduling, finding a landing site, the
 * arrival, descent and challenge phases, claiming, expiry and client state sync. start loads
 * configs and saved deadlines and clears leftover entities; after that, tick is meant to be driven
 * once per server tick. tick rolls scheduled spawns and advances every active CacheRun through its
 * phases. spawn searches for a site asynchronously over chunk loads and registers the run on the
 * server thread, while interact and claim handle players. All of this shares static maps of active
 * runs, per-definition deadlines and click times, and stop tears them down.
 */
package dev.frogs.stellarcrates.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.frogs.stellarcrates.StellarCrates;
import dev.frogs.stellarcrates.config.CacheConfigs;
import dev.frogs.stellarcrates.config.ConfigManager;
import dev.frogs.stellarcrates.network.CacheStatePayload;
import dev.frogs.stellarcrates.permission.CratePermissions;
import dev.frogs.stellarcrates.service.CrateService;
import dev.frogs.stellarcrates.util.ColorTranslator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds static state only; every mutation is expected on the server thread, which is why the
 * asynchronous callbacks hop back through MinecraftServer.execute before touching the maps.
 */
public final class CacheManager {
    public static final String TAG = "stellar_crates_cache";
    public static final String OWNER = "StellarCacheEvent";
    /**
     * Active runs by run id; insertion order keeps iteration and the synced event list in spawn
     * order.
     */
    private static final Map<UUID, CacheRun> RUNS = new LinkedHashMap<>();
    /**
     * Next due time in epoch milliseconds per cache definition id, saved to cache-schedules.json
     * so deadlines survive restarts.
     */
    private static final Map<String, Long> NEXT = new LinkedHashMap<>();
    /**
     * Last interaction time per player, used to debounce repeated clicks.
     */
    private static final Map<UUID, Long> CLICKS = new HashMap<>();
    private static MinecraftServer server;
    private static long tick, lastSpawn, lastPersist;
    private static final Random RANDOM = new SecureRandom();
    /**
     * Spawn requests still searching for a site; it is counted against maxActive together with
     * RUNS so parallel searches cannot overshoot the cap.
     */
    private static int pendingSpawns;

    private CacheManager() {}

    /**
     * Resets all session state before loading configs, so a second start never inherits runs or
     * counters from the previous server.
     */
    public static void start(MinecraftServer value) throws Exception {
        server = value;
        RUNS.clear();
        NEXT.clear();
        CLICKS.clear();
        CacheAdventure.clear();
        tick = 0L;
        lastSpawn = 0L;
        pendingSpawns = 0;
        try {
            CacheConfigs.ensureDefaults();
            CacheConfigs.reload();
        } catch (Exception error) {
            CacheConfigs.enabled = false;
            StellarCrates.LOGGER.error("Cache configuration needs attention. Scheduling remains disabled; existing crate services are unaffected.", error);
        }
        Path file = ConfigManager.root().resolve("cache-schedules.json");
        // Files of 1 MiB or more are ignored, and only primitive values are kept, so an odd entry
        // is skipped rather than failing the whole load.
        if (Files.exists(file) && Files.size(file) < 1024 * 1024) {
            try {
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                for (var entry : json.entrySet()) if (entry.getValue().isJsonPrimitive()) NEXT.put(entry.getKey(), entry.getValue().getAsLong());
            } catch (RuntimeException | IOException error) {
                StellarCrates.LOGGER.warn("Cache schedules were reset after a malformed file", error);
            }
        }
        // Remove cache entities left behind by a previous session
        for (ServerLevel level : server.getAllLevels()) {
            // Stale entities are collected first and discarded afterwards, so the level's entity
            // iteration is not modified while it is walked.
            List<Entity> stale = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) if (entity.getTags().contains(TAG)) stale.add(entity);
            stale.forEach(Entity::discard);
        }
        sync();
    }

    public static void stop() {
        // Each run is expired without a broadcast over a copy of the values, because expire
        // removes the run from RUNS. persist runs before server is cleared, since persist returns
        // early when server is null.
        for (CacheRun run : new ArrayList<>(RUNS.values())) expire(run, "server stop", false);
        persist();
        RUNS.clear();
        NEXT.clear();
        CLICKS.clear();
        CacheAdventure.clear();
        server = null;
    }

    /**
     * Returns an immutable snapshot, so callers can iterate while tick or expire change RUNS.
     */
    public static Collection<CacheRun> runs() {
        return List.copyOf(RUNS.values());
    }

    public static CacheRun run(UUID id) {
        return RUNS.get(id);
    }

    public static MinecraftServer server() {
        return server;
    }

    /**
     * Resolves the run's stored dimension string on each call; null means either no running server
     * or a world that is no longer loaded, and tick treats that as a reason to expire the run.
     */
    public static ServerLevel level(CacheRun run) {
        return server == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(run.world)));
    }

    /**
     * Spawn rolls and schedule bookkeeping happen once every 20 ticks. Phase advancement for each
     * run happens on every tick, and sync plus the studio sweep happen every 20 ticks.
     */
    public static void tick() {
        if (server == null) return;
        long now = System.currentTimeMillis();
        tick++;
        if (tick % 20 == 0) CacheAdventure.links(now);
        // Spawning is gated by the enabled flag, by the active cap and by the global cooldown; for
        // example, a cooldown of 300 s blocks any roll until 300,000 ms after lastSpawn.
        if (tick % 20 == 0 && CacheConfigs.enabled && RUNS.size() < CacheConfigs.maxActive
                && now - lastSpawn >= CacheConfigs.spawnCooldownSeconds * 1000L) {
            // Definitions are visited in id order, so when several are due on the same sweep the
            // lowest id is tried first.
            for (CacheDefinition definition : CacheConfigs.all().values().stream().sorted(Comparator.comparing(d -> d.id)).toList()) {
                if (!definition.enabled) continue;
                // First deadline is offset by the id hash so caches don't all fire together
                long due = NEXT.computeIfAbsent(definition.id, id -> now + Math.floorMod(id.hashCode(), Math.max(1, definition.schedule.intervalSeconds * 1000L)));
                if (now < due) continue;
                // The deadline is advanced before the player-count and chance checks, so a failed
                // roll still uses up the whole interval instead of retrying every second.
                NEXT.put(definition.id, now + definition.schedule.intervalSeconds * 1000L);
                if (server.getPlayerList().getPlayers().stream().filter(p -> !p.isSpectator()).count() < definition.schedule.minPlayers) continue;
                // chancePercent is a 0 to 100 percentage; with 25.0 a draw below 25 spawns, so
                // about one roll in four passes.
                if (RANDOM.nextDouble(100.0) >= definition.schedule.chancePercent) continue;
                try {
                    // Asynchronous search failures, such as no suitable site, are only logged; the
                    // deadline is not rolled back.
                    spawn(definition, null).exceptionally(failure -> {
                        StellarCrates.LOGGER.debug("Cache {} location search skipped: {}", definition.id, failure.getMessage());
                        return null;
                    });
                    // At most one definition starts a search per sweep, once spawn has accepted
                    // the request.
                    break;
                } catch (RuntimeException failure) {
                    StellarCrates.LOGGER.debug("Cache {} location search skipped: {}", definition.id, failure.getMessage());
                }
            }
        }
        // Iterates a copy because expire removes entries from RUNS during the loop.
        for (CacheRun run : new ArrayList<>(RUNS.values())) {
            ServerLevel level = level(run);
            if (level == null) { expire(run, "world unloaded", false); continue; }
            // Expiry is checked before any phase logic, so a run past its deadline is announced as
            // expired whatever phase it is in.
            if (now >= run.expiresAt) { expire(run, "time expired", true); continue; }
            try {
                if (run.phase == CacheRun.Phase.ANNOUNCED) {
                    // The first non-spectator within triggerRadius of the block centre counts as
                    // the arrival; comparing squared distances avoids a square root, for example a
                    // radius of 16 compares against 256.
                    Optional<ServerPlayer> arrival = level.players().stream()
                            .filter(p -> !p.isSpectator() && p.distanceToSqr(run.x + 0.5, run.y, run.z + 0.5)
                                    <= (double) run.definition.triggerRadius * run.definition.triggerRadius)
                            .findFirst();
                    if (arrival.isPresent()) {
                        run.transition(CacheRun.Phase.DESCENDING, now);
                        // Arrival replaces the announcement deadline with descent plus lifetime;
                        // for example, 20 s of descent and 600 s of lifetime gives a deadline
                        // 620,000 ms after arrival.
                        run.expiresAt = now + (long)(run.definition.descentSeconds + run.definition.lifetimeSeconds) * 1000L;
                        if (run.definition.features.enabled && run.definition.features.scaling.lockAt.equals("arrival")) CacheAdventure.lockScaling(run);
                        // A PORTAL region ticket of radius 3 keeps the chunk around the cache
                        // loaded so the entities keep ticking while players move away; expire
                        // removes the same ticket.
                        level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(run.x >> 4, run.z >> 4), 3, new BlockPos(run.x, run.y, run.z));
                        createDisplay(run, level);
                        announce(run, run.definition.arrivalMessage, arrival.get());
                        sync();
                    }
                    // An announced run does nothing else until someone arrives, so the adventure
                    // tick and the guardian checks are skipped.
                    continue;
                }
                // The ticket is re-added every 100 ticks for runs past the announcement phase,
                // renewing the chunk loading.
                if (tick % 100 == 0) level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(run.x >> 4, run.z >> 4), 3, new BlockPos(run.x, run.y, run.z));
                if (run.phase == CacheRun.Phase.DESCENDING) {
                    Entity display = level.getEntity(run.display);
                    // The display falls linearly from dropHeight above the site; for example, with
                    // dropHeight 60 and descent 0.25 it sits 45 blocks above the ground.
                    if (display != null) display.moveTo(run.x, run.y + run.definition.dropHeight * (1.0 - run.descent(now)), run.z);
                    if (run.descent(now) >= 1.0) { run.transition(CacheRun.Phase.LANDING, now); sync(); }
                } else if (run.phase == CacheRun.Phase.LANDING
                        && now - run.phaseAt >= CacheConfigs.animationMillis(run.definition.model, "land")) {
                    run.transition(CacheRun.Phase.CHALLENGE, now);
                    createInteraction(run, level);
                    CacheAdventure.landed(run, now);
                    sync();
                } else if (run.phase == CacheRun.Phase.OPENING
                        && now - run.phaseAt >= CacheConfigs.openingPresentationMillis(run.definition.model)) {
                    expire(run, "claimed", false);
                }
                CacheAdventure.tick(run, now);
                // Guardian upkeep runs every 40 ticks, and only when no stage timer, wave timer or
                // zone hold is pending. With features on, the corruption choice must also be
                // resolved and the current stage must be a combat type.
                if (run.phase == CacheRun.Phase.CHALLENGE && run.nextStageAt == 0 && run.nextWaveAt == 0 && !run.holdingZone
                        && (!run.definition.features.enabled || run.corruptionResolved
                            && CacheFeatures.combatType(CacheAdventure.stage(run).type)) && tick % 40 == 0) {
                    // Respawn guardians that vanished without a verified defeat or an ongoing battle
                    for (var entry : new ArrayList<>(run.guardianSlots.entrySet())) {
                        // A guardian slot is refilled only when its entity is gone and it is not a
                        // verified defeat, a starting fight or an ongoing battle, so a defeated
                        // guardian does not come back.
                        if (!run.verifiedDefeats.contains(entry.getKey()) && !run.starting.contains(entry.getKey())
                                && !run.battling.contains(entry.getKey()) && level.getEntity(entry.getKey()) == null) {
                            run.guardianSlots.remove(entry.getKey());
                            run.guardians.remove(entry.getKey());
                            CacheChallenge.spawnOne(run, level, entry.getValue());
                        }
                    }
                    // Battles older than the challenge's maxBattleSeconds end without XP; a
                    // missing start time defaults to now, so such a battle reads as zero age and
                    // is never ended.
                    for (var battle : new ArrayList<>(run.battles.entrySet()))
                        if (now - run.battleStarted.getOrDefault(battle.getKey(), now) > run.currentChallenge().maxBattleSeconds * 1000L)
                            battle.getValue().endBattleWithoutXP();
                }
            } catch (Exception failure) {
                StellarCrates.LOGGER.error("Cache {} failed safely; no unverified loot unlocked", run.id, failure);
                expire(run, "event error", true);
            }
        }
        if (tick % 20 == 0) {
            sync();
            CacheStudio.sweep(now);
        }
        // Deadlines are written at most every 30 seconds; stop writes them once more.
        if (now - lastPersist >= 30_000L) { persist(); lastPersist = now; }
    }

    /**
     * Synchronous checks throw before any state changes; once they pass, pendingSpawns and
     * lastSpawn are updated and the site search runs asynchronously on a copy of the definition.
     */
    public static CompletableFuture<CacheRun> spawn(CacheDefinition definition, ServerPlayer near) {
        CacheDefinition.require(server != null, "Cache service is not running");
        // Pending searches count toward the cap, so with maxActive 3, two active runs and one
        // pending search reject a new request.
        CacheDefinition.require(RUNS.size() + pendingSpawns < CacheConfigs.maxActive, "Maximum active / pending caches reached");
        definition.validate(CacheConfigs.MODELS);
        CacheChallenge.validate(definition);
        List<ServerLevel> worlds = definition.spawn.worlds.stream().map(ResourceLocation::parse)
                .map(id -> server.getLevel(ResourceKey.create(Registries.DIMENSION, id))).filter(Objects::nonNull).toList();
        CacheDefinition.require(!worlds.isEmpty(), "None of this cache's allowed worlds are loaded");
        pendingSpawns++;
        lastSpawn = System.currentTimeMillis();
        CompletableFuture<CacheRun> result = new CompletableFuture<>();
        MinecraftServer owner = server;
        // A copy is passed, so later config reloads do not change a run that is already being
        // placed.
        attemptSite(CacheConfigs.copy(definition), near, worlds, 0, result, owner);
        // The pending counter is released on the server thread when the future settles. The owner
        // check stops a search from an earlier server instance from decrementing a newer
        // instance's counter, which start resets to 0.
        result.whenComplete((run, error) -> owner.execute(() -> { if (server == owner) pendingSpawns = Math.max(0, pendingSpawns - 1); }));
        return result;
    }

    /**
     * Tries up to 24 random columns, recursing on each rejection; the future fails if the server
     * changed or all attempts are used.
     */
    private static void attemptSite(CacheDefinition definition, ServerPlayer near, List<ServerLevel> worlds,
            int attempt, CompletableFuture<CacheRun> result, MinecraftServer owner) {
        if (result.isDone()) return;
        if (server != owner || attempt >= 24) {
            result.completeExceptionally(new IllegalArgumentException("No safe open-sky site found; widen bounds or choose another world"));
            return;
        }
        ServerLevel level;
        int x, z;
        // A given player forces placement around that player even when the configured mode is
        // area-based; otherwise near_player mode picks a random non-spectator in an allowed world.
        if (definition.spawn.mode.equals("near_player") || near != null) {
            List<ServerPlayer> players = owner.getPlayerList().getPlayers().stream()
                    .filter(p -> !p.isSpectator() && worlds.contains(p.serverLevel())).toList();
            ServerPlayer anchor = near != null ? near : players.isEmpty() ? null : players.get(RANDOM.nextInt(players.size()));
            // A missing or out-of-world anchor fails at once instead of retrying, since a new
            // random pick would not change the outcome.
            if (anchor == null || !worlds.contains(anchor.serverLevel())) {
                result.completeExceptionally(new IllegalArgumentException("No eligible player in an allowed world"));
                return;
            }
            level = anchor.serverLevel();
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // The distance is uniform between minDistance and maxDistance in a random direction;
            // for example, min 200 and max 400 with a draw of 0.5 places the site 300 blocks from
            // the anchor.
            double distance = definition.spawn.minDistance + RANDOM.nextDouble() * (definition.spawn.maxDistance - definition.spawn.minDistance);
            x = (int) Math.floor(anchor.getX() + Math.cos(angle) * distance);
            z = (int) Math.floor(anchor.getZ() + Math.sin(angle) * distance);
        } else {
            level = worlds.get(RANDOM.nextInt(worlds.size()));
            // The upper bound of nextInt is exclusive, so + 1 makes maxX and maxZ reachable.
            x = RANDOM.nextInt(definition.spawn.minX, definition.spawn.maxX + 1);
            z = RANDOM.nextInt(definition.spawn.minZ, definition.spawn.maxZ + 1);
        }
        BlockPos candidate = new BlockPos(x, 64, z);
        // The world-border check uses y 64 as a placeholder height; the border depends only on x
        // and z, and a rejection here retries at once without loading a chunk.
        if (!level.getWorldBorder().isWithinBounds(candidate)) {
            attemptSite(definition, near, worlds, attempt + 1, result, owner);
            return;
        }
        // The chunk is loaded to FULL status asynchronously, and the result is handled back on the
        // server thread so the level and RUNS are only touched there.
        level.getChunkSource().getChunkFuture(x >> 4, z >> 4, ChunkStatus.FULL, true).whenComplete((chunk, error) -> owner.execute(() -> {
            // The future is failed here, so a search from a stopped server never registers a run.
            if (server != owner || result.isDone()) { result.completeExceptionally(new IllegalStateException("Cache request cancelled by server stop")); return; }
            if (error != null || !level.getChunkSource().hasChunk(x >> 4, z >> 4)) { attemptSite(definition, near, worlds, attempt + 1, result, owner); return; }
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            // A site must leave 3 blocks above the minimum build height and 8 below the maximum,
            // see the sky, and stand on a full collision block with no fluid.
            boolean safe = y >= level.getMinBuildHeight() + 3 && y <= level.getMaxBuildHeight() - 8 && level.canSeeSky(pos)
                    && level.getFluidState(pos.below()).isEmpty()
                    && level.getBlockState(pos.below()).isCollisionShapeFullBlock(level, pos.below());
            // The 3x3x3 space above the ground must be free
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = 0; dy < 3; dy++) {
                BlockPos block = pos.offset(dx, dy, dz);
                if (!level.hasChunkAt(block) || !level.getBlockState(block).canBeReplaced()) safe = false;
            }
            // The environment filter applies only when the adventure features are enabled.
            if (safe && definition.features.enabled && !CacheEnvironment.accepts(level, pos, definition.features.environment)) safe = false;
            // Sites within 128 blocks (squared distance 16,384) of another run in the same
            // dimension are rejected to keep events apart.
            if (!safe || RUNS.values().stream().anyMatch(r -> r.world.equals(level.dimension().location().toString())
                    && new BlockPos(r.x, r.y, r.z).distSqr(pos) < 128.0 * 128.0)) {
                attemptSite(definition, near, worlds, attempt + 1, result, owner);
                return;
            }
            // Capacity is checked again at commit time, because other searches may have finished
            // during the chunk load. The guardian budget adds the remaining guardians of all runs
            // to this cache's count, where a trainer challenge counts as one.
            if (RUNS.size() >= CacheConfigs.maxActive || RUNS.values().stream().mapToInt(r -> r.total - r.defeated).sum()
                    + (definition.challenge.kind.equals("trainer") ? 1 : definition.challenge.count) > CacheConfigs.maxGuardians) {
                result.completeExceptionally(new IllegalStateException("Cache / guardian safety limit reached"));
                return;
            }
            long now = System.currentTimeMillis();
            CacheRun run = new CacheRun(UUID.randomUUID(), definition, level.dimension().location().toString(), x, y, z, now);
            // The run keeps the catalog snapshot taken at spawn, and later awards use it.
            run.catalog = ConfigManager.snapshot();
            RUNS.put(run.id, run);
            lastSpawn = now;
            announce(run, definition.announce, null);
            sync();
            result.complete(run);
        }));
    }

    /**
     * Builds a block display showing a chest at the top of the drop; tick moves it down during the
     * descent.
     */
    private static void createDisplay(CacheRun run, ServerLevel level) {
        var display = EntityType.BLOCK_DISPLAY.create(level);
        if (display == null) throw new IllegalStateException("Cannot create cache fallback display");
        CompoundTag tag = new CompoundTag();
        tag.put("block_state", NbtUtils.writeBlockState(Blocks.CHEST.defaultBlockState()));
        display.load(tag);
        display.moveTo(run.x, run.y + run.definition.dropHeight, run.z);
        own(display, run);
        level.addFreshEntity(display);
        run.display = display.getUUID();
    }

    private static void createInteraction(CacheRun run, ServerLevel level) {
        var interaction = EntityType.INTERACTION.create(level);
        if (interaction == null) throw new IllegalStateException("Cannot create cache interaction");
        // Models without registered bounds use 1.6 by 1.8. After scaling, width is clamped to
        // 1.6–4.0 and height to 1.8–20.0; for example, width 1.0 at scale 2.5 gives 2.5, while
        // width 2.0 at scale 3 is capped at 4.0.
        CacheConfigs.Bounds bounds = CacheConfigs.BOUNDS.getOrDefault(run.definition.model, new CacheConfigs.Bounds(1.6F, 1.8F));
        CompoundTag tag = new CompoundTag();
        tag.putFloat("width", Math.max(1.6F, Math.min(4.0F, bounds.width() * run.definition.modelScale)));
        tag.putFloat("height", Math.max(1.8F, Math.min(20.0F, bounds.height() * run.definition.modelScale)));
        // response true makes the interaction entity answer clicks, which then reach interact.
        tag.putBoolean("response", true);
        interaction.load(tag);
        interaction.moveTo(run.x + 0.5, run.y, run.z + 0.5);
        own(interaction, run);
        level.addFreshEntity(interaction);
        run.interaction = interaction.getUUID();
    }

    /**
     * Marks an entity as belonging to a run: the tag lets start find leftovers and lets interact
     * recognise cache entities, and the stored run id routes clicks to the right run.
     */
    private static void own(Entity entity, CacheRun run) {
        entity.addTag(TAG);
        entity.getPersistentData().putString(OWNER, run.id.toString());
        entity.setInvulnerable(true);
    }

    /**
     * Returns true for every tagged entity, even when the click is debounced or rejected, and
     * false only for entities that are not cache entities.
     */
    public static boolean interact(ServerPlayer player, Entity target) {
        if (!target.getTags().contains(TAG)) return false;
        long now = System.currentTimeMillis();
        // Clicks closer together than 400 ms are swallowed, so a held button does not fire twice.
        if (now - CLICKS.getOrDefault(player.getUUID(), 0L) < 400L) return true;
        CLICKS.put(player.getUUID(), now);
        try {
            UUID id = UUID.fromString(target.getPersistentData().getString(OWNER));
            CacheRun run = RUNS.get(id);
            CacheDefinition.require(run != null, "This cache has expired");
            // The player must be in the run's dimension and within 8 blocks (squared 64.0) of the
            // clicked entity.
            CacheDefinition.require(player.serverLevel() == level(run) && player.distanceToSqr(target) <= 64.0,
                    "Move closer to the cache");
            // Dispatch order is: adventure node, offer node, guardian, adventure stage during the
            // challenge, and otherwise a direct claim; a barrier stage refuses opening once its
            // corruption choice is resolved.
            if (run.nodes.containsKey(target.getUUID())) CacheAdventure.node(player, run, target);
            else if (run.offerNodes.containsKey(target.getUUID())) CacheAdventure.selectPhysical(player, run, target);
            else if (run.guardians.contains(target.getUUID())) CacheChallenge.fight(player, run, target);
            else if (run.definition.features.enabled && run.phase == CacheRun.Phase.CHALLENGE)
                if (CacheAdventure.stage(run).type.equals("barrier") && run.corruptionResolved)
                    player.sendSystemMessage(CacheMessages.notice("BARRIER LOCKED", "Interact with the glowing seals surrounding this cache."));
                else CacheAdventure.open(player, run);
            else claim(player, run);
        } catch (RuntimeException error) {
            player.sendSystemMessage(CacheMessages.warning("NOT AVAILABLE", error.getMessage()));
        }
        return true;
    }

    /**
     * Requires the claim permission, presence within 8 blocks of the site, mayClaim approval and a
     * free opening queue; a null reward choice ends the claim without further change.
     */
    public static void claim(ServerPlayer player, CacheRun run) {
        long now = System.currentTimeMillis();
        CacheDefinition.require(CratePermissions.has(player, CratePermissions.CACHE_CLAIM), "You cannot claim caches");
        CacheDefinition.require(player.serverLevel() == level(run) && player.distanceToSqr(run.x + 0.5, run.y, run.z + 0.5) <= 64.0, "Travel to the cache first");
        CacheDefinition.require(!player.isSpectator() && run.mayClaim(player.getUUID(), now), run.phase == CacheRun.Phase.CHALLENGE
                ? "Defeat all guardians before opening this cache (" + run.defeated + "/" + run.total + ")"
                : "This cache is not claimable by you");
        CacheDefinition.require(CrateService.acceptingCacheAward(player), "Finish your current opening first, or try again when the opening queue is free");
        CacheDefinition awarded = CacheAdventure.choose(player, run);
        if (awarded == null) return;
        boolean cooperative = run.definition.features.enabled && run.definition.features.cooperative.enabled;
        // Cooperative runs pay each participant separately under a per-player award id, and the
        // run stays in its phase until every qualified player has been paid.
        if (cooperative) {
            run.claiming.add(player.getUUID());
            UUID awardId = run.awardId(player.getUUID());
            MinecraftServer owner = server;
            CrateService.awardCache(player, awardId, awarded, run.catalog)
                .whenComplete((opening, error) -> owner.execute(() -> {
                    // A failed payout only records a failure and warns; it is checked before the
                    // owner check, so the warning still reaches the player.
                    if (error != null) {
                        run.failure = "A participant payout needs review";
                        player.sendSystemMessage(CacheMessages.warning("PAYOUT NEEDS REVIEW",
                            "No automatic replay was attempted. Committed rewards remain recoverable through /crates claims."));
                        StellarCrates.LOGGER.error("Cooperative cache {} payout failed for {}", run.id, player.getUUID(), error);
                        return;
                    }
                    if (server != owner) return;
                    // The identity check guards against a run that was already expired or replaced
                    // while the award was pending.
                    if (RUNS.get(run.id) == run) CacheAdventure.paid(run, player);
                    CrateService.presentCacheAward(player, opening, run.definition.title);
                    if (RUNS.get(run.id) == run) {
                        run.presentationAt = System.currentTimeMillis();
                        // The run moves to OPENING only once the paid set covers every qualified
                        // player; the deadline then becomes the presentation length plus a 1500 ms
                        // margin.
                        if (run.paid.containsAll(run.qualified)) {
                            run.transition(CacheRun.Phase.OPENING, run.presentationAt);
                            run.expiresAt = run.phaseAt + CacheConfigs.openingPresentationMillis(run.definition.model) + 1500L;
                        }
                        sync();
                    }
                }));
            return;
        }
        // Single-claim runs switch to CLAIMING before the asynchronous award starts, so the phase
        // is already CLAIMING while the payout is running.
        run.submitting = true;
        run.claimant = player.getUUID();
        run.transition(CacheRun.Phase.CLAIMING, now);
        sync();
        MinecraftServer owner = server;
        CrateService.awardCache(player, run.id, awarded, run.catalog)
            .whenComplete((opening, error) -> owner.execute(() -> {
                if (server != owner || RUNS.get(run.id) != run) return;
                // On failure the run stays in CLAIMING with the failure recorded, and expires
                // through its normal deadline.
                if (error != null) {
                    run.failure = "Reward operation needs review";
                    player.sendSystemMessage(CacheMessages.warning("DELIVERY NEEDS REVIEW",
                        "This payout was not replayed. Any committed rewards remain recoverable through &b/crates claims&7. An admin can inspect the ledger."));
                    StellarCrates.LOGGER.error("Cache {} reward operation failed safely", run.id, error);
                    return;
                }
                // On success the run enters OPENING, and tick removes it once the presentation
                // time has passed.
                run.transition(CacheRun.Phase.OPENING, System.currentTimeMillis());
                run.expiresAt = run.phaseAt + CacheConfigs.openingPresentationMillis(run.definition.model) + 1500L;
                sync();
                if (run.definition.features.enabled) CacheAdventure.paid(run, player);
                CrateService.presentCacheAward(player, opening, run.definition.title);
            }));
    }

    /**
     * Cleans up the adventure and challenge entities and the display, interaction and chunk ticket
     * only when the world is still loaded; the run is removed from RUNS either way.
     */
    public static void expire(CacheRun run, String reason, boolean announce) {
        ServerLevel level = level(run);
        if (level != null) {
            CacheAdventure.cleanup(run);
            CacheChallenge.cleanup(run, level);
            // An unset display or interaction id is replaced by run.id, because List.of rejects
            // null elements.
            for (UUID id : List.of(run.display == null ? run.id : run.display, run.interaction == null ? run.id : run.interaction)) {
                Entity entity = level.getEntity(id);
                if (entity != null) entity.discard();
            }
            level.getChunkSource().removeRegionTicket(TicketType.PORTAL, new ChunkPos(run.x >> 4, run.z >> 4), 3, new BlockPos(run.x, run.y, run.z));
        }
        RUNS.remove(run.id);
        if (announce && server != null) server.getPlayerList().broadcastSystemMessage(CacheMessages.expired(run.definition.title, reason), false);
        sync();
    }

    public static void announce(CacheRun run, String template, ServerPlayer player) {
        if (server == null || template == null || template.isBlank()) return;
        // Fills placeholders in a fixed order. The remaining time rounds up to whole seconds, so
        // 1001 ms left becomes (1001 + 999) / 1000 = 2 s.
        String text = template.replace("%cache%", run.definition.title)
                .replace("%player%", player == null ? "An explorer" : player.getGameProfile().getName())
                .replace("%x%", Integer.toString(run.x)).replace("%y%", Integer.toString(run.y))
                .replace("%z%", Integer.toString(run.z)).replace("%world%", run.world)
                .replace("%arrival_time%", CacheMessages.duration(run.definition.arrivalWindowSeconds))
                .replace("%descent_time%", CacheMessages.duration(run.definition.descentSeconds))
                .replace("%time_left%", CacheMessages.duration((run.expiresAt - System.currentTimeMillis() + 999L) / 1000L))
                .replace("%claim_access%", run.definition.features.enabled && run.definition.features.cooperative.enabled
                    ? "Qualifying contributors · personal bundles"
                    : run.definition.claimPolicy.equals("first_come") ? "First eligible player" : "Contributors")
                .replace("%guardians%", Integer.toString(run.total));
        server.getPlayerList().broadcastSystemMessage(ColorTranslator.translate(text), false);
    }

    /**
     * Sends each player with the cache channel a JSON snapshot of the runs in that player's
     * current dimension; players without the channel are skipped.
     */
    public static void sync() {
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.connection.hasChannel(CacheStatePayload.TYPE)) continue;
            JsonObject root = new JsonObject();
            root.addProperty("world", player.level().dimension().location().toString());
            root.addProperty("serverNow", System.currentTimeMillis());
            JsonArray entries = new JsonArray();
            for (CacheRun run : RUNS.values()) {
                if (!run.world.equals(player.level().dimension().location().toString())) continue;
                JsonObject row = new JsonObject();
                row.addProperty("id", run.id.toString());
                row.addProperty("model", run.definition.model);
                row.addProperty("title", run.definition.title);
                // An UNLOCKED run still inside its presentation window is reported as OPENING with
                // presentationAt as the phase time, so clients replay the opening animation.
                boolean showing = run.phase == CacheRun.Phase.UNLOCKED && System.currentTimeMillis() - run.presentationAt < CacheConfigs.openingPresentationMillis(run.definition.model);
                row.addProperty("x", run.x); row.addProperty("y", run.y); row.addProperty("z", run.z);
                row.addProperty("phase", showing ? "OPENING" : run.phase.name());
                row.addProperty("phaseAt", showing ? run.presentationAt : run.phaseAt);
                if (run.definition.features.enabled) {
                    // An unresolved corruption overrides the stage title and type, and a frozen
                    // qualified set shows "Rewards unlocked".
                    row.addProperty("stageTitle", run.corrupted && !run.corruptionResolved ? "Corruption decision"
                        : run.qualifiedFrozen ? "Rewards unlocked" : CacheAdventure.stage(run).title);
                    row.addProperty("challengeType", run.corrupted && !run.corruptionResolved ? "corruption" : CacheAdventure.stage(run).type);
                    // The stage is shown 1-based and capped at the stage count, so the display
                    // never goes past the last stage after the final one is done.
                    row.addProperty("stage", Math.min(CacheAdventure.stageCount(run), run.stageIndex + 1));
                    row.addProperty("stages", CacheAdventure.stageCount(run));
                    row.addProperty("participants", run.scalingPlayers);
                    row.addProperty("qualified", run.qualified.contains(player.getUUID()));
                    row.addProperty("cooperative", run.definition.features.cooperative.enabled);
                }
                row.addProperty("expires", run.expiresAt);
                row.addProperty("descentSeconds", run.definition.descentSeconds); row.addProperty("dropHeight", run.definition.dropHeight);
                row.addProperty("scale", run.definition.modelScale);
                row.addProperty("defeated", run.defeated); row.addProperty("total", run.total);
                ServerLevel level = level(run);
                var display = level == null || run.display == null ? null : level.getEntity(run.display);
                // -1 tells the client that no display entity is currently loaded.
                row.addProperty("display", display == null ? -1 : display.getId());
                entries.add(row);
            }
            root.add("events", entries);
            PacketDistributor.sendToPlayer(player, new CacheStatePayload("world", root.toString()));
        }
    }

    /**
     * Writes the deadlines to a temporary file in the same directory and moves it over the real
     * file, so a crash leaves either the old or the new content. deleteIfExists removes the
     * temporary file when the write or move fails, and failures are only logged.
     */
    private static void persist() {
        if (server == null) return;
        try {
            Path file = ConfigManager.root().resolve("cache-schedules.json");
            Path temp = Files.createTempFile(file.getParent(), "cache-schedules-", ".tmp");
            try { Files.writeString(temp, CacheConfigs.JSON.toJson(NEXT)); Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
            finally { Files.deleteIfExists(temp); }
        } catch (Exception failure) { StellarCrates.LOGGER.warn("Could not persist cache scheduling deadlines", failure); }
    }
}
