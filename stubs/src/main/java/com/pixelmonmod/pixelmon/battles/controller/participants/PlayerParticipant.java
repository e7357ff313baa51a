// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import net.minecraft.server.level.ServerPlayer;

public class PlayerParticipant extends BattleParticipant {
    public final ServerPlayer player;

    public PlayerParticipant(ServerPlayer player) {
        this.player = player;
    }

    @Override
    public ServerPlayer getEntity() {
        return player;
    }
}
