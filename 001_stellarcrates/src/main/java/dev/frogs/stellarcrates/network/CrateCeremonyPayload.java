/*
 * Sends a server-to-client frame of an opening ceremony, of one of six allowed kinds covering a
 * server opening and the stages of a battle. A frame carries the session and player identifiers,
 * two CeremonyCrate descriptions, its sequence position, and reward lists and scores for each
 * side. It also carries a winner, a message and a settled flag. The compact constructor enforces
 * the numeric bounds and the reward caps, and decoded frames pass through those same checks.
 */
package dev.frogs.stellarcrates.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CrateCeremonyPayload(String sessionId, String kind, String leftPlayer, String leftName,
                                   String rightPlayer, String rightName, int quantity, int rounds, int audience,
                                   long startedAt,
                                   CeremonyCrate leftCrate, CeremonyCrate rightCrate, int sequence, int total,
                                   List<OpeningRewardSummary> leftRewards, List<OpeningRewardSummary> rightRewards,
                                   double leftScore, double rightScore, String winner, String message,
                                   boolean settled) implements CustomPacketPayload {
    public static final Type<CrateCeremonyPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_crates", "ceremony"));
    /**
     * This is a closed set of kinds: any other string fails construction, even one that fits the
     * 24-character read limit.
     */
    private static final Set<String> KINDS = Set.of("server_start","server_result","battle_start","battle_frame","battle_finish","battle_cancel");

    public CrateCeremonyPayload {
        // The accepted ranges are sequence 0–500, total 1–500, quantity 1–100, rounds 1–50, and
        // finite values for both scores. For example, sequence 0 with total 1 passes, while total
        // 0 or a NaN score throws.
        if (!KINDS.contains(kind) || sessionId.length() > 36 || sequence < 0 || sequence > 500 ||
                total < 1 || total > 500 || quantity < 1 || quantity > 100 || rounds < 1 || rounds > 50 ||
                !Double.isFinite(leftScore) || !Double.isFinite(rightScore)) throw new IllegalArgumentException("Invalid ceremony bounds");
        leftRewards = leftRewards == null ? List.of() : List.copyOf(leftRewards);
        rightRewards = rightRewards == null ? List.of() : List.copyOf(rightRewards);
        // The lists are copied first, so null becomes empty before each side is capped at 128
        // rewards.
        if (leftRewards.size() > 128 || rightRewards.size() > 128) throw new IllegalArgumentException("Ceremony result count too large");
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, CrateCeremonyPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CrateCeremonyPayload decode(RegistryFriendlyByteBuf b) {
            String id=b.readUtf(36), kind=b.readUtf(24), lp=b.readUtf(36), ln=b.readUtf(32), rp=b.readUtf(36), rn=b.readUtf(32);
            int q=b.readVarInt(), rounds=b.readVarInt(), audience=b.readVarInt(); long at=b.readVarLong();
            // Both crates are decoded inline through CeremonyCrate's codec, so its 32-entry caps
            // apply inside this frame as well.
            CeremonyCrate l=CeremonyCrate.STREAM_CODEC.decode(b), r=CeremonyCrate.STREAM_CODEC.decode(b);
            int seq=b.readVarInt(), total=b.readVarInt();
            List<OpeningRewardSummary> lr=rows(b), rr=rows(b);
            // Java evaluates arguments left to right, so the two scores, the winner, the message
            // and the settled flag are read in exactly the order encode writes them. Reordering
            // these arguments would shift every read that follows.
            return new CrateCeremonyPayload(id,kind,lp,ln,rp,rn,q,rounds,audience,at,l,r,seq,total,lr,rr,b.readDouble(),b.readDouble(),b.readUtf(36),b.readUtf(400),b.readBoolean());
        }
        @Override
        public void encode(RegistryFriendlyByteBuf b, CrateCeremonyPayload v) {
            b.writeUtf(v.sessionId(),36); b.writeUtf(v.kind(),24); b.writeUtf(v.leftPlayer(),36); b.writeUtf(v.leftName(),32);
            b.writeUtf(v.rightPlayer(),36); b.writeUtf(v.rightName(),32); b.writeVarInt(v.quantity()); b.writeVarInt(v.rounds()); b.writeVarInt(v.audience()); b.writeVarLong(v.startedAt());
            CeremonyCrate.STREAM_CODEC.encode(b,v.leftCrate()); CeremonyCrate.STREAM_CODEC.encode(b,v.rightCrate()); b.writeVarInt(v.sequence()); b.writeVarInt(v.total());
            rows(b,v.leftRewards()); rows(b,v.rightRewards()); b.writeDouble(v.leftScore()); b.writeDouble(v.rightScore()); b.writeUtf(v.winner(),36); b.writeUtf(v.message(),400); b.writeBoolean(v.settled());
        }
        // Reads a count and rejects anything outside 0–128 before allocating, so a count of 129
        // throws without reading a single reward. The two rows helpers differ only in their
        // parameters: one reads and one writes.
        private List<OpeningRewardSummary> rows(RegistryFriendlyByteBuf b) { int n=b.readVarInt(); if(n<0||n>128) throw new IllegalArgumentException("Invalid ceremony results"); List<OpeningRewardSummary> rows=new ArrayList<>(n); for(int i=0;i<n;i++) rows.add(OpeningRewardSummary.STREAM_CODEC.decode(b)); return List.copyOf(rows); }
        // Writes the size and then each reward, mirroring the reading helper. Sizes above 128
        // cannot arrive here, because the constructor rejects them.
        private void rows(RegistryFriendlyByteBuf b, List<OpeningRewardSummary> rows) { b.writeVarInt(rows.size()); rows.forEach(r -> OpeningRewardSummary.STREAM_CODEC.encode(b,r)); }
    };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
