/*
 * Carries a client-to-server editor request: a token, a nonce, an operation, a selected crate, a
 * document key, a base digest and the document content. The constructor turns null strings into
 * empty ones, so the encoder never receives a null. For a server player, the handler defers the
 * work to CrateContentEditorService.apply.
 */
package dev.frogs.stellarcrates.network;

import dev.frogs.stellarcrates.config.CrateContentEditorService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CrateEditorActionPayload(String token, long nonce, String operation, String selectedCrate,
                                       String documentKey, String baseDigest, String content) implements CustomPacketPayload {
    public static final Type<CrateEditorActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_crates", "crate_editor_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CrateEditorActionPayload> STREAM_CODEC =
            StreamCodec.of((buffer, value) -> {
                buffer.writeUtf(value.token(), 64); buffer.writeVarLong(value.nonce()); buffer.writeUtf(value.operation(), 24);
                buffer.writeUtf(value.selectedCrate(), 160); buffer.writeUtf(value.documentKey(), 220);
                buffer.writeUtf(value.baseDigest(), 64); buffer.writeUtf(value.content(), 131_072);
            }, buffer -> new CrateEditorActionPayload(buffer.readUtf(64), buffer.readVarLong(), buffer.readUtf(24),
                    buffer.readUtf(160), buffer.readUtf(220), buffer.readUtf(64), buffer.readUtf(131_072)));
    public CrateEditorActionPayload {
        token = token == null ? "" : token; operation = operation == null ? "" : operation;
        selectedCrate = selectedCrate == null ? "" : selectedCrate; documentKey = documentKey == null ? "" : documentKey;
        baseDigest = baseDigest == null ? "" : baseDigest; content = content == null ? "" : content;
    }
    public static void handle(CrateEditorActionPayload payload, IPayloadContext context) {
        // Only a ServerPlayer sender triggers the work. enqueueWork schedules
        // CrateContentEditorService.apply on the main thread instead of running it inside the
        // handler.
        if (context.player() instanceof ServerPlayer player) context.enqueueWork(() -> CrateContentEditorService.apply(player, payload));
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
