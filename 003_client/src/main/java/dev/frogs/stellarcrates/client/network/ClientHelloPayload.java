/*
 * The first message the client sends after joining a server, carrying its protocol number and
 * reduced-motion flag. Its type id uses the server mod id as the namespace rather than this mod's
 * id.
 */
package dev.frogs.stellarcrates.client.network;

import dev.frogs.stellarcrates.client.StellarCratesClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientHelloPayload(int protocol, boolean reducedMotion) implements CustomPacketPayload {
    public static final Type<ClientHelloPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(StellarCratesClient.SERVER_MODID, "hello"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientHelloPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ClientHelloPayload decode(RegistryFriendlyByteBuf b) {
            // Reads in write order: a var-int protocol, then one boolean.
            return new ClientHelloPayload(b.readVarInt(), b.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, ClientHelloPayload v) {
            b.writeVarInt(v.protocol());
            b.writeBoolean(v.reducedMotion());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
