/*
 * Describes one crate as listed to the client: identity and display strings, credit balances and
 * cost, availability with a seconds countdown, a pity counter and target, stock, featured text,
 * sort priority, upgrade progress, and a nested feature summary. The codec reads and writes the
 * components in record order with matching caps, and hands the nested features to
 * CrateFeatureSummary's own codec at the end. Unlike the payload records, this one has no compact
 * constructor, so null strings or a null features value reach the codec unchanged.
 */
package dev.frogs.stellarcrates.client.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record CrateSummary(String id, String title, String description, String category, String theme, String icon,
                           String creditId, long balance, String serverAllCreditId, long serverAllBalance, long cost,
                           boolean available, long secondsRemaining, int pity, int pityTarget, long stock,
                           String featured, int sortPriority, boolean upgradeEnabled, String upgradeMode,
                           String upgradeTitle, String upgradeDescription, int upgradeLevel, long upgradeXp,
                           long upgradeNextXp, CrateFeatureSummary features) {
    public static final StreamCodec<RegistryFriendlyByteBuf, CrateSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CrateSummary decode(RegistryFriendlyByteBuf buf) {
            // Arguments are evaluated left to right, so this list is the wire order: 26 values
            // ending with the nested features.
            return new CrateSummary(
                    buf.readUtf(160), buf.readUtf(120), buf.readUtf(400), buf.readUtf(48), buf.readUtf(48),
                    buf.readUtf(160), buf.readUtf(160), buf.readVarLong(), buf.readUtf(160), buf.readVarLong(),
                    buf.readVarLong(), buf.readBoolean(), buf.readVarLong(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarLong(), buf.readUtf(180), buf.readVarInt(), buf.readBoolean(), buf.readUtf(16),
                    buf.readUtf(120), buf.readUtf(240), buf.readVarInt(), buf.readVarLong(), buf.readVarLong(),
                    CrateFeatureSummary.STREAM_CODEC.decode(buf)
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, CrateSummary value) {
            buf.writeUtf(value.id(), 160);
            buf.writeUtf(value.title(), 120);
            buf.writeUtf(value.description(), 400);
            buf.writeUtf(value.category(), 48);
            buf.writeUtf(value.theme(), 48);
            buf.writeUtf(value.icon(), 160);
            buf.writeUtf(value.creditId(), 160);
            // balance, serverAllBalance, cost, secondsRemaining and stock are VarLongs. Negative values still
            // round-trip but take the maximum ten bytes.
            buf.writeVarLong(value.balance());
            buf.writeUtf(value.serverAllCreditId(), 160);
            buf.writeVarLong(value.serverAllBalance());
            buf.writeVarLong(value.cost());
            buf.writeBoolean(value.available());
            buf.writeVarLong(value.secondsRemaining());
            // pity, pityTarget, sortPriority and upgradeLevel are VarInts, so a negative value
            // takes the full five bytes.
            buf.writeVarInt(value.pity());
            buf.writeVarInt(value.pityTarget());
            buf.writeVarLong(value.stock());
            // featured allows 180 characters, more than the 160 used for ids.
            buf.writeUtf(value.featured(), 180);
            buf.writeVarInt(value.sortPriority());
            buf.writeBoolean(value.upgradeEnabled());
            buf.writeUtf(value.upgradeMode(), 16);
            buf.writeUtf(value.upgradeTitle(), 120);
            buf.writeUtf(value.upgradeDescription(), 240);
            buf.writeVarInt(value.upgradeLevel());
            buf.writeVarLong(value.upgradeXp());
            buf.writeVarLong(value.upgradeNextXp());
            // Written last, to match the last argument read in decode.
            CrateFeatureSummary.STREAM_CODEC.encode(buf, value.features());
        }
    };
}
