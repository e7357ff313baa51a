/*
 * Carries one crate's expedition, risk, draft, fortune, theatre and receipt settings from server
 * to client. The stream codec writes the record components in declaration order and reads them
 * back in the same order, with a length cap on every string. The two lists are length-prefixed,
 * and decode rejects counts above their caps.
 */
package dev.frogs.stellarcrates.client.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Per-crate feature settings, always the last field of a crate row. Field order is the wire order.
 */
public record CrateFeatureSummary(boolean expeditionEnabled, String expeditionStyle, List<String> expeditionStages,
                                  int expeditionDurationMillis, boolean riskEnabled, String defaultRisk,
                                  List<RiskOptionSummary> riskOptions, boolean draftEnabled, int draftChoices,
                                  int draftTimeoutSeconds, boolean fortuneEnabled, String fortuneCredit,
                                  long fortuneBalance, long fortuneAmountPerMiss, boolean theatreEnabled,
                                  String theatreStyle, int theatreDurationMillis, boolean theatreAudienceHud,
                                  boolean receiptsEnabled) {
    /**
     * Null lists become empty, and non-null lists are copied with List.copyOf, so the record holds
     * unmodifiable lists that later changes by the caller cannot reach.
     */
    public CrateFeatureSummary {
        expeditionStages = expeditionStages == null ? List.of() : List.copyOf(expeditionStages);
        riskOptions = riskOptions == null ? List.of() : List.copyOf(riskOptions);
    }

    /**
     * encode and decode have to stay in step field by field, because the buffer holds no field
     * names. Adding or reordering a component means changing both methods the same way.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CrateFeatureSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CrateFeatureSummary decode(RegistryFriendlyByteBuf b) {
            boolean expedition = b.readBoolean();
            String expeditionStyle = b.readUtf(48);
            // At most 12 stages and 8 risk lanes; a larger count aborts decoding.
            int stageCount = count(b, 12);
            // The list is sized from a count already checked by count, so a hostile count cannot
            // force a huge allocation.
            List<String> stages = new ArrayList<>(stageCount);
            for (int i = 0; i < stageCount; i++) stages.add(b.readUtf(96));
            int expeditionDuration = b.readVarInt();
            boolean risk = b.readBoolean();
            String defaultRisk = b.readUtf(48);
            int riskCount = count(b, 8);
            List<RiskOptionSummary> risks = new ArrayList<>(riskCount);
            for (int i = 0; i < riskCount; i++) risks.add(RiskOptionSummary.STREAM_CODEC.decode(b));
            // Java evaluates arguments left to right, so these inline reads consume the buffer in
            // the same order the remaining components are written in encode.
            return new CrateFeatureSummary(expedition, expeditionStyle, stages, expeditionDuration, risk, defaultRisk,
                    risks, b.readBoolean(), b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readUtf(160),
                    b.readVarLong(), b.readVarLong(), b.readBoolean(), b.readUtf(48), b.readVarInt(),
                    b.readBoolean(), b.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, CrateFeatureSummary v) {
            b.writeBoolean(v.expeditionEnabled());
            b.writeUtf(v.expeditionStyle(), 48);
            // Sizes are written as they are. The 12-stage and 8-option limits are checked only in
            // decode, so a sender that goes over them produces a row the client cannot read.
            b.writeVarInt(v.expeditionStages().size());
            v.expeditionStages().forEach(stage -> b.writeUtf(stage, 96));
            b.writeVarInt(v.expeditionDurationMillis());
            b.writeBoolean(v.riskEnabled());
            b.writeUtf(v.defaultRisk(), 48);
            b.writeVarInt(v.riskOptions().size());
            v.riskOptions().forEach(option -> RiskOptionSummary.STREAM_CODEC.encode(b, option));
            b.writeBoolean(v.draftEnabled());
            b.writeVarInt(v.draftChoices());
            b.writeVarInt(v.draftTimeoutSeconds());
            b.writeBoolean(v.fortuneEnabled());
            // writeUtf refuses a string longer than its limit, and these limits match the ones
            // decode passes to readUtf.
            b.writeUtf(v.fortuneCredit(), 160);
            b.writeVarLong(v.fortuneBalance());
            b.writeVarLong(v.fortuneAmountPerMiss());
            b.writeBoolean(v.theatreEnabled());
            b.writeUtf(v.theatreStyle(), 48);
            b.writeVarInt(v.theatreDurationMillis());
            b.writeBoolean(v.theatreAudienceHud());
            b.writeBoolean(v.receiptsEnabled());
        }
    };

    /**
     * Reads a VarInt list size and accepts only 0 to max. For example, 13 with max 12, or any
     * negative value, throws and stops decoding the rest of the row.
     */
    private static int count(RegistryFriendlyByteBuf b, int max) {
        int count = b.readVarInt();
        if (count < 0 || count > max) throw new IllegalArgumentException("Invalid crate feature list size " + count);
        return count;
    }
}
