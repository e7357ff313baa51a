/*
 * Carries cache state from the server to a client as a short kind label plus a JSON text of up to
 * 1,000,000 characters.
 */
package dev.frogs.stellarcrates.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CacheStatePayload(String kind, String json) implements CustomPacketPayload {
    public static final Type<CacheStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_caches", "state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CacheStatePayload> STREAM_CODEC = new StreamCodec<>() {
        // Kind is read before json and with the same caps that encode uses; changing either order
        // or cap on only one side breaks the packet.
        @Override public CacheStatePayload decode(RegistryFriendlyByteBuf b) {return new CacheStatePayload(b.readUtf(24), b.readUtf(1_000_000));}
        @Override public void encode(RegistryFriendlyByteBuf b, CacheStatePayload p){b.writeUtf(p.kind,24);b.writeUtf(p.json,1_000_000);}
    };
    @Override public Type<? extends CustomPacketPayload> type() {return TYPE;}
}
