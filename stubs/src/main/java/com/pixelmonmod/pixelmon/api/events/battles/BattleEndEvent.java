// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.events.battles;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** A battle ended: each participant's result; abnormal when it was ended without a winner (e.g. forced). */
public class BattleEndEvent extends Event {
    private final Map<BattleParticipant, BattleResults> results;
    private final boolean abnormal;

    public BattleEndEvent(Map<BattleParticipant, BattleResults> results, boolean abnormal) {
        this.results = Collections.unmodifiableMap(new LinkedHashMap<>(results));
        this.abnormal = abnormal;
    }

    public Map<BattleParticipant, BattleResults> getResults() {
        return results;
    }

    public boolean isAbnormal() {
        return abnormal;
    }

    /** The result of the participant whose entity is this player. */
    public Optional<BattleResults> getResult(ServerPlayer player) {
        return results.entrySet().stream().filter(e -> e.getKey().getEntity() != null
                && e.getKey().getEntity().getUUID().equals(player.getUUID())).map(Map.Entry::getValue).findFirst();
    }
}
