/*
 * Carries one crate editor request: a session token, a nonce, an operation name, the selected
 * crate, a document key, a base digest and the document content. StreamCodec.of takes the encoder
 * first and the decoder second, and both walk the seven fields in the same order with the same
 * length limits.
 */
package dev.frogs.stellarcrates.client.network;

import dev.frogs.stellarcrates.client.StellarCratesClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CrateEditorActionPayload(String token, long nonce, String operation,
        String selectedCrate, String documentKey, String baseDigest, String content) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CrateEditorActionPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(StellarCratesClient.SERVER_MODID,
                    "crate_editor_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CrateEditorActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeUtf(value.token(), 64);
                buf.writeVarLong(value.nonce());
                buf.writeUtf(value.operation(), 24);
                buf.writeUtf(value.selectedCrate(), 160);
                buf.writeUtf(value.documentKey(), 220);
                buf.writeUtf(value.baseDigest(), 64);
                // Content is capped at 128 * 1024 = 131072 characters; anything longer makes
                // encoding throw, so content size must be checked before sending.
                buf.writeUtf(value.content(), 128 * 1024);
            },
            buf -> new CrateEditorActionPayload(buf.readUtf(64), buf.readVarLong(), buf.readUtf(24),
                    buf.readUtf(160), buf.readUtf(220), buf.readUtf(64), buf.readUtf(128 * 1024)));

    /**
     * Null strings become empty so the codec always has a string to write; the nonce is a
     * primitive and needs no such guard.
     */
    public CrateEditorActionPayload {
        token = token == null ? "" : token;
        operation = operation == null ? "" : operation;
        selectedCrate = selectedCrate == null ? "" : selectedCrate;
        documentKey = documentKey == null ? "" : documentKey;
        baseDigest = baseDigest == null ? "" : baseDigest;
        content = content == null ? "" : content;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
