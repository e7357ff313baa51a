/*
 * A reply about a UI-editor session: the token, its expiry time, whether it was accepted, and a
 * message. The codec writes and reads these fields in that order, and a null token or message
 * becomes an empty string.
 */
package dev.frogs.stellarcrates.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Acknowledgement of whether a UI-editor session was accepted.
 */
public record UiEditorSessionPayload(
        String token,
        long expiresAt,
        boolean accepted,
        String message
) implements CustomPacketPayload {

    public static final Type<UiEditorSessionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellar_crates", "ui_editor_session"));

    /**
     * The 64-character token limit is the same one UiEditorActionPayload uses for its token.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UiEditorSessionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeUtf(value.token(), 64);
                buf.writeVarLong(value.expiresAt());
                buf.writeBoolean(value.accepted());
                buf.writeUtf(value.message(), 400);
            },
            buf -> new UiEditorSessionPayload(
                    buf.readUtf(64),
                    buf.readVarLong(),
                    buf.readBoolean(),
                    buf.readUtf(400)));

    /**
     * Only the two strings need defaults, because writeUtf cannot encode a null string, while
     * expiresAt and accepted are primitives.
     */
    public UiEditorSessionPayload {
        token = token == null ? "" : token;
        message = message == null ? "" : message;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
