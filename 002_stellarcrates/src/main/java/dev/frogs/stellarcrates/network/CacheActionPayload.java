/*
 * Carries one cache action from a client to the server: a token, a nonce, an action name, a
 * target, a path and a value. The codec writes and reads the six fields in one fixed order with a
 * length cap on each string. The handler moves the work onto the server thread and passes it to
 * CacheStudio.handle only when the sender is a ServerPlayer.
 */
package dev.frogs.stellarcrates.network;

import dev.frogs.stellarcrates.cache.CacheStudio;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CacheActionPayload(String token, long nonce, String action, String target, String path, String value) implements CustomPacketPayload {
    public static final Type<CacheActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_caches", "action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CacheActionPayload> STREAM_CODEC = new StreamCodec<>() {
        // Decode must read the fields in the same order encode writes them, and with the same caps
        // (64, 32, 80, 180, 16384); a string longer than its cap makes the read fail.
        @Override public CacheActionPayload decode(RegistryFriendlyByteBuf b) {return new CacheActionPayload(b.readUtf(64), b.readVarLong(), b.readUtf(32), b.readUtf(80), b.readUtf(180), b.readUtf(16384));}
        @Override public void encode(RegistryFriendlyByteBuf b, CacheActionPayload p){b.writeUtf(p.token,64);b.writeVarLong(p.nonce);b.writeUtf(p.action,32);b.writeUtf(p.target,80);b.writeUtf(p.path,180);b.writeUtf(p.value,16384);}
    };
    @Override public Type<? extends CustomPacketPayload> type() {return TYPE;}
    public static void handle(CacheActionPayload payload, IPayloadContext context) {
        // The check runs inside the queued task, so CacheStudio.handle always runs on the main
        // thread; a sender that is not a ServerPlayer is dropped without a reply.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                CacheStudio.handle(player, payload);
            }
        });
    }
}
