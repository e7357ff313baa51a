/*
 * Describes one claim as a record with a hand-written codec, where decode reads fields in exactly
 * the order encode writes them, so both methods must change together. Each string has a maximum
 * length that is checked on both sides, and the two timestamps are sent as variable-length longs.
 */
package dev.frogs.stellarcrates.client.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record ClaimSummary(String id, String title, String type, String status, int attempts, long createdAt,
        long expiresAt, String supportCode, String error) {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ClaimSummary decode(RegistryFriendlyByteBuf b) {
            // A string longer than its limit, such as an error over 300 characters, makes the
            // codec throw instead of truncating.
            return new ClaimSummary(b.readUtf(36), b.readUtf(180), b.readUtf(32), b.readUtf(24),
                    b.readVarInt(), b.readVarLong(), b.readVarLong(), b.readUtf(32),
                    b.readUtf(300));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, ClaimSummary v) {
            b.writeUtf(v.id(), 36);
            b.writeUtf(v.title(), 180);
            b.writeUtf(v.type(), 32);
            b.writeUtf(v.status(), 24);
            b.writeVarInt(v.attempts());
            b.writeVarLong(v.createdAt());
            b.writeVarLong(v.expiresAt());
            b.writeUtf(v.supportCode(), 32);
            b.writeUtf(v.error(), 300);
        }
    };
}
