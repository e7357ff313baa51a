package dev.frogs.stellarcrates.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** Payload codecs: every field survives the wire at its cap, and one char or entry over the cap fails. */
class PayloadCodecTest {
    /** n copies of c: a string exactly at a cap, with a different letter per field so a swapped field shows. */
    static String s(int n, char c) {
        return String.valueOf(c).repeat(n);
    }

    static <T> T trip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        T decoded = codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        return decoded;
    }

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
    void everyFieldSurvivesTheWireAtItsCap() {
        OpeningSummary opening = opening(List.of(reward('x', 0), reward('y', 1)), s(64, 'o'));
        assertEquals(opening, trip(OpeningSummary.STREAM_CODEC, opening));
        assertEquals(OpeningSummary.EMPTY, trip(OpeningSummary.STREAM_CODEC, OpeningSummary.EMPTY));
        DraftSummary draft = new DraftSummary(s(36, 'a'), s(160, 'b'), 99L, List.of(choice(0), choice(4)), 1, 3,
                s(160, 'c'), 12L, 2L);
        assertEquals(draft, trip(DraftSummary.STREAM_CODEC, draft));
        HistorySummary history = new HistorySummary(s(36, 'a'), s(160, 'b'), s(120, 'c'), s(500, 'd'), s(48, 'e'),
                s(24, 'f'), 5L, s(32, 'g'));
        assertEquals(history, trip(HistorySummary.STREAM_CODEC, history));
        RewardSummary reward = new RewardSummary(s(160, 'a'), s(140, 'b'), s(400, 'c'), s(48, 'd'), s(32, 'e'),
                s(16_384, 'f'), s(64, 'g'), 3, true, s(80, 'h'), s(80, 'i'), -1L, s(200, 'j'), 2);
        assertEquals(reward, trip(RewardSummary.STREAM_CODEC, reward));
        RiskOptionSummary risk = new RiskOptionSummary(s(48, 'a'), s(80, 'b'), s(180, 'c'), Long.MAX_VALUE);
        assertEquals(risk, trip(RiskOptionSummary.STREAM_CODEC, risk));
        UiEditorActionPayload action = new UiEditorActionPayload(s(64, 'a'), 3L, 4L, s(32, 'b'), s(64, 'c'),
                s(300, 'd'), s(512, 'e'));
        assertEquals(action, trip(UiEditorActionPayload.STREAM_CODEC, action));
        UiEditorSessionPayload session = new UiEditorSessionPayload(s(64, 'a'), 8L, true, s(400, 'b'));
        assertEquals(session, trip(UiEditorSessionPayload.STREAM_CODEC, session));
        UiCustomizationPayload ui = new UiCustomizationPayload(6L, Map.of(s(360, 'k'), s(512, 'v'), "b", ""),
                Map.of("catalog.accent", 0xFF7DF9FF, "crate.glow", -1), Map.of("animation_speed_percent", 300));
        assertEquals(ui, trip(UiCustomizationPayload.STREAM_CODEC, ui));
        CrateActionPayload click = new CrateActionPayload(s(32, 'a'), s(180, 'b'), -3, Long.MIN_VALUE);
        assertEquals(click, trip(CrateActionPayload.STREAM_CODEC, click));
        ClientHelloPayload hello = new ClientHelloPayload(19, true);
        assertEquals(hello, trip(ClientHelloPayload.STREAM_CODEC, hello));
    }

    @Test
    void aStringOverItsCapFailsOnBothSides() {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        assertThrows(RuntimeException.class, () -> OpeningSummary.STREAM_CODEC.encode(buf, opening(List.of(), s(65, 'o'))));
        assertThrows(RuntimeException.class, () -> CrateActionPayload.STREAM_CODEC.encode(buf,
                new CrateActionPayload(s(33, 'a'), "", 0, 0L)));
        // A client that writes past a cap is refused when the server reads it.
        decodeFails(b -> b.writeUtf(s(33, 'a'), 64).writeUtf("", 180).writeVarInt(1).writeVarLong(1L), CrateActionPayload.STREAM_CODEC);
        decodeFails(b -> b.writeUtf("t", 64).writeVarLong(0L).writeVarLong(1L).writeUtf("set_text", 32).writeUtf("global", 64)
                .writeUtf("k", 300).writeUtf(s(513, 'v'), 600), UiEditorActionPayload.STREAM_CODEC);
    }

    @Test
    void aListOverItsCapEncodesButIsRefusedOnDecode() {
        OpeningSummary crowded = opening(Collections.nCopies(129, reward('x', 0)), "");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        OpeningSummary.STREAM_CODEC.encode(buf, crowded);
        assertThrows(IllegalArgumentException.class, () -> OpeningSummary.STREAM_CODEC.decode(buf));
        assertEquals(128, trip(OpeningSummary.STREAM_CODEC, opening(Collections.nCopies(128, reward('x', 0)), "")).rewards().size());
        decodeFails(b -> DraftSummary.STREAM_CODEC.encode(b, new DraftSummary("", "", 0L,
                Collections.nCopies(6, choice(0)), 0, 0, "", 0L, 0L)), DraftSummary.STREAM_CODEC);
        Map<String, Integer> options = new HashMap<>();
        for (int i = 0; i < 257; i++) options.put("o" + i, i);
        decodeFails(b -> UiCustomizationPayload.STREAM_CODEC.encode(b, new UiCustomizationPayload(0L, Map.of(), Map.of(), options)),
                UiCustomizationPayload.STREAM_CODEC);
    }
}
