package dev.frogs.stellarcrates.client.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record OpeningSummary(String openingId, String crateId, String crateTitle, int quantity, String status,
                             String primaryReward, String primaryRewardId, String rewardSummary, String rarity,
                             String rewardType, String previewIcon, int previewDex, boolean shiny, String form,
                             String palette, boolean delivered, String destination, String seedFingerprint,
                             long revealedAt) {
    /**
     * Sent when there is no opening: empty strings, zero numbers and false flags. The arguments
     * follow record order, which is also the wire order.
     */
    public static final OpeningSummary EMPTY = new OpeningSummary("", "", "", 0, "", "", "", "", "", "", "", 0, false, "", "", false, "", "", 0L);
    /**
     * Reads and writes must stay in record order. form, palette and destination share the
     * 80-character cap, while seedFingerprint is capped at 32 and rewardSummary at 500.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpeningSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public OpeningSummary decode(RegistryFriendlyByteBuf b) {
            return new OpeningSummary(
                    b.readUtf(36), b.readUtf(160), b.readUtf(120), b.readVarInt(), b.readUtf(24),
                    b.readUtf(180), b.readUtf(160), b.readUtf(500), b.readUtf(48), b.readUtf(32),
                    b.readUtf(160), b.readVarInt(), b.readBoolean(), b.readUtf(80), b.readUtf(80),
                    b.readBoolean(), b.readUtf(80), b.readUtf(32), b.readVarLong()
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, OpeningSummary v) {
            b.writeUtf(v.openingId(), 36);
            b.writeUtf(v.crateId(), 160);
            b.writeUtf(v.crateTitle(), 120);
            b.writeVarInt(v.quantity());
            b.writeUtf(v.status(), 24);
            b.writeUtf(v.primaryReward(), 180);
            b.writeUtf(v.primaryRewardId(), 160);
            b.writeUtf(v.rewardSummary(), 500);
            b.writeUtf(v.rarity(), 48);
            b.writeUtf(v.rewardType(), 32);
            b.writeUtf(v.previewIcon(), 160);
            b.writeVarInt(v.previewDex());
            b.writeBoolean(v.shiny());
            b.writeUtf(v.form(), 80);
            b.writeUtf(v.palette(), 80);
            b.writeBoolean(v.delivered());
            b.writeUtf(v.destination(), 80);
            b.writeUtf(v.seedFingerprint(), 32);
            // revealedAt is a VarLong. EMPTY sends 0, which takes a single byte.
            b.writeVarLong(v.revealedAt());
        }
    };
}
