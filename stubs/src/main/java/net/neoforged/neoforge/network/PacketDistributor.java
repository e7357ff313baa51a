// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * Goes through Loopback: only the attached client player receives it, and any other send is
     * just recorded.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Loopback.toClient(player, payload);
        for (CustomPacketPayload more : payloads) Loopback.toClient(player, more);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Loopback.toServer(payload);
        for (CustomPacketPayload more : payloads) Loopback.toServer(more);
    }
}
