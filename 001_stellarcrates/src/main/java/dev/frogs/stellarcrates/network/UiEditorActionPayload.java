/*
 * An editor action on the UI customization: a session token, the revision the edit is based on, a
 * nonce, and an operation with scope, key and value strings. The codec writes and reads these
 * seven fields in the same order with matching length limits. The constructor replaces null
 * strings with empty ones. handle passes the action to UiCustomizationService.apply on the server
 * thread.
 */
package dev.frogs.stellarcrates.network;

import dev.frogs.stellarcrates.config.UiCustomizationService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UiEditorActionPayload(String token, long baseRevision, long nonce, String operation,
                                    String scope, String key, String value) implements CustomPacketPayload {
    public static final Type<UiEditorActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "stellar_crates", "ui_editor_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UiEditorActionPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUtf(payload.token(), 64);
                buffer.writeVarLong(payload.baseRevision());
                buffer.writeVarLong(payload.nonce());
                buffer.writeUtf(payload.operation(), 32);
                buffer.writeUtf(payload.scope(), 64);
                buffer.writeUtf(payload.key(), 300);
                buffer.writeUtf(payload.value(), 512);
            }, buffer -> new UiEditorActionPayload(
                    buffer.readUtf(64), buffer.readVarLong(), buffer.readVarLong(), buffer.readUtf(32),
                    buffer.readUtf(64), buffer.readUtf(300), buffer.readUtf(512)));

    public UiEditorActionPayload {
        token = token == null ? "" : token;
        operation = operation == null ? "" : operation;
        scope = scope == null ? "" : scope;
        key = key == null ? "" : key;
        value = value == null ? "" : value;
    }

    /**
     * The action is applied on the server thread, and only for a server-side player.
     */
    public static void handle(UiEditorActionPayload payload, IPayloadContext context) {
        // If the context's player is not a ServerPlayer, the action is dropped silently;
        // enqueueWork defers apply to the main thread instead of running it where the payload was
        // received.
        if (context.player() instanceof ServerPlayer player) context.enqueueWork(() -> UiCustomizationService.apply(player, payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
