// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.battles.controller;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import com.pixelmonmod.pixelmon.Pixelmon;
import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.api.events.battles.BattleEndEvent;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;

import net.minecraft.world.entity.Entity;

/** A running battle. It stays open until the host ends it (endWith) or it is ended without XP. */
public class BattleController {
    private final int battleIndex;
    private final List<BattleParticipant> teamOne;
    private final List<BattleParticipant> teamTwo;
    private final BiConsumer<BattleEndEvent, BattleController> endHandler;
    private boolean ended;

    public BattleController(int battleIndex, BattleParticipant[] teamOne, BattleParticipant[] teamTwo,
            BiConsumer<BattleEndEvent, BattleController> endHandler) {
        this.battleIndex = battleIndex;
        this.teamOne = List.of(teamOne);
        this.teamTwo = List.of(teamTwo);
        this.endHandler = endHandler;
    }

    public int battleIndex() {
        return battleIndex;
    }

    public boolean involves(Entity entity) {
        return entity != null && java.util.stream.Stream.concat(teamOne.stream(), teamTwo.stream())
                .anyMatch(p -> p.getEntity() != null && p.getEntity().getUUID().equals(entity.getUUID()));
    }

    /** Ends the battle abnormally: every participant gets DRAW. */
    public void endBattleWithoutXP() {
        Map<BattleParticipant, BattleResults> results = new LinkedHashMap<>();
        teamOne.forEach(p -> results.put(p, BattleResults.DRAW));
        teamTwo.forEach(p -> results.put(p, BattleResults.DRAW));
        end(results, true);
    }

    /**
     * Host hook: ends the battle normally. The side of the participant whose entity has this UUID gets VICTORY when
     * won (the other side DEFEAT), or the reverse. False when the battle had already ended or no such participant.
     */
    public boolean endWith(UUID entity, boolean won) {
        boolean inOne = teamOne.stream().anyMatch(p -> p.getEntity() != null && p.getEntity().getUUID().equals(entity));
        if (ended || !inOne && teamTwo.stream().noneMatch(p -> p.getEntity() != null && p.getEntity().getUUID().equals(entity))) {
            return false;
        }
        BattleResults mine = won ? BattleResults.VICTORY : BattleResults.DEFEAT;
        BattleResults theirs = won ? BattleResults.DEFEAT : BattleResults.VICTORY;
        Map<BattleParticipant, BattleResults> results = new LinkedHashMap<>();
        teamOne.forEach(p -> results.put(p, inOne ? mine : theirs));
        teamTwo.forEach(p -> results.put(p, inOne ? theirs : mine));
        end(results, false);
        return true;
    }

    /** Removes the battle, posts BattleEndEvent on Pixelmon.EVENT_BUS, then calls the builder's end handler. */
    public void end(Map<BattleParticipant, BattleResults> results, boolean abnormal) {
        if (ended) return;
        ended = true;
        BattleRegistry.deRegisterBattle(this);
        BattleEndEvent event = Pixelmon.EVENT_BUS.post(new BattleEndEvent(results, abnormal));
        if (endHandler != null) endHandler.accept(event, this);
    }

    @Override
    public String toString() {
        return "Battle#" + battleIndex + teamOne + " vs " + teamTwo;
    }
}
