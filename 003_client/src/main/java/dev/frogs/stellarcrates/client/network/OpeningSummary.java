package dev.frogs.stellarcrates.client.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record OpeningSummary(String openingId, String crateId, String crateTitle, int quantity, String status,
                             String primaryReward, String primaryRewardId, String rewardSummary, String rarity,
                             String rewardType, String previewIcon, int previewDex, boolean shiny, String form,
                             String palette, boolean delivered, String destination, String seedFingerprint,
                             List<OpeningRewardSummary> rewards, long revealedAt, String receiptHash,
                             String receiptSignature, String receiptAlgorithm) {
    /**
     * Sent when there is no opening: empty strings, zero numbers, false flags and no rewards. The
     * arguments follow record order, which is also the wire order.
     */
    public static final OpeningSummary EMPTY = new OpeningSummary("", "", "", 0, "", "", "", "", "", "", "", 0, false,
            "", "", false, "", "", List.of(), 0L, "", "", "");

    public OpeningSummary {
        rewards = rewards == null ? List.of() : List.copyOf(rewards);
    }

    /**
     * Reads and writes must stay in record order. form, palette and destination share the
     * 80-character cap, while seedFingerprint is capped at 32, rewardSummary at 500 and previewIcon
     * (an item preview token) at 16384. The rolled rewards sit before revealedAt; the receipt
     * strings come last and are blank when the crate signs no receipts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpeningSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public OpeningSummary decode(RegistryFriendlyByteBuf b) {
            String openingId = b.readUtf(36), crateId = b.readUtf(160), crateTitle = b.readUtf(120);
            int quantity = b.readVarInt();
            String status = b.readUtf(24), primaryReward = b.readUtf(180), primaryRewardId = b.readUtf(160),
                    rewardSummary = b.readUtf(500), rarity = b.readUtf(48), rewardType = b.readUtf(32),
                    previewIcon = b.readUtf(16_384);
            int previewDex = b.readVarInt();
            boolean shiny = b.readBoolean();
            String form = b.readUtf(80), palette = b.readUtf(80);
            boolean delivered = b.readBoolean();
            String destination = b.readUtf(80), seedFingerprint = b.readUtf(32);
            // An opening summarises at most 128 rewards; a larger count aborts decoding.
            int count = b.readVarInt();
            if (count < 0 || count > 128) throw new IllegalArgumentException("Invalid opening reward count");
            List<OpeningRewardSummary> rewards = new ArrayList<>(count);
            for (int i = 0; i < count; i++) rewards.add(OpeningRewardSummary.STREAM_CODEC.decode(b));
            return new OpeningSummary(openingId, crateId, crateTitle, quantity, status, primaryReward, primaryRewardId,
                    rewardSummary, rarity, rewardType, previewIcon, previewDex, shiny, form, palette, delivered,
                    destination, seedFingerprint, rewards, b.readVarLong(), b.readUtf(64), b.readUtf(128),
                    b.readUtf(48));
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
            b.writeUtf(v.previewIcon(), 16_384);
            b.writeVarInt(v.previewDex());
            b.writeBoolean(v.shiny());
            b.writeUtf(v.form(), 80);
            b.writeUtf(v.palette(), 80);
            b.writeBoolean(v.delivered());
            b.writeUtf(v.destination(), 80);
            b.writeUtf(v.seedFingerprint(), 32);
            b.writeVarInt(v.rewards().size());
            v.rewards().forEach(reward -> OpeningRewardSummary.STREAM_CODEC.encode(b, reward));
            // revealedAt is a VarLong. EMPTY sends 0, which takes a single byte.
            b.writeVarLong(v.revealedAt());
            b.writeUtf(v.receiptHash(), 64);
            b.writeUtf(v.receiptSignature(), 128);
            b.writeUtf(v.receiptAlgorithm(), 48);
        }
    };
}
