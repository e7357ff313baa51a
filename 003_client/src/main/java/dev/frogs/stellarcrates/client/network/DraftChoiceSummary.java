/*
 * Describes one reward offered in a draft and writes it to the network as a fixed sequence of
 * VarInts, capped strings and a boolean. The decoder reads the same sequence back.
 */
package dev.frogs.stellarcrates.client.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One option in a reward draft. Field order is the wire order; index is what draft_pick sends back.
 */
public record DraftChoiceSummary(int index, String rewardId, String name, String description, String rarity,
                                 String type, String previewIcon, int previewDex, boolean shiny, String form,
                                 String palette) {
    public static final StreamCodec<RegistryFriendlyByteBuf, DraftChoiceSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public DraftChoiceSummary decode(RegistryFriendlyByteBuf b) {
            // The reads sit in one constructor call and rely on Java's left-to-right argument
            // evaluation to match the write order in encode. previewIcon allows up to 16384
            // characters, far more than the other strings.
            return new DraftChoiceSummary(b.readVarInt(), b.readUtf(160), b.readUtf(180), b.readUtf(320),
                    b.readUtf(48), b.readUtf(32), b.readUtf(16_384), b.readVarInt(), b.readBoolean(),
                    b.readUtf(80), b.readUtf(80));
        }

        // Each writeUtf limit here equals the matching readUtf limit in decode.
        @Override
        public void encode(RegistryFriendlyByteBuf b, DraftChoiceSummary v) {
            b.writeVarInt(v.index());
            b.writeUtf(v.rewardId(), 160);
            b.writeUtf(v.name(), 180);
            b.writeUtf(v.description(), 320);
            b.writeUtf(v.rarity(), 48);
            b.writeUtf(v.type(), 32);
            b.writeUtf(v.previewIcon(), 16_384);
            b.writeVarInt(v.previewDex());
            b.writeBoolean(v.shiny());
            b.writeUtf(v.form(), 80);
            b.writeUtf(v.palette(), 80);
        }
    };
}
