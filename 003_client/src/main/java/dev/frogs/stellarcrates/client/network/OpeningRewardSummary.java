/*
 * Describes one rolled reward of an opening. It is written and read as a fixed sequence of capped
 * strings, VarInts and a boolean, ending with rollIndex.
 */
package dev.frogs.stellarcrates.client.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One rolled reward of an opening. Field order is the wire order; previewIcon may be an item
 * preview token of up to 16384 characters.
 */
public record OpeningRewardSummary(String rewardId, String name, String rarity, String type, String previewIcon,
                                   int previewDex, boolean shiny, String form, String palette, int rollIndex) {
    public static final StreamCodec<RegistryFriendlyByteBuf, OpeningRewardSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public OpeningRewardSummary decode(RegistryFriendlyByteBuf b) {
            // The argument reads run left to right in the same order as encode. Name allows 380
            // characters and previewIcon 16384.
            return new OpeningRewardSummary(b.readUtf(160), b.readUtf(380), b.readUtf(48), b.readUtf(32),
                    b.readUtf(16_384), b.readVarInt(), b.readBoolean(), b.readUtf(80), b.readUtf(80), b.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, OpeningRewardSummary v) {
            b.writeUtf(v.rewardId(), 160);
            b.writeUtf(v.name(), 380);
            b.writeUtf(v.rarity(), 48);
            b.writeUtf(v.type(), 32);
            b.writeUtf(v.previewIcon(), 16_384);
            b.writeVarInt(v.previewDex());
            b.writeBoolean(v.shiny());
            b.writeUtf(v.form(), 80);
            b.writeUtf(v.palette(), 80);
            b.writeVarInt(v.rollIndex());
        }
    };
}
