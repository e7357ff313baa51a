/*
 * One row of an opening's history for the network: eight fields go through a hand-written codec in
 * record order, and each string has its own length limit.
 */
package dev.frogs.stellarcrates.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record HistorySummary(String openingId, String crateId, String crateTitle, String rewards, String rarity,
                             String status, long createdAt, String reference) {
    public static final StreamCodec<RegistryFriendlyByteBuf, HistorySummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public HistorySummary decode(RegistryFriendlyByteBuf b) {
            // Decode must read the fields in exactly the order and with the same limits that
            // encode uses; createdAt is a VarLong, so small values take fewer bytes.
            return new HistorySummary(b.readUtf(36), b.readUtf(160), b.readUtf(120), b.readUtf(500),
                    b.readUtf(48), b.readUtf(24), b.readVarLong(), b.readUtf(32));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, HistorySummary v) {
            b.writeUtf(v.openingId(), 36);
            b.writeUtf(v.crateId(), 160);
            b.writeUtf(v.crateTitle(), 120);
            b.writeUtf(v.rewards(), 500);
            b.writeUtf(v.rarity(), 48);
            b.writeUtf(v.status(), 24);
            b.writeVarLong(v.createdAt());
            b.writeUtf(v.reference(), 32);
        }
    };
}
