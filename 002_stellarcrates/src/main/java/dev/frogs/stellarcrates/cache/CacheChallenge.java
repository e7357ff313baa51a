/*
 * Spawns cache guardians, runs battles against them and removes them. validate builds every
 * configured Pokémon in advance. spawn places run.total guardians in a ring around the run and
 * tags them with the run id that CacheBattleEvents checks. fight keeps a guardian in run.starting
 * until the battle has started, then in run.battling and run.battles until the end handler records
 * a defeat or heals it. Both callbacks move back onto the server thread and compare stageEpoch so
 * a result from an older stage is dropped. clearGuardians ends the battles and discards the
 * entities.
 */
package dev.frogs.stellarcrates.cache;

import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.api.model.RenderingHandler;
import com.pixelmonmod.pixelmon.api.npc.entity.EntityProperties;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PartyStorage;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.api.BattleBuilder;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.EntityParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.PlayerParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.WildPixelmonParticipant;
import com.pixelmonmod.pixelmon.entities.npcs.NPC;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import dev.frogs.stellarcrates.integration.PixelmonBridge;
import dev.frogs.stellarcrates.util.ColorTranslator;

import java.util.ArrayList;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;

public final class CacheChallenge {
    private CacheChallenge() {
    }

    /**
     * Builds each Pokémon through the same bridge call that spawning uses, for the base challenge
     * and for every stage. Random roster names are built at level 1 with an empty generation map.
     */
    public static void validate(CacheDefinition definition) {
        for (CacheDefinition.Combatant p : definition.challenge.pokemon) {
            PixelmonBridge.challengePokemon(p.species, p.generation, p.levelMin);
        }
        for (String name : definition.challenge.randomRoster) {
            PixelmonBridge.challengePokemon(name, Map.of(), 1);
        }
        for (CacheFeatures.Stage stage : definition.features.stages) {
            for (CacheDefinition.Combatant p : stage.challenge.pokemon) {
                PixelmonBridge.challengePokemon(p.species, p.generation, p.levelMin);
            }
            for (String name : stage.challenge.randomRoster) {
                PixelmonBridge.challengePokemon(name, Map.of(), 1);
            }
        }
    }

    public static void spawn(CacheRun run, ServerLevel level) {
        for (int i = 0; i < run.total; i++) {
            spawnOne(run, level, i);
        }
    }

    public static void spawnOne(CacheRun run, ServerLevel level, int slot) {
        CacheDefinition d = run.definition;
        CacheDefinition.Challenge c = run.currentChallenge();
        // The seed is the run id's high bits plus the slot plus stageEpoch times 65537. The same
        // run, slot and stage always roll the same team, and advancing a stage changes the rolls.
        // For slot 2 at epoch 1 the seed is msb + 2 + 65537.
        SplittableRandom random = new SplittableRandom(run.id.getMostSignificantBits() + slot + run.stageEpoch * 65537L);
        // Guardians are spaced evenly on a circle of radius 5 around the block centre. With total
        // 4, slot 1 gets angle π/2, which puts it at x = run.x + 0.5 and z = run.z + 5.5. The
        // max(1, …) keeps the division defined when total is 0.
        double angle = slot * Math.PI * 2 / Math.max(1, run.total);
        double x = run.x + .5 + Math.cos(angle) * 5, z = run.z + .5 + Math.sin(angle) * 5;
        // Each guardian stands on the highest motion-blocking block at its spot, not counting
        // leaves.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        Entity spawned;
        if (c.kind.equals("trainer")) {
            PartyStorage party = new PartyStorage(UUID.randomUUID());
            // Slots 0 to teamSize - 1 are filled, and the party index doubles as the Pokémon slot.
            for (int p = 0; p < c.teamSize; p++) {
                party.set(p, pokemon(c, p, random));
            }
            NPC npc = NPC.builder().name(ColorTranslator.translate(c.trainerName)).renderingHandler(
                            RenderingHandler.slimPlayer(ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png")))
                    .properties(EntityProperties.defaultProperties().makeInvulnerable().makeImmovable()).party(party)
                    .noInteractions().noTracking().position(x, y, z).buildAndSpawn(level);
            npc.setNoAi(true);
            spawned = npc;
        } else {
            // A wild guardian is a single Pokémon chosen by the guardian's slot. Its AI is
            // switched off below so it stays where it was placed.
            Pokemon pokemon = pokemon(c, slot, random);
            spawned = pokemon.getOrSpawnPixelmon(level, x, y, z);
            if (spawned instanceof Mob mob) {
                mob.setNoAi(true);
            }
        }
        spawned.setInvulnerable(true);
        // A trainer keeps its trainer name. A Pokémon is named after the cache title with a
        // 1-based guardian number, for example "Guardian 3" for slot 2.
        spawned.setCustomName(ColorTranslator.translate(spawned instanceof NPC ? c.trainerName
                : "&e" + d.title + " &8— &cGuardian " + (slot + 1)));
        spawned.setCustomNameVisible(true);
        // The CacheBattleEvents guard reads this run id and this tag to approve or cancel a
        // battle.
        spawned.getPersistentData().putString("StellarCacheEvent", run.id.toString());
        spawned.addTag("stellar_crates_cache");
        if (spawned instanceof Mob mob) {
            // Marks the mob as persistent so the game does not despawn the guardian while the run
            // is active.
            mob.setPersistenceRequired();
        }
        run.guardians.add(spawned.getUUID());
        // The slot is stored so a guardian that was not beaten can later be healed with its own
        // configured generation data.
        run.guardianSlots.put(spawned.getUUID(), slot);
    }

    private static Pokemon pokemon(CacheDefinition.Challenge d, int slot, SplittableRandom random) {
        // A random trainer team picks a species uniformly from randomRoster at a level between
        // randomLevelMin and randomLevelMax, both inclusive, and the bound requires min ≤ max.
        // Otherwise the slot wraps around the list, so with three entries slot 4 uses entry 1, and
        // the list must not be empty.
        if (d.kind.equals("trainer") && d.randomTeam) {
            String species = d.randomRoster.get(random.nextInt(d.randomRoster.size()));
            return PixelmonBridge.challengePokemon(species, Map.of(), random.nextInt(d.randomLevelMin, d.randomLevelMax + 1));
        }
        CacheDefinition.Combatant p = d.pokemon.get(slot % d.pokemon.size());
        return PixelmonBridge.challengePokemon(p.species, p.generation, random.nextInt(p.levelMin, p.levelMax + 1));
    }

    public static void fight(ServerPlayer player, CacheRun run, Entity guardian) {
        // Rejects the fight after expiry, outside the challenge phase, for an entity this run does
        // not own, or for a guardian whose defeat is already recorded.
        if (run.phase != CacheRun.Phase.CHALLENGE || System.currentTimeMillis() >= run.expiresAt || !run.guardians.contains(guardian.getUUID()) || run.verifiedDefeats.contains(guardian.getUUID())) {
            throw new IllegalArgumentException("This guardian is no longer active");
        }
        // The add to run.starting comes last in the condition and also acts as a lock. It is
        // reached only when every other check passes, and it returns false when a start is already
        // pending, so a second click is refused.
        if (player.isSpectator() || BattleRegistry.inBattle(player) || BattleRegistry.inBattle(guardian)
                || run.battling.contains(guardian.getUUID()) || !run.starting.add(guardian.getUUID())) {
            throw new IllegalArgumentException("A battle is already in progress");
        }
        MinecraftServer owner = player.getServer();
        try {
            // Any guardian that is not an NPC is cast to PixelmonEntity and fought as a wild
            // Pokémon.
            BattleParticipant opponent = guardian instanceof NPC npc
                    ? EntityParticipant.builder().entity(npc).storage(npc.getParty()).build()
                    : new WildPixelmonParticipant(new PixelmonEntity[]{(PixelmonEntity) guardian});
            UUID guardianId = guardian.getUUID();
            // The epoch and challenge are captured now, so the callbacks compare against the stage
            // that was active when this battle began.
            int epoch = run.stageEpoch;
            CacheDefinition.Challenge challenge = run.currentChallenge();
            BattleBuilder.builder()
                    .teamOne(new BattleParticipant[]{new PlayerParticipant(player)})
                    .teamTwo(new BattleParticipant[]{opponent})
                    .registryAccess(player.registryAccess())
                    .disableExp()
                    .noSelection()
                    .startSync()
                    .endHandler((event, battle) -> owner.execute(() -> {
                        // Tracking is cleared before the stale check, so a guardian becomes free
                        // again even when its result is then ignored.
                        run.starting.remove(guardianId);
                        run.battling.remove(guardianId);
                        run.battles.remove(battle.battleIndex());
                        run.battleStarted.remove(battle.battleIndex());
                        if (run.phase != CacheRun.Phase.CHALLENGE || run.stageEpoch != epoch) {
                            return;
                        }
                        // A win needs a normal ending with VICTORY for the player and DEFEAT for
                        // this opponent. A flee or an abnormal end counts as not won.
                        boolean won = !event.isAbnormal() && event.getResult(player).orElse(null) == BattleResults.VICTORY;
                        boolean defeated = event.getResults().get(opponent) == BattleResults.DEFEAT;
                        if (won && defeated) {
                            // The guardian is discarded after any verified win.
                            // CacheAdventure.defeated runs only when defeat reports that the run
                            // has unlocked.
                            boolean unlocked = run.defeat(guardianId, player.getUUID(), System.currentTimeMillis());
                            guardian.discard();
                            if (unlocked) {
                                CacheAdventure.defeated(run, player, System.currentTimeMillis());
                            }
                        } else {
                            // If the player did not win, the guardian is healed so the next
                            // attempt faces a full team. A trainer with a random team is healed
                            // with an empty generation map.
                            if (guardian instanceof PixelmonEntity pokemon) {
                                int slot = run.guardianSlots.getOrDefault(guardianId, 0);
                                PixelmonBridge.healChallenge(pokemon.getPokemon(), challenge.pokemon.get(slot % challenge.pokemon.size()).generation);
                            }
                            if (guardian instanceof NPC guardianNpc) {
                                Pokemon[] all = guardianNpc.getParty().getAll();
                                for (int i = 0; i < all.length; i++) {
                                    if (all[i] != null) {
                                        PixelmonBridge.healChallenge(all[i], challenge.randomTeam
                                                ? Map.of()
                                                : challenge.pokemon.get(i % challenge.pokemon.size()).generation);
                                    }
                                }
                            }
                            player.sendSystemMessage(CacheMessages.warning(
                                    "GUARDIAN STILL STANDING",
                                    "Recover your team, then try again before the cache expires."));
                        }
                    }))
                    .start()
                    .whenComplete((battle, startError) -> owner.execute(() -> {
                        // The starting lock is released whether the start succeeded or failed.
                        run.starting.remove(guardianId);
                        if (startError != null) {
                            player.sendSystemMessage(CacheMessages.warning(
                                    "BATTLE NOT STARTED",
                                    "Check that you have an able Pokémon, then right-click the guardian again."));
                            return;
                        }
                        // If the server changed, the run left the challenge phase, the stage
                        // advanced, or this guardian was beaten while the battle was starting, the
                        // new battle is ended at once without XP.
                        if (CacheManager.server() != owner || run.phase != CacheRun.Phase.CHALLENGE
                                || run.stageEpoch != epoch || run.verifiedDefeats.contains(guardianId)) {
                            battle.endBattleWithoutXP();
                            return;
                        }
                        // From here until the end handler, the battle is tracked by its index so
                        // cleanup can end it.
                        run.battling.add(guardianId);
                        run.battles.put(battle.battleIndex(), battle);
                        run.battleStarted.put(battle.battleIndex(), System.currentTimeMillis());
                    }));
        } catch (RuntimeException error) {
            // If building the battle throws right away, the lock is released before rethrowing so
            // the player can try again.
            run.starting.remove(guardian.getUUID());
            throw error;
        }
    }

    public static void cleanup(CacheRun run, ServerLevel level) {
        // The phase is set first, so end handlers that run later for the battles ended below find
        // it changed and return early.
        run.phase = CacheRun.Phase.EXPIRED;
        clearGuardians(run, level);
    }

    public static void clearGuardians(CacheRun run, ServerLevel level) {
        // Loops over a copy of the open battles. A battle that fails to end is skipped, so the
        // rest of the cleanup still runs.
        for (BattleController battle : new ArrayList<>(run.battles.values())) {
            try {
                battle.endBattleWithoutXP();
            } catch (RuntimeException ignored) {
            }
        }
        run.battles.clear();
        run.starting.clear();
        run.battling.clear();
        run.battleStarted.clear();
        for (UUID id : run.guardians) {
            Entity entity = level.getEntity(id);
            // Guardians the level cannot find are not discarded, but they are still forgotten when
            // the list is cleared below.
            if (entity != null) {
                entity.discard();
            }
        }
        run.guardians.clear();
        run.guardianSlots.clear();
        run.verifiedDefeats.clear();
    }
}
