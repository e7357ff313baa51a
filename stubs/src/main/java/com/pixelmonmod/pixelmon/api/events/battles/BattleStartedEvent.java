// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.events.battles;

import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on Pixelmon.EVENT_BUS when a battle starts. */
public class BattleStartedEvent extends Event {
    private final BattleParticipant[] teamOne;
    private final BattleParticipant[] teamTwo;

    protected BattleStartedEvent(BattleParticipant[] teamOne, BattleParticipant[] teamTwo) {
        this.teamOne = teamOne;
        this.teamTwo = teamTwo;
    }

    public BattleParticipant[] getTeamOne() {
        return teamOne.clone();
    }

    public BattleParticipant[] getTeamTwo() {
        return teamTwo.clone();
    }

    /** Before the battle starts; cancelling it stops the battle from starting. */
    public static class Pre extends BattleStartedEvent implements ICancellableEvent {
        public Pre(BattleParticipant[] teamOne, BattleParticipant[] teamTwo) {
            super(teamOne, teamTwo);
        }
    }
}
