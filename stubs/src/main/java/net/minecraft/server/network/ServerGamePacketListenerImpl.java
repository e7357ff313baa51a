// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.Loopback;

/** A player's connection: vanilla packets are recorded; custom channels are the loopback's. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Object> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Object packet) {
        synchronized (sent) {
            sent.add(packet);
        }
    }

    /** Host: the vanilla packets sent since the last call. */
    public List<Object> drainSent() {
        synchronized (sent) {
            List<Object> out = List.copyOf(sent);
            sent.clear();
            return out;
        }
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return Loopback.hasChannel(player, type.id()); }
}
