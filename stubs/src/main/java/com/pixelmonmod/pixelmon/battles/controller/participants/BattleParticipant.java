// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import net.minecraft.world.entity.Entity;

/** One side's member in a battle. */
public abstract class BattleParticipant {
    public abstract Entity getEntity();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getEntity() + "]";
    }
}
