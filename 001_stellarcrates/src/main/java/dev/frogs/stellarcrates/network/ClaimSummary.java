/*
 * Holds a flat summary of a claim and serializes it as a fixed sequence: strings, an attempt
 * count, two timestamps, a support code and error text, each string with its own length limit. The
 * record has no constructor checks, so the limits used in encode and decode are the only bounds
 * these values get.
 */
package dev.frogs.stellarcrates.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record ClaimSummary(String id, String title, String type, String status, int attempts, long createdAt,
                           long expiresAt, String supportCode, String error) {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ClaimSummary decode(RegistryFriendlyByteBuf buf) {
            return new ClaimSummary(buf.readUtf(36), buf.readUtf(180), buf.readUtf(32), buf.readUtf(24),
                    buf.readVarInt(), buf.readVarLong(), buf.readVarLong(), buf.readUtf(32), buf.readUtf(300));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ClaimSummary value) {
            // Each write must keep the position and limit of its matching read in decode, because
            // the buffer has no field markers.
            buf.writeUtf(value.id(), 36);
            buf.writeUtf(value.title(), 180);
            buf.writeUtf(value.type(), 32);
            buf.writeUtf(value.status(), 24);
            buf.writeVarInt(value.attempts());
            buf.writeVarLong(value.createdAt());
            buf.writeVarLong(value.expiresAt());
            buf.writeUtf(value.supportCode(), 32);
            buf.writeUtf(value.error(), 300);
        }
    };
}
