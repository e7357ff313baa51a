/*
 * Carries a pending reward draft to the client: the opening it belongs to, its deadline, up to
 * five choices and the reroll terms. The codec writes the scalar fields, then a counted list of
 * DraftChoiceSummary entries, then the reroll fields. pending tells the screen whether there is
 * anything to show.
 */
package dev.frogs.stellarcrates.client.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * A pending reward draft: its choices, deadline and reroll terms. Record order is the wire order.
 */
public record DraftSummary(String openingId, String crateId, long expiresAt, List<DraftChoiceSummary> choices,
                           int rerollsUsed, int rerolls, String rerollCredit, long rerollBalance, long rerollCost) {
    /**
     * Written when the state carries no draft.
     */
    public static final DraftSummary EMPTY = new DraftSummary("", "", 0L, List.of(), 0, 0, "", 0L, 0L);

    /**
     * A null choice list becomes empty, and any other list is copied into an unmodifiable one.
     */
    public DraftSummary {
        choices = choices == null ? List.of() : List.copyOf(choices);
    }

    /**
     * Both conditions must hold, so EMPTY, which has a blank openingId, and a draft with no
     * choices both count as not pending.
     */
    public boolean pending() {
        return !openingId.isBlank() && !choices.isEmpty();
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, DraftSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public DraftSummary decode(RegistryFriendlyByteBuf b) {
            // The opening ID is capped at 36 characters, and encode uses the same cap.
            String openingId = b.readUtf(36), crateId = b.readUtf(160);
            long expiresAt = b.readVarLong();
            // The server offers at most 5 choices; a larger count aborts decoding.
            int count = b.readVarInt();
            if (count < 0 || count > 5) throw new IllegalArgumentException("Invalid draft choice count");
            List<DraftChoiceSummary> choices = new ArrayList<>(count);
            for (int i = 0; i < count; i++) choices.add(DraftChoiceSummary.STREAM_CODEC.decode(b));
            // The five trailing values are read inline in the order encode writes them after the
            // choice list.
            return new DraftSummary(openingId, crateId, expiresAt, choices, b.readVarInt(), b.readVarInt(),
                    b.readUtf(160), b.readVarLong(), b.readVarLong());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, DraftSummary v) {
            b.writeUtf(v.openingId(), 36);
            b.writeUtf(v.crateId(), 160);
            b.writeVarLong(v.expiresAt());
            // encode does not enforce the limit of five choices that decode checks, so a longer
            // list will not decode.
            b.writeVarInt(v.choices().size());
            v.choices().forEach(choice -> DraftChoiceSummary.STREAM_CODEC.encode(b, choice));
            b.writeVarInt(v.rerollsUsed());
            b.writeVarInt(v.rerolls());
            b.writeUtf(v.rerollCredit(), 160);
            b.writeVarLong(v.rerollBalance());
            b.writeVarLong(v.rerollCost());
        }
    };
}
