// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import net.minecraft.world.entity.Entity;

/** A non-player entity (an NPC trainer) battling with a party. */
public class EntityParticipant extends BattleParticipant {
    private final Entity entity;

    EntityParticipant(Entity entity) {
        this.entity = entity;
    }

    public static EntityParticipantBuilder builder() {
        return new EntityParticipantBuilder();
    }

    @Override
    public Entity getEntity() {
        return entity;
    }
}
