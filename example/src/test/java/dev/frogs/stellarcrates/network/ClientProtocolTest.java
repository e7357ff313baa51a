/*
 * Round-trips each custom payload between the two mod sides: the server-side records in this
 * package and the client-side records with the same simple names in the client network package.
 * Inside cross, one side's StreamCodec encodes a value into a shared heap buffer and the other
 * side's codec decodes it. The check fails if any bytes remain or if the two records print
 * differently. The first test sends the four server-to-client payloads. The second sends the four
 * client-to-server payloads the other way, then checks that all eight TYPE ids match pairwise in
 * order.
 */
package dev.frogs.stellarcrates.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;

/**
 * Protocol 19 between the server mod and the client mod: what one side's codec writes, the other side's reads back
 * field for field and to the last byte, with every list at its largest and the long fields at their caps.
 */
class ClientProtocolTest {
    /**
     * Server writes, client reads. Every nested summary is built first so the one large
     * CrateStatePayload below holds lists at the sizes the class comment calls largest.
     */
    @Test
    void clientReadsEveryServerPayload() {
        // text() pads each string to exactly the given length. Long.MAX_VALUE sits in a long
        // field, so a codec that narrowed it would print a different number.
        RiskOptionSummary lane = new RiskOptionSummary(text("lane", 48), text("Steady", 80), text("Normal pool", 180), Long.MAX_VALUE);
        // Collections.nCopies repeats one instance, so 12 stages and 8 lanes cost a single object
        // each while still being written out in full.
        CrateFeatureSummary features = new CrateFeatureSummary(true, text("route", 48), Collections.nCopies(12, text("stage", 96)),
                5000, true, "steady", Collections.nCopies(8, lane), true, 5, 60, true, text("fortune", 160), -3L, 7L, true,
                "spotlight", 6000, true, true);
        CrateSummary crate = new CrateSummary(text("stellar_crates:c", 160), text("Title", 120), text("Desc", 400), "featured",
                "event_horizon", "minecraft:ender_chest", "stellar_crates:credit", 12L, "stellar_crates:credit_server_all", 2L, 3L,
                true, -1L, 4, 10, -1L, text("Featured", 180), Integer.MIN_VALUE, true, "level", "Upgrade", text("Up", 240), 2, 40L,
                100L, features);
        RewardSummary reward = new RewardSummary("stellar_crates:r", "Gem", "A gem", "rare", "item", "minecraft:diamond", "10%", 25,
                true, "alola", "gold", -1L, "starter", 1);
        // nCopies is immutable, so it is copied into an ArrayList before the add. Without the
        // copy, add throws UnsupportedOperationException. 4095 copies plus one gives 4096 rewards.
        List<RewardSummary> rewards = new ArrayList<>(Collections.nCopies(4095, reward));
        // Unlike the copies, this last entry carries the longest texts and empty strings. That
        // tests the length caps and the zero-length case at the very end of the list.
        rewards.add(new RewardSummary(text("stellar_crates:r2", 160), text("Name", 140), text("D", 400), "legendary", "pokemon",
                text("stellar_crates:item_stack/minecraft:diamond|", 16_384), text("0.5%", 64), 151, false, "", "", 9L, text("t", 200), 3));
        OpeningRewardSummary rolled = new OpeningRewardSummary("stellar_crates:r", text("Rolled", 380), "rare", "item",
                text("icon", 16_384), 0, false, "", "", 4);
        // Holds 128 rolled rewards, each with a 16,384-character icon string.
        OpeningSummary opening = new OpeningSummary(text("o", 36), "stellar_crates:c", "Crate", 5, "completed", text("Gem", 180),
                "stellar_crates:r", text("Gem x2", 500), "rare", "item", text("icon", 16_384), 25, true, "alola", "gold", true,
                "inventory", text("seed", 32), Collections.nCopies(128, rolled), 1234L, text("hash", 64), text("sig", 128), "ed25519");
        DraftChoiceSummary choice = new DraftChoiceSummary(2, "stellar_crates:r", "Gem", text("D", 320), "rare", "item",
                text("icon", 16_384), 0, false, "", "");
        // Totals in this one payload: 256 crates, 4096 rewards, 512 claims, 256 history rows and 5
        // draft choices. The server codec writes it and the client CrateStatePayload codec reads
        // it.
        cross(CrateStatePayload.STREAM_CODEC, new CrateStatePayload(19, "event_horizon", "grand_hotel", "opening",
                "stellar_crates:c", text("T", 120), text("S", 240), text("M", 400), text("rev", 96), Long.MAX_VALUE, true, false,
                text("a:e", 160), "a:s", "a:o", "a:l", "a:r", "a:y", 255, Collections.nCopies(256, crate), rewards,
                Collections.nCopies(512, new ClaimSummary(text("c", 36), text("Claim", 180), "command", "pending", 2, 1L, -1L,
                        "AB12CD34", text("No player was found", 300))),
                Collections.nCopies(256, new HistorySummary(text("h", 36), "stellar_crates:c", "Crate", text("Gem", 500), "rare",
                        "completed", 99L, "REF")),
                opening, new DraftSummary(text("o", 36), "stellar_crates:c", 77L, Collections.nCopies(5, choice), 1, 2,
                        "stellar_crates:reroll", 5L, 1L)),
                dev.frogs.stellarcrates.client.network.CrateStatePayload.STREAM_CODEC);
        // Keys join their parts with the U+001F unit separator. 0x80FF0000 has its top bit set, so
        // as an int it is negative (-2,130,771,968), which tests that the value survives with its
        // sign.
        cross(UiCustomizationPayload.STREAM_CODEC, new UiCustomizationPayload(4L, Map.of(text("catalog/grand_hotel\u001FKey", 360),
                text("Value", 512), "_language\u001Fcrate.title", "Titel"), Map.of("crate/event_horizon\u001Fpanel", 0x80FF0000),
                Map.of("global\u001Fopening_speed_percent", 300)), dev.frogs.stellarcrates.client.network.UiCustomizationPayload.STREAM_CODEC);
        cross(UiEditorSessionPayload.STREAM_CODEC, new UiEditorSessionPayload(text("u", 64), Long.MAX_VALUE, false, text("Denied", 400)),
                dev.frogs.stellarcrates.client.network.UiEditorSessionPayload.STREAM_CODEC);
        // The 131,072-character content and the 32,768-character field value are the largest
        // strings in the test. The second field summary is short, so long and short entries sit in
        // one list.
        cross(CrateEditorStatePayload.STREAM_CODEC, new CrateEditorStatePayload(text("t", 64), 5L, 6L, text("r", 96),
                text("stellar_crates:c", 160), text("crate:", 220), "crate", text("stellar_crates:c", 160), text("d", 64),
                text("content", 131_072), true, true, text("Saved", 800),
                Collections.nCopies(3, new CrateEditorDocumentSummary(text("crate:", 220), "reward", text("id", 160), text("L", 200), true)),
                List.of(new CrateEditorFieldSummary(text("path", 400), text("Label", 240), "text", text("v", 32_768), true),
                        new CrateEditorFieldSummary("id", "ID", "text", "stellar_crates:c", false))),
                dev.frogs.stellarcrates.client.network.CrateEditorStatePayload.STREAM_CODEC);
    }

    /**
     * The reverse direction: the client-side classes build and encode, and the server-side codecs
     * decode.
     */
    @Test
    void serverReadsEveryClientPayloadOnTheSameChannels() {
        cross(dev.frogs.stellarcrates.client.network.ClientHelloPayload.STREAM_CODEC,
                new dev.frogs.stellarcrates.client.network.ClientHelloPayload(19, true), ClientHelloPayload.STREAM_CODEC);
        // Long.MIN_VALUE is the opposite extreme from the Long.MAX_VALUE values used elsewhere.
        cross(dev.frogs.stellarcrates.client.network.CrateActionPayload.STREAM_CODEC,
                new dev.frogs.stellarcrates.client.network.CrateActionPayload("open_risk", text("stellar_crates:c|lane", 180), 5,
                        Long.MIN_VALUE), CrateActionPayload.STREAM_CODEC);
        cross(dev.frogs.stellarcrates.client.network.UiEditorActionPayload.STREAM_CODEC,
                new dev.frogs.stellarcrates.client.network.UiEditorActionPayload(text("u", 64), 4L, 1L, "set_text",
                        "catalog/grand_hotel", text("Key", 300), text("Value", 512)), UiEditorActionPayload.STREAM_CODEC);
        cross(dev.frogs.stellarcrates.client.network.CrateEditorActionPayload.STREAM_CODEC,
                new dev.frogs.stellarcrates.client.network.CrateEditorActionPayload(text("t", 64), 2L, "set_field",
                        text("stellar_crates:c", 160), text("crate:", 220), text("d", 64), text("title\u001F", 131_072)),
                CrateEditorActionPayload.STREAM_CODEC);
        // Both lists must stay in the same order. The assertion compares ids index by index, so a
        // swapped entry fails just as a differing id does.
        List<CustomPacketPayload.Type<?>> server = List.of(CrateStatePayload.TYPE, UiCustomizationPayload.TYPE,
                UiEditorSessionPayload.TYPE, CrateEditorStatePayload.TYPE, ClientHelloPayload.TYPE, CrateActionPayload.TYPE,
                UiEditorActionPayload.TYPE, CrateEditorActionPayload.TYPE);
        List<CustomPacketPayload.Type<?>> client = List.of(dev.frogs.stellarcrates.client.network.CrateStatePayload.TYPE,
                dev.frogs.stellarcrates.client.network.UiCustomizationPayload.TYPE,
                dev.frogs.stellarcrates.client.network.UiEditorSessionPayload.TYPE,
                dev.frogs.stellarcrates.client.network.CrateEditorStatePayload.TYPE,
                dev.frogs.stellarcrates.client.network.ClientHelloPayload.TYPE,
                dev.frogs.stellarcrates.client.network.CrateActionPayload.TYPE,
                dev.frogs.stellarcrates.client.network.UiEditorActionPayload.TYPE,
                dev.frogs.stellarcrates.client.network.CrateEditorActionPayload.TYPE);
        assertEquals(server.stream().map(type -> type.id().toString()).toList(), client.stream().map(type -> type.id().toString()).toList());
    }

    /** Writes with one side's codec, reads with the other's: the same fields (records print alike) and no byte left. */
    private static <T> void cross(StreamCodec<RegistryFriendlyByteBuf, T> writer, T value, StreamCodec<RegistryFriendlyByteBuf, ?> reader) {
        // The heap buffer grows as the codec writes. The try/finally releases it even when an
        // assertion or the codec throws.
        ByteBuf bytes = Unpooled.buffer();
        try {
            // Both wrappers share one ByteBuf, so the reader starts at the index where the writer
            // began and continues from there.
            writer.encode(new RegistryFriendlyByteBuf(bytes), value);
            Object read = reader.decode(new RegistryFriendlyByteBuf(bytes));
            // readableBytes is the writer index minus the reader index. Any value above 0 means
            // the reading codec consumed fewer bytes than the writing one produced.
            assertEquals(0, bytes.readableBytes(), "bytes left unread");
            // The two records are different classes, so equals would be false. Record toString
            // prints the simple class name and every component, so this matches only when the
            // names, component order and values all agree.
            assertEquals(value.toString(), read.toString());
        } finally {
            bytes.release();
        }
    }

    /** The prefix padded to exactly the length, so a field at its cap. */
    private static String text(String prefix, int length) {
        // Example: text("ab", 5) appends 'a', 'b', 'c' and gives "ababc". text("stellar_crates:c",
        // 10) appends nothing and the substring cuts it to "stellar_cr".
        StringBuilder value = new StringBuilder(prefix);
        for (int i = 0; value.length() < length; i++) value.append((char) ('a' + i % 26));
        // Every padding character is ASCII, so with ASCII prefixes the character count equals the
        // encoded UTF-8 byte count.
        return value.substring(0, length);
    }
}
