// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.Loopback;

/** A player's connection: vanilla packets go nowhere; custom channels are the loopback's. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Object packet) {
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return Loopback.hasChannel(player, type.id()); }
}
