// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import com.pixelmonmod.pixelmon.api.storage.PartyStorage;

import net.minecraft.world.entity.Entity;

/** A non-player entity (an NPC trainer) battling with a party. */
public class EntityParticipant extends BattleParticipant {
    private final Entity entity;
    private final PartyStorage storage;

    EntityParticipant(Entity entity, PartyStorage storage) {
        this.entity = entity;
        this.storage = storage;
    }

    public static EntityParticipantBuilder builder() {
        return new EntityParticipantBuilder();
    }

    @Override
    public Entity getEntity() {
        return entity;
    }

    public PartyStorage getStorage() {
        return storage;
    }
}
