/*
 * Sends a client-to-server greeting with a protocol number and a reduced-motion preference. When
 * it reaches a server player, the handler records both with CrateService's client tracker. It then
 * pushes the UI customization to that player, but only when the protocol equals
 * CrateService.PROTOCOL.
 */
package dev.frogs.stellarcrates.network;

import dev.frogs.stellarcrates.config.UiCustomizationService;
import dev.frogs.stellarcrates.service.CrateService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientHelloPayload(int protocol, boolean reducedMotion) implements CustomPacketPayload {
    public static final Type<ClientHelloPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_crates", "hello"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientHelloPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ClientHelloPayload decode(RegistryFriendlyByteBuf buf) {
            return new ClientHelloPayload(buf.readVarInt(), buf.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ClientHelloPayload value) {
            // Written in the order decode reads it: the protocol as a VarInt, then the flag.
            buf.writeVarInt(value.protocol());
            buf.writeBoolean(value.reducedMotion());
        }
    };

    public static void handle(ClientHelloPayload payload, IPayloadContext context) {
        // Acts only when the context's player is a ServerPlayer; on any other receiver the payload
        // does nothing.
        if (context.player() instanceof ServerPlayer player) {
            // The hello is recorded before the protocol comparison, so a client on a different
            // protocol is still registered with its protocol number and motion choice.
            CrateService.clients().hello(player.getUUID(), payload.protocol(), payload.reducedMotion());
            // UI customization is only sent to clients on the matching protocol
            if (payload.protocol() == CrateService.PROTOCOL) {
                UiCustomizationService.send(player);
            }
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
