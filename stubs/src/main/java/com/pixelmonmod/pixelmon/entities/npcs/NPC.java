// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.entities.npcs;

import com.pixelmonmod.pixelmon.api.storage.PartyStorage;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A Pixelmon NPC (trainer) with its own party. */
public class NPC extends Mob {
    public static final EntityType<NPC> TYPE = new EntityType<>("pixelmon:npc", NPC::new);

    PartyStorage party = new PartyStorage(UUID.randomUUID());

    public NPC(EntityType<NPC> type, Level level) {
        super(type, level);
    }

    public static NPCBuilder builder() {
        return new NPCBuilder();
    }

    public PartyStorage getParty() {
        return party;
    }
}
