// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.entities.npcs;

import com.pixelmonmod.pixelmon.api.model.RenderingHandler;
import com.pixelmonmod.pixelmon.api.npc.entity.EntityProperties;
import com.pixelmonmod.pixelmon.api.storage.PartyStorage;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** Builds an NPC and adds it to a level (what NPC.builder() returns). */
public final class NPCBuilder {
    private Component name;
    private EntityProperties properties;
    private PartyStorage party;
    private double x, y, z;

    NPCBuilder() {
    }

    public NPCBuilder name(Component name) {
        this.name = name;
        return this;
    }

    /**
     * This stub drops the handler, while Pixelmon's builder applies it to the spawned NPC.
     */
    public NPCBuilder renderingHandler(RenderingHandler handler) {
        return this;
    }

    public NPCBuilder properties(EntityProperties properties) {
        this.properties = properties;
        return this;
    }

    public NPCBuilder party(PartyStorage party) {
        this.party = party;
        return this;
    }

    public NPCBuilder noInteractions() {
        return this;
    }

    public NPCBuilder noTracking() {
        return this;
    }

    public NPCBuilder position(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public NPC buildAndSpawn(ServerLevel level) {
        NPC npc = new NPC(NPC.TYPE, level);
        if (name != null) npc.setCustomName(name);
        if (properties != null) {
            npc.setInvulnerable(properties.invulnerable());
        }
        if (party != null) npc.party = party;
        npc.moveTo(x, y, z);
        level.addFreshEntity(npc);
        return npc;
    }
}
