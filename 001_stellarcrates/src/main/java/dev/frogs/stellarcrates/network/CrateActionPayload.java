/*
 * Carries a client-to-server request made of an action, a target, an amount and a nonce,
 * serialized in that order with string limits of 32 and 180. For a server player, the handler
 * hands the whole payload to CrateService.handleClientAction. The record applies no checks of its
 * own beyond those string limits.
 */
package dev.frogs.stellarcrates.network;

import dev.frogs.stellarcrates.service.CrateService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CrateActionPayload(String action, String target, int amount, long nonce) implements CustomPacketPayload {
    public static final Type<CrateActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_crates", "action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CrateActionPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CrateActionPayload decode(RegistryFriendlyByteBuf buf) {
            return new CrateActionPayload(buf.readUtf(32), buf.readUtf(180), buf.readVarInt(), buf.readVarLong());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, CrateActionPayload value) {
            buf.writeUtf(value.action(), 32);
            buf.writeUtf(value.target(), 180);
            buf.writeVarInt(value.amount());
            buf.writeVarLong(value.nonce());
        }
    };

    public static void handle(CrateActionPayload payload, IPayloadContext context) {
        // Unlike the editor action payload, this calls the service directly instead of through
        // enqueueWork, so it runs on whichever thread invokes the handler.
        if (context.player() instanceof ServerPlayer player) CrateService.handleClientAction(player, payload);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
