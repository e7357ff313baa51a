/*
 * Carries one crate request from the client: an action name of up to 32 characters, a target of up
 * to 180, an integer amount and a long nonce, registered under the server mod's namespace as
 * "action". decode and encode must keep the same field order and length limits, because a string
 * over its limit makes the codec throw.
 */
package dev.frogs.stellarcrates.client.network;

import dev.frogs.stellarcrates.client.StellarCratesClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CrateActionPayload(String action, String target, int amount, long nonce)
        implements CustomPacketPayload {
    public static final Type<CrateActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(StellarCratesClient.SERVER_MODID, "action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CrateActionPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CrateActionPayload decode(RegistryFriendlyByteBuf b) {
            return new CrateActionPayload(b.readUtf(32), b.readUtf(180), b.readVarInt(), b.readVarLong());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, CrateActionPayload v) {
            b.writeUtf(v.action(), 32);
            b.writeUtf(v.target(), 180);
            b.writeVarInt(v.amount());
            b.writeVarLong(v.nonce());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
