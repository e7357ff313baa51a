/*
 * Carries one risk lane as three capped strings and a VarLong cost, written and read in record
 * order by STREAM_CODEC.
 */
package dev.frogs.stellarcrates.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One risk lane of a crate with its resolved cost. The caps match CrateModels.RiskOption.
 */
public record RiskOptionSummary(String id, String label, String description, long cost) {
    public static final StreamCodec<RegistryFriendlyByteBuf, RiskOptionSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RiskOptionSummary decode(RegistryFriendlyByteBuf b) {
            // The caps 48, 80 and 180 must equal those in encode, because a reader with a smaller
            // cap rejects a string the writer accepted.
            return new RiskOptionSummary(b.readUtf(48), b.readUtf(80), b.readUtf(180), b.readVarLong());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, RiskOptionSummary v) {
            b.writeUtf(v.id(), 48);
            b.writeUtf(v.label(), 80);
            b.writeUtf(v.description(), 180);
            b.writeVarLong(v.cost());
        }
    };
}
