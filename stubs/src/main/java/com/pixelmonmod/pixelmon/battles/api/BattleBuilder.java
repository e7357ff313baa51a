// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.battles.api;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import com.pixelmonmod.pixelmon.Pixelmon;
import com.pixelmonmod.pixelmon.api.events.battles.BattleEndEvent;
import com.pixelmonmod.pixelmon.api.events.battles.BattleStartedEvent;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;

import net.minecraft.core.HolderLookup;

/**
 * Builds and starts a battle. start() (always synchronous here) posts BattleStartedEvent.Pre on Pixelmon.EVENT_BUS;
 * the future fails when a team is empty, a participant is already battling, or the event was cancelled.
 */
public final class BattleBuilder {
    private BattleParticipant[] teamOne = new BattleParticipant[0];
    private BattleParticipant[] teamTwo = new BattleParticipant[0];
    private BiConsumer<BattleEndEvent, BattleController> endHandler;

    private BattleBuilder() {
    }

    public static BattleBuilder builder() {
        return new BattleBuilder();
    }

    public BattleBuilder teamOne(BattleParticipant... participants) {
        teamOne = participants.clone();
        return this;
    }

    public BattleBuilder teamTwo(BattleParticipant... participants) {
        teamTwo = participants.clone();
        return this;
    }

    public BattleBuilder registryAccess(HolderLookup.Provider registries) {
        return this;
    }

    /**
     * Ignored in this stub, so nothing here turns experience on or off; in Pixelmon it stops the
     * battle from awarding experience.
     */
    public BattleBuilder disableExp() {
        return this;
    }

    /**
     * Also ignored here; in Pixelmon it skips team selection before the battle starts.
     */
    public BattleBuilder noSelection() {
        return this;
    }

    public BattleBuilder startSync() {
        return this;
    }

    public BattleBuilder endHandler(BiConsumer<BattleEndEvent, BattleController> handler) {
        endHandler = handler;
        return this;
    }

    public CompletableFuture<BattleController> start() {
        if (teamOne.length == 0 || teamTwo.length == 0) {
            return CompletableFuture.failedFuture(new IllegalStateException("Both teams need a participant"));
        }
        if (Stream.concat(Stream.of(teamOne), Stream.of(teamTwo)).anyMatch(p -> BattleRegistry.inBattle(p.getEntity()))) {
            return CompletableFuture.failedFuture(new IllegalStateException("A participant is already in a battle"));
        }
        BattleController battle = new BattleController(BattleRegistry.nextIndex(), teamOne, teamTwo, endHandler);
        if (Pixelmon.EVENT_BUS.post(new BattleStartedEvent.Pre(teamOne, teamTwo)).isCanceled()) {
            return CompletableFuture.failedFuture(new IllegalStateException("The battle was cancelled"));
        }
        BattleRegistry.registerBattle(battle);
        return CompletableFuture.completedFuture(battle);
    }
}
