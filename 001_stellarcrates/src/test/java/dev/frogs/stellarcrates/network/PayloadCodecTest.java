/*
 * Checks the size limits of network payload codecs. Helpers build payloads whose strings are
 * filled to the length each test treats as that field's cap, so one oversized field is the only
 * thing a codec can object to. Strings past a cap fail on encode as well as on decode. An
 * oversized list still encodes and is refused only when read.
 */
package dev.frogs.stellarcrates.network;

import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/** Payload codecs: one char or entry over a field's cap fails. */
class PayloadCodecTest {
    /** n copies of c: a string exactly at a cap, or over it. */
    static String s(int n, char c) {
        return String.valueOf(c).repeat(n);
    }

    /**
     * Writes raw bytes with the buffer's own write limits, bypassing the encoder's caps, then
     * expects decode to throw.
     */
    static void decodeFails(Consumer<RegistryFriendlyByteBuf> write, StreamCodec<RegistryFriendlyByteBuf, ?> codec) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        write.accept(buf);
        assertThrows(RuntimeException.class, () -> codec.decode(buf));
    }

    static OpeningRewardSummary reward(char c, int roll) {
        return new OpeningRewardSummary(s(160, c), s(380, 'n'), s(48, 'r'), s(32, 't'), s(16_384, 'i'), 151, true,
                s(80, 'f'), s(80, 'p'), roll);
    }

    static OpeningSummary opening(List<OpeningRewardSummary> rewards, String hash) {
        return new OpeningSummary(s(36, 'a'), s(160, 'b'), s(120, 'c'), 7, s(24, 'd'), s(180, 'e'), s(160, 'f'),
                s(500, 'g'), s(48, 'h'), s(32, 'i'), s(16_384, 'j'), 25, true, s(80, 'k'), s(80, 'l'), true, s(80, 'm'),
                s(32, 'n'), rewards, 1_800_000_000_000L, hash, s(128, 'p'), s(48, 'q'));
    }

    static DraftChoiceSummary choice(int index) {
        return new DraftChoiceSummary(index, s(160, 'a'), s(180, 'b'), s(320, 'c'), s(48, 'd'), s(32, 'e'),
                s(16_384, 'f'), 9, true, s(80, 'g'), s(80, 'h'));
    }

    @Test
    void aStringOverItsCapFailsOnBothSides() {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        // The 65-character hash is one over its cap of 64, so encode already throws.
        assertThrows(RuntimeException.class, () -> OpeningSummary.STREAM_CODEC.encode(buf, opening(List.of(), s(65, 'o'))));
        assertThrows(RuntimeException.class, () -> CrateActionPayload.STREAM_CODEC.encode(buf,
                new CrateActionPayload(s(33, 'a'), "", 0, 0L)));
        // A client that writes past a cap is refused when the server reads it.
        decodeFails(b -> b.writeUtf(s(33, 'a'), 64).writeUtf("", 180).writeVarInt(1).writeVarLong(1L), CrateActionPayload.STREAM_CODEC);
        // The value is written with a 600 allowance, but 513 is one over the 512 the decoder
        // accepts for it.
        decodeFails(b -> b.writeUtf("t", 64).writeVarLong(0L).writeVarLong(1L).writeUtf("set_text", 32).writeUtf("global", 64)
                .writeUtf("k", 300).writeUtf(s(513, 'v'), 600), UiEditorActionPayload.STREAM_CODEC);
    }

    @Test
    void aListOverItsCapEncodesButIsRefusedOnDecode() {
        // 129 rewards is one over the list cap of 128. Encode accepts it, and only decode throws,
        // specifically an IllegalArgumentException.
        OpeningSummary crowded = opening(Collections.nCopies(129, reward('x', 0)), "");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        OpeningSummary.STREAM_CODEC.encode(buf, crowded);
        assertThrows(IllegalArgumentException.class, () -> OpeningSummary.STREAM_CODEC.decode(buf));
        // Six draft choices are likewise one over their cap and are refused only when read.
        decodeFails(b -> DraftSummary.STREAM_CODEC.encode(b, new DraftSummary("", "", 0L,
                Collections.nCopies(6, choice(0)), 0, 0, "", 0L, 0L)), DraftSummary.STREAM_CODEC);
        // 257 distinct keys, o0 to o256, are one past a 256-entry cap.
        Map<String, Integer> options = new HashMap<>();
        for (int i = 0; i < 257; i++) options.put("o" + i, i);
        decodeFails(b -> UiCustomizationPayload.STREAM_CODEC.encode(b, new UiCustomizationPayload(0L, Map.of(), Map.of(), options)),
                UiCustomizationPayload.STREAM_CODEC);
    }
}
