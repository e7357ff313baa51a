// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import com.pixelmonmod.pixelmon.api.storage.PartyStorage;
import com.pixelmonmod.pixelmon.entities.npcs.NPC;

/** What EntityParticipant.builder() returns. */
public final class EntityParticipantBuilder {
    private NPC entity;

    EntityParticipantBuilder() {
    }

    public EntityParticipantBuilder entity(NPC entity) {
        this.entity = entity;
        return this;
    }

    public EntityParticipantBuilder storage(PartyStorage storage) {
        return this;
    }

    public EntityParticipant build() {
        return new EntityParticipant(entity);
    }
}
