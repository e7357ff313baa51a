/*
 * Turns a string carrying '&' or '§' formatting codes, hex color codes, color tags and gradient
 * blocks into a chat component. translate cuts the input around each gradient block. Text outside
 * the blocks goes through appendInline, which asks tokenAt (and legacy) for a code at each
 * position and appends the plain runs between codes with the style in effect. Gradient content is
 * styled the same way first, then flattened and recolored one code point at a time through
 * gradientColor and lerp. Style carries forward only within one appendInline call, so each
 * gradient boundary starts again from an empty style.
 */
package dev.frogs.stellarcrates.client.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class ColorTranslator {
    /**
     * Input longer than this many chars is cut off before parsing, which can split a tag at the
     * end.
     */
    private static final int MAX_INPUT = 16384;
    /**
     * Needs at least two color stops. The lazy content group ends a block at the first closing
     * tag, and DOTALL lets a block span line breaks.
     */
    private static final Pattern GRADIENT = Pattern.compile(
            "<gradient:((?:#[0-9a-fA-F]{6})(?::#[0-9a-fA-F]{6})+)>(.*?)</gradient>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Matches both <#rrggbb> and <color:#rrggbb>.
     */
    private static final Pattern HEX_TAG = Pattern.compile(
            "<(?:color:)?(#[0-9a-fA-F]{6})>",
            Pattern.CASE_INSENSITIVE);

    /**
     * The style in effect after a code, and how many chars the code takes up.
     */
    private record Token(Style style, int length) {}

    private ColorTranslator() {}

    public static MutableComponent translate(String input) {
        MutableComponent result = Component.empty();
        if (input == null || input.isEmpty()) {
            return result;
        }
        String value = input.substring(0, Math.min(MAX_INPUT, input.length()));
        Matcher gradientMatcher = GRADIENT.matcher(value);
        int cursor = 0;

        // Text before each block is styled from Style.EMPTY, so codes written before a gradient do
        // not carry into it or past it.
        while (gradientMatcher.find()) {
            appendInline(result, value.substring(cursor, gradientMatcher.start()), Style.EMPTY);
            appendGradient(result, gradientMatcher.group(2), gradientMatcher.group(1));
            cursor = gradientMatcher.end();
        }
        appendInline(result, value.substring(cursor), Style.EMPTY);
        return result;
    }

    public static String plainText(String input) {
        return translate(input).getString();
    }

    // Colors each code point of the already formatted content along the given color stops.
    private static void appendGradient(MutableComponent out, String content, String colorList) {
        MutableComponent preformatted = Component.empty();
        appendInline(preformatted, content, Style.EMPTY);

        // Each flattened leaf holds its own resolved style. Code points are counted so that a
        // surrogate pair takes a single gradient step.
        List<Component> leaves = preformatted.toFlatList();
        int length = 0;
        for (Component leaf : leaves) {
            length += leaf.getString().codePointCount(0, leaf.getString().length());
        }
        // An empty block, or one holding only codes, adds nothing.
        if (length <= 0) {
            return;
        }

        int[] stops = Arrays.stream(colorList.split(":"))
                .mapToInt(ColorTranslator::parseHex)
                .toArray();

        int index = 0;
        for (Component leaf : leaves) {
            String text = leaf.getString();
            int codePointIndex = 0;
            while (codePointIndex < text.length()) {
                int codePoint = text.codePointAt(codePointIndex);
                // With 5 code points, index 0..4 gives fractions 0, 0.25, 0.5, 0.75 and 1. A
                // single code point gets 0, which is the first stop.
                double fraction = length <= 1 ? 0.0D : (double) index / (length - 1);
                out.append(Component.literal(new String(Character.toChars(codePoint)))
                        .withStyle(leaf.getStyle().withColor(TextColor.fromRgb(gradientColor(stops, fraction)))));
                codePointIndex += Character.charCount(codePoint);
                index++;
            }
        }
    }

    private static void appendInline(MutableComponent out, String input, Style inherited) {
        String value = input;
        Style active = inherited;
        int cursor = 0;
        int literalStart = 0;

        // Chars that start no code are skipped one at a time and stay in the pending run. That run
        // is flushed with the old style just before a code changes it.
        while (cursor < value.length()) {
            Token token = tokenAt(value, cursor, active, inherited);
            if (token == null) {
                cursor++;
                continue;
            }

            if (cursor > literalStart) {
                out.append(Component.literal(value.substring(literalStart, cursor)).withStyle(active));
            }

            active = token.style();
            cursor += token.length();
            literalStart = cursor;
        }

        if (literalStart < value.length()) {
            out.append(Component.literal(value.substring(literalStart)).withStyle(active));
        }
    }

    private static Token tokenAt(String value, int cursor, Style active, Style baseline) {
        char prefix = value.charAt(cursor);
        if (prefix == '&' || prefix == '§') {
            // &#rrggbb takes 8 chars, and the bound check makes sure index cursor+7 exists.
            if (cursor + 7 < value.length() && value.charAt(cursor + 1) == '#' && hexadecimal(value, cursor + 2, 6)) {
                return new Token(active.withColor(TextColor.fromRgb(Integer.parseInt(value.substring(cursor + 2, cursor + 8), 16))), 8);
            }
            // &x&R&R&G&G&B&B form: six digits, each preceded by its own marker
            if (cursor + 13 < value.length() && (value.charAt(cursor + 1) == 'x' || value.charAt(cursor + 1) == 'X')) {
                StringBuilder digits = new StringBuilder(6);
                int digitCursor = cursor + 2;
                for (int index = 0; index < 6; index++) {
                    if (digitCursor + 1 >= value.length()
                            || (value.charAt(digitCursor) != '&' && value.charAt(digitCursor) != '§')
                            || !hexadecimal(value, digitCursor + 1, 1)) {
                        // Any malformed marker/digit pair falls back to reading only the two-char
                        // code at cursor.
                        return legacy(value, cursor, active, baseline);
                    }
                    digits.append(value.charAt(digitCursor + 1));
                    digitCursor += 2;
                }
                return new Token(active.withColor(TextColor.fromRgb(Integer.parseInt(digits.toString(), 16))), digitCursor - cursor);
            }
            return legacy(value, cursor, active, baseline);
        }

        if (prefix == '<') {
            Matcher matcher = HEX_TAG.matcher(value);
            matcher.region(cursor, value.length());
            if (matcher.lookingAt()) {
                return new Token(active.withColor(TextColor.fromRgb(parseHex(matcher.group(1)))), matcher.end() - cursor);
            }
            // Both closing tags restore the baseline style instead of undoing one level.
            if (value.regionMatches(true, cursor, "</color>", 0, 8)) {
                return new Token(baseline, 8);
            }
            if (value.regionMatches(true, cursor, "<reset>", 0, 7)) {
                return new Token(baseline, 7);
            }
        }
        // A '<' that begins no known tag stays as literal text.
        return null;
    }

    private static Token legacy(String value, int cursor, Style active, Style baseline) {
        if (cursor + 1 >= value.length()) {
            return null;
        }
        // Lower-casing makes &A act the same as &a.
        ChatFormatting format = ChatFormatting.getByCode(Character.toLowerCase(value.charAt(cursor + 1)));
        if (format == null) {
            return null;
        }
        // A reset code returns to the baseline rather than to Style.EMPTY.
        return new Token(format == ChatFormatting.RESET ? baseline : active.applyLegacyFormat(format), 2);
    }

    private static boolean hexadecimal(String value, int start, int length) {
        // An out-of-range span counts as not hex, so callers need no bounds check of their own.
        if (start < 0 || start + length > value.length()) {
            return false;
        }
        for (int index = start; index < start + length; index++) {
            if (Character.digit(value.charAt(index), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int parseHex(String value) {
        // Callers only pass strings that the regexes have already checked as six hex digits, with
        // or without '#'.
        return Integer.parseInt(value.replace("#", ""), 16);
    }

    private static int gradientColor(int[] stops, double fraction) {
        if (stops.length == 0) return 0xFFFFFF;
        if (stops.length == 1) return stops[0];
        // With 3 stops and fraction 0.75, scaled is 1.5, so left is 1 and the color lies halfway
        // between stops 1 and 2. Fraction 1.0 gives scaled 2, left is clamped to 1, and the amount
        // is 1, which yields the last stop exactly.
        double scaled = Math.max(0.0, Math.min(1.0, fraction)) * (stops.length - 1);
        int left = (int) Math.floor(scaled);
        left = Math.min(stops.length - 2, left);
        return lerp(stops[left], stops[left + 1], scaled - left);
    }

    private static int lerp(int start, int end, double amount) {
        // Each channel is interpolated separately and rounded. For 0x000000 to 0xFF0000 at 0.5,
        // red is round(127.5) = 128, which gives 0x800000.
        int red = (int) Math.round(((start >> 16) & 0xFF) + (((end >> 16) & 0xFF) - ((start >> 16) & 0xFF)) * amount);
        int green = (int) Math.round(((start >> 8) & 0xFF) + (((end >> 8) & 0xFF) - ((start >> 8) & 0xFF)) * amount);
        int blue = (int) Math.round((start & 0xFF) + ((end & 0xFF) - (start & 0xFF)) * amount);
        return (red << 16) | (green << 8) | blue;
    }
}
