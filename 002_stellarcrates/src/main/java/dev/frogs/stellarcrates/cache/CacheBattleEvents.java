/*
 * Blocks Pixelmon battles against cache guardians unless the cache's own challenge flow started
 * them. Before a battle starts, every entity tagged as a cache guardian is traced back to its run
 * through the stored run id. If there is no such run, the run is not in the challenge phase, or
 * the run is not currently starting a battle with that guardian, the battle is cancelled and each
 * player in it is told how to start it properly.
 */
package dev.frogs.stellarcrates.cache;

import com.pixelmonmod.pixelmon.api.events.battles.BattleStartedEvent;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;

public final class CacheBattleEvents {
    @SubscribeEvent
    public static void starting(BattleStartedEvent.Pre event) {
        List<BattleParticipant> participants = new ArrayList<>();
        Collections.addAll(participants, event.getTeamOne());
        Collections.addAll(participants, event.getTeamTwo());
        for (BattleParticipant participant : participants) {
            Entity entity = participant.getEntity();
            if (entity != null && entity.getTags().contains("stellar_crates_cache")) {
                CacheRun run = null;
                try {
                    // A missing or malformed stored id makes the parse throw. The run then stays
                    // null and the battle is cancelled.
                    run = CacheManager.run(UUID.fromString(entity.getPersistentData().getString("StellarCacheEvent")));
                } catch (RuntimeException ignored) {
                }
                // CacheChallenge.fight adds the guardian to run.starting just before it builds the
                // battle, so only battles started from there pass this check.
                if (run == null || run.phase != CacheRun.Phase.CHALLENGE || !run.starting.contains(entity.getUUID())) {
                    event.setCanceled(true);
                    for (BattleParticipant entry : participants) {
                        if (entry.getEntity() instanceof ServerPlayer serverPlayer) {
                            serverPlayer.sendSystemMessage(CacheMessages.notice(
                                    "GUARDIAN CHALLENGE",
                                    "Right-click a cache guardian to start its protected challenge battle."));
                        }
                    }
                    // One cancellation covers the whole battle, so the scan stops at the first
                    // unapproved guardian.
                    return;
                }
            }
        }
    }
}
