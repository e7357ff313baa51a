/*
 * Carries the full crate menu state: theme, view and text settings, sound ids, a permission
 * bitmask, lists of crates, rewards, claims and history, and the current opening and draft. The
 * codec writes the scalars first in record order. Each list follows as a VarInt count and its
 * entries from the element's own codec, and the opening and draft summaries come last. decodeList
 * rejects a count below zero or above its cap with an IllegalArgumentException, so an oversized
 * list stops decoding instead of being cut short.
 */
package dev.frogs.stellarcrates.client.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CrateStatePayload(int protocol, String theme, String mainMenuTheme, String view, String selectedCrate,
                                String title, String subtitle, String message, String revision, long serverTime,
                                boolean animations, boolean sounds, String catalogEnterSound,
                                String catalogSelectSound, String openingSound, String lockSound,
                                String revealSound, String raritySound, int permissionMask,
                                List<CrateSummary> crates, List<RewardSummary> rewards, List<ClaimSummary> claims,
                                List<HistorySummary> history, OpeningSummary opening,
                                DraftSummary draft) implements CustomPacketPayload {
    /**
     * Wire id stellar_crates:state, returned by type().
     */
    public static final Type<CrateStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "stellar_crates", "state"
    ));
    /**
     * Decode and encode sit side by side in one anonymous codec; their field orders and caps must
     * stay identical.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CrateStatePayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CrateStatePayload decode(RegistryFriendlyByteBuf b) {
            // Java evaluates constructor arguments left to right, so these reads happen in exactly
            // the order encode writes them; moving one argument shifts every later field.
            return new CrateStatePayload(
                    b.readVarInt(), b.readUtf(48), b.readUtf(48), b.readUtf(24), b.readUtf(160), b.readUtf(120),
                    b.readUtf(240), b.readUtf(400), b.readUtf(96), b.readVarLong(), b.readBoolean(),
                    b.readBoolean(), b.readUtf(160), b.readUtf(160), b.readUtf(160), b.readUtf(160),
                    b.readUtf(160), b.readUtf(160), b.readVarInt(),
                    decodeList(b, 256, CrateSummary.STREAM_CODEC),
                    decodeList(b, 4096, RewardSummary.STREAM_CODEC),
                    decodeList(b, 512, ClaimSummary.STREAM_CODEC),
                    decodeList(b, 256, HistorySummary.STREAM_CODEC),
                    OpeningSummary.STREAM_CODEC.decode(b),
                    DraftSummary.STREAM_CODEC.decode(b)
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, CrateStatePayload v) {
            b.writeVarInt(v.protocol());
            b.writeUtf(v.theme(), 48);
            b.writeUtf(v.mainMenuTheme(), 48);
            b.writeUtf(v.view(), 24);
            b.writeUtf(v.selectedCrate(), 160);
            b.writeUtf(v.title(), 120);
            b.writeUtf(v.subtitle(), 240);
            b.writeUtf(v.message(), 400);
            b.writeUtf(v.revision(), 96);
            b.writeVarLong(v.serverTime());
            b.writeBoolean(v.animations());
            b.writeBoolean(v.sounds());
            b.writeUtf(v.catalogEnterSound(), 160);
            b.writeUtf(v.catalogSelectSound(), 160);
            b.writeUtf(v.openingSound(), 160);
            b.writeUtf(v.lockSound(), 160);
            b.writeUtf(v.revealSound(), 160);
            b.writeUtf(v.raritySound(), 160);
            // The mask travels as a VarInt; allows() tests bits against it.
            b.writeVarInt(v.permissionMask());
            encodeList(b, v.crates(), CrateSummary.STREAM_CODEC);
            encodeList(b, v.rewards(), RewardSummary.STREAM_CODEC);
            encodeList(b, v.claims(), ClaimSummary.STREAM_CODEC);
            encodeList(b, v.history(), HistorySummary.STREAM_CODEC);
            // A null opening or draft is sent as its EMPTY value, so decoding never yields null.
            OpeningSummary.STREAM_CODEC.encode(b, v.opening() == null ? OpeningSummary.EMPTY : v.opening());
            DraftSummary.STREAM_CODEC.encode(b, v.draft() == null ? DraftSummary.EMPTY : v.draft());
        }
    };

    private static <T> List<T> decodeList(RegistryFriendlyByteBuf b, int max,
                                          StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        // The count is checked before anything is allocated, so a VarInt of one million fails here
        // rather than sizing the ArrayList.
        int count = b.readVarInt();
        if (count < 0 || count > max) throw new IllegalArgumentException("StellarCrates payload list exceeds " + max + " entries");
        List<T> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) values.add(codec.decode(b));
        // Returns an immutable list; List.copyOf throws if the element codec produced null.
        return List.copyOf(values);
    }

    /**
     * A null list is written as zero entries. The size is not checked against the decode caps
     * (256, 4096, 512, 256), so larger lists still encode but are refused on decode.
     */
    private static <T> void encodeList(RegistryFriendlyByteBuf b, List<T> values,
                                       StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        List<T> safe = values == null ? List.of() : values;
        b.writeVarInt(safe.size());
        safe.forEach(value -> codec.encode(b, value));
    }

    /**
     * True when any bit of the argument is also set in the mask. With permissionMask 5 (binary
     * 101), allows(4) and allows(1) are true and allows(2) is false. A multi-bit argument such as
     * 6 is true because its bit 4 matches.
     */
    public boolean allows(int bit) {
        return (permissionMask & bit) != 0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
