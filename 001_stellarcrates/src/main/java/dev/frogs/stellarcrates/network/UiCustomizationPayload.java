/*
 * Carries a revision number and three maps of UI customization (text strings, colors and integer
 * options) as a custom packet. The encoder writes each map as a VarInt count followed by its
 * key/value pairs. The decoder reads them back in the same order and rejects a count above the cap
 * for that map before it reads any entry. The compact constructor turns a null map into an empty
 * one and keeps every map as an immutable copy.
 */
package dev.frogs.stellarcrates.network;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UiCustomizationPayload(
        long revision, Map<String, String> text, Map<String, Integer> colors, Map<String, Integer> options
) implements CustomPacketPayload {
    public static final Type<UiCustomizationPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "stellar_crates", "ui_customization"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UiCustomizationPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public UiCustomizationPayload decode(RegistryFriendlyByteBuf buf) {
                    // The caps are 2048 text entries, 512 colors and 256 options, and they are
                    // applied only on the reading side.
                    return new UiCustomizationPayload(
                            buf.readVarLong(), readStrings(buf, 2048),
                            readInts(buf, 512), readInts(buf, 256)
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, UiCustomizationPayload value) {
                    buf.writeVarLong(value.revision());
                    writeStrings(buf, value.text());
                    writeInts(buf, value.colors());
                    writeInts(buf, value.options());
                }
            };

    /**
     * Map.copyOf throws on a null key or value, so such an entry fails here rather than during
     * encoding.
     */
    public UiCustomizationPayload {
        text = text == null ? Map.of() : Map.copyOf(text);
        colors = colors == null ? Map.of() : Map.copyOf(colors);
        options = options == null ? Map.of() : Map.copyOf(options);
    }

    private static Map<String, String> readStrings(RegistryFriendlyByteBuf buf, int maximum) {
        int count = boundedCount(buf, maximum);
        Map<String, String> result = new LinkedHashMap<>();
        // If a key is repeated, the later value wins, because put overwrites it in the
        // LinkedHashMap before the copy is made.
        for (int index = 0; index < count; index++) result.put(buf.readUtf(360), buf.readUtf(512));
        return Map.copyOf(result);
    }

    private static Map<String, Integer> readInts(RegistryFriendlyByteBuf buf, int maximum) {
        int count = boundedCount(buf, maximum);
        Map<String, Integer> result = new LinkedHashMap<>();
        for (int index = 0; index < count; index++) result.put(buf.readUtf(160), buf.readInt());
        return Map.copyOf(result);
    }

    /**
     * The count is checked before the caller's loop starts, so an oversized count cannot drive
     * thousands of reads; for example, a count of 600 for colors throws at once.
     */
    private static int boundedCount(RegistryFriendlyByteBuf buf, int maximum) {
        int count = buf.readVarInt();
        if (count < 0 || count > maximum) throw new IllegalArgumentException(
                "UI customization payload exceeds " + maximum + " entries");
        return count;
    }

    private static void writeStrings(RegistryFriendlyByteBuf buf, Map<String, String> values) {
        Map<String, String> safe = values == null ? Map.of() : values;
        buf.writeVarInt(safe.size());
        safe.forEach((key, value) -> {
            buf.writeUtf(key, 360);
            buf.writeUtf(value, 512);
        });
    }

    private static void writeInts(RegistryFriendlyByteBuf buf, Map<String, Integer> values) {
        Map<String, Integer> safe = values == null ? Map.of() : values;
        buf.writeVarInt(safe.size());
        safe.forEach((key, value) -> {
            buf.writeUtf(key, 160);
            // writeInt always uses four bytes, so a color such as 0xFF00FF00 keeps its sign bit
            // and comes back unchanged from readInt.
            buf.writeInt(value);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
