package dev.frogs.stellarcrates.client.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One reward row. Encode and decode keep record order, with odds capped at 64 characters and tags
 * at 200. icon may be an item preview token of up to 16384 characters; uniqueLimit comes last.
 * previewDex and stock are variable-length, so a negative value costs the maximum width.
 */
public record RewardSummary(String id, String name, String description, String tier, String type, String icon,
                            String odds, int previewDex, boolean previewShiny, String previewForm,
                            String previewPalette, long stock, String tags, int uniqueLimit) {
    public static final StreamCodec<RegistryFriendlyByteBuf, RewardSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RewardSummary decode(RegistryFriendlyByteBuf b) {
            return new RewardSummary(b.readUtf(160), b.readUtf(140), b.readUtf(400), b.readUtf(48),
                    b.readUtf(32), b.readUtf(16_384), b.readUtf(64), b.readVarInt(), b.readBoolean(),
                    b.readUtf(80), b.readUtf(80), b.readVarLong(), b.readUtf(200), b.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, RewardSummary v) {
            b.writeUtf(v.id(), 160);
            b.writeUtf(v.name(), 140);
            b.writeUtf(v.description(), 400);
            b.writeUtf(v.tier(), 48);
            b.writeUtf(v.type(), 32);
            b.writeUtf(v.icon(), 16_384);
            b.writeUtf(v.odds(), 64);
            b.writeVarInt(v.previewDex());
            b.writeBoolean(v.previewShiny());
            b.writeUtf(v.previewForm(), 80);
            b.writeUtf(v.previewPalette(), 80);
            b.writeVarLong(v.stock());
            b.writeUtf(v.tags(), 200);
            b.writeVarInt(v.uniqueLimit());
        }
    };
}
