/*
 * Describes one crate for an opening ceremony and carries it over the network: display strings,
 * animation and sound toggles, sound keys, per-rarity sounds and a list of reward candidates. The
 * compact constructor turns both collections into unmodifiable copies and caps each at 32 entries.
 * The decoder checks the same caps on the wire counts before it reads any entries. Encode and
 * decode walk the fields in one fixed order.
 */
package dev.frogs.stellarcrates.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record CeremonyCrate(String id, String title, String theme, String icon, boolean animations, boolean sounds,
                            String openingSound, String lockSound, String revealSound,
                            Map<String, String> raritySounds, List<OpeningRewardSummary> candidates) {
    /**
     * Has empty strings, both toggles off and empty collections, so it passes the constructor's
     * checks.
     */
    public static final CeremonyCrate EMPTY = new CeremonyCrate("", "", "event_horizon", "minecraft:chest", false, false, "",
            "", "", Map.of(), List.of());

    public CeremonyCrate {
        candidates = candidates == null ? List.of() : List.copyOf(candidates);
        raritySounds = raritySounds == null ? Map.of() : Map.copyOf(raritySounds);
        // These checks run after the copies, so null inputs count as empty. A 33rd entry throws
        // here, so the encoder never writes a count that the decoder would reject.
        if (raritySounds.size() > 32) throw new IllegalArgumentException("Too many ceremony rarity sounds");
        if (candidates.size() > 32) throw new IllegalArgumentException("Too many ceremony candidates");
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, CeremonyCrate> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CeremonyCrate decode(RegistryFriendlyByteBuf b) {
            String id = b.readUtf(160), title = b.readUtf(120), theme = b.readUtf(48), icon = b.readUtf(160);
            boolean animations = b.readBoolean(), sounds = b.readBoolean();
            String opening = b.readUtf(160), lock = b.readUtf(160), reveal = b.readUtf(160);
            int soundsCount = b.readVarInt();
            // The count is checked before the loop, so a bad count fails before any entry is read:
            // 32 is read, while 33 or a negative count throws.
            if (soundsCount < 0 || soundsCount > 32) throw new IllegalArgumentException("Invalid rarity sounds");
            Map<String, String> rarities = new LinkedHashMap<>();
            // If a rarity key appears twice on the wire, the later sound replaces the earlier one,
            // so the map can end up smaller than the count.
            for (int i = 0; i < soundsCount; i++) rarities.put(b.readUtf(48), b.readUtf(160));
            int n = b.readVarInt();
            if (n < 0 || n > 32) throw new IllegalArgumentException("Invalid candidate count");
            List<OpeningRewardSummary> rows = new ArrayList<>(n);
            for (int i=0;i<n;i++) rows.add(OpeningRewardSummary.STREAM_CODEC.decode(b));
            return new CeremonyCrate(id, title, theme, icon, animations, sounds, opening, lock, reveal, rarities, rows);
        }
        @Override
        public void encode(RegistryFriendlyByteBuf b, CeremonyCrate v) {
            // The buffer carries no field names, so each write's position and length limit here
            // must mirror decode step for step.
            b.writeUtf(v.id(), 160); b.writeUtf(v.title(), 120); b.writeUtf(v.theme(), 48); b.writeUtf(v.icon(), 160);
            b.writeBoolean(v.animations()); b.writeBoolean(v.sounds());
            b.writeUtf(v.openingSound(), 160); b.writeUtf(v.lockSound(), 160); b.writeUtf(v.revealSound(), 160);
            b.writeVarInt(v.raritySounds().size());
            v.raritySounds().forEach((rarity, sound) -> { b.writeUtf(rarity, 48); b.writeUtf(sound, 160); });
            b.writeVarInt(v.candidates().size()); v.candidates().forEach(row -> OpeningRewardSummary.STREAM_CODEC.encode(b, row));
        }
    };
}
