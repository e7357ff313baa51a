/*
 * Turns markup strings into Minecraft chat components. It handles legacy & and § codes, &#RRGGBB
 * and &x hex forms, angle-bracket color and decoration tags, and <gradient:...> blocks. translate
 * splits the capped input around gradient blocks. Text between blocks goes through appendInline,
 * which scans one char at a time and asks tokenAt for a formatting token at each position. Each
 * gradient body is parsed the same way and then recolored one code point at a time. The style in
 * effect after each inline run carries into the next run, so formatting opened before a gradient
 * continues after it.
 */
package dev.frogs.stellarcrates.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class ColorTranslator
{
    /**
     * Input longer than this many UTF-16 chars is cut to this length before parsing, and the rest
     * is dropped.
     */
    private static final int MAX_INPUT = 16_384;

    /**
     * Needs at least two colon-separated stops. The lazy body makes the first closing tag end the
     * block, and DOTALL lets a block span line breaks. A block with only one stop does not match,
     * and its tags end up as literal text.
     */
    private static final Pattern GRADIENT = Pattern.compile(
            "<gradient:((?:#[0-9a-fA-F]{6})(?::#[0-9a-fA-F]{6})+)>(.*?)</gradient>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Matches both <#RRGGBB> and <color:#RRGGBB>; group 1 keeps the leading #, which parseHex
     * strips.
     */
    private static final Pattern HEX_TAG = Pattern.compile(
            "<(?:color:)?(#[0-9a-fA-F]{6})>",
            Pattern.CASE_INSENSITIVE);

    private ColorTranslator()
    {
    }

    public static MutableComponent translate(String input)
    {
        MutableComponent output = Component.empty();
        // Null and empty input yield an empty component rather than an error.
        if (input == null || input.isEmpty())
            return output;
        String safe = input.substring(0, Math.min(MAX_INPUT, input.length()));
        Matcher gradients = GRADIENT.matcher(safe);
        int cursor = 0;
        // Top-level runs use Style.EMPTY as base, so </color>, closing tags and <reset> fall back
        // to unstyled text.
        Style current = Style.EMPTY;
        while (gradients.find())
        {
            // The returned style is carried forward: the gradient body starts from it, and because
            // the gradient does not update current, the text after the block resumes with that
            // same style.
            current = appendInline(output, safe.substring(cursor, gradients.start()), current, Style.EMPTY);
            appendGradient(output, gradients.group(2), gradients.group(1), current);
            cursor = gradients.end();
        }
        appendInline(output, safe.substring(cursor), current, Style.EMPTY);
        return output;
    }

    public static String plainText(String input)
    {
        // Gives the text with every recognized code and tag removed; unrecognized tags remain as
        // written.
        return translate(input).getString();
    }

    /**
     * Parses rawText with base as both the starting style and the reset target, flattens it into
     * styled pieces and counts visible code points so colors spread evenly. Each code point
     * becomes its own literal whose color is replaced by the interpolated one, while the bold,
     * italic and other decorations of its piece are kept; any color set inside the body is
     * overridden.
     */
    private static void appendGradient(
            MutableComponent output,
            String rawText,
            String rawStops,
            Style base)
    {
        MutableComponent parsed = Component.empty();
        appendInline(parsed, rawText, base, base);
        List<Component> pieces = parsed.toFlatList();
        int visible = pieces.stream()
                .mapToInt(piece -> piece.getString().codePointCount(0, piece.getString().length()))
                .sum();
        // The body is empty or held only markup, so nothing is appended.
        if (visible <= 0)
            return;
        int[] stops = Arrays.stream(rawStops.split(":")).mapToInt(ColorTranslator::parseHex).toArray();
        int character = 0;
        for (Component piece : pieces)
        {
            String text = piece.getString();
            for (int offset = 0; offset < text.length();)
            {
                int codePoint = text.codePointAt(offset);
                // Position along the gradient from 0 to 1: with 3 visible characters the ratios
                // are 0, 0.5 and 1, so the first and last characters get exactly the first and
                // last stops; a single character takes the first stop.
                double ratio = visible <= 1 ? 0.0 : (double) character / (visible - 1);
                int color = gradientColor(stops, ratio);
                output.append(Component.literal(new String(Character.toChars(codePoint)))
                        .withStyle(piece.getStyle().withColor(TextColor.fromRgb(color))));
                // Advances by one or two chars so a surrogate pair stays together as one
                // character.
                offset += Character.charCount(codePoint);
                character++;
            }
        }
    }

    /**
     * Plain characters collect in a pending run that is flushed with the style in effect just
     * before each token, after which the token's style takes over. Example: "a&cb" appends "a" in
     * the initial style, consumes the two-char &c token, then appends "b" with that format
     * applied. Returns the final style so a caller can continue from it.
     */
    private static Style appendInline(
            MutableComponent output,
            String text,
            Style initial,
            Style base)
    {
        Style style = initial;
        int cursor = 0;
        int literalStart = 0;
        while (cursor < text.length())
        {
            Token token = tokenAt(text, cursor, style, base);
            if (token == null)
            {
                cursor++;
                continue;
            }
            // Skips empty literals when two tokens are adjacent.
            if (cursor > literalStart)
            {
                output.append(Component.literal(text.substring(literalStart, cursor)).withStyle(style));
            }
            style = token.style();
            cursor += token.length();
            literalStart = cursor;
        }
        if (literalStart < text.length())
        {
            output.append(Component.literal(text.substring(literalStart)).withStyle(style));
        }
        return style;
    }

    /**
     * Returns the style change and length of the code starting at index, or null when the char
     * there starts no recognized code, in which case it stays literal text.
     */
    private static Token tokenAt(String text, int index, Style style, Style base)
    {
        char marker = text.charAt(index);
        if (marker == '&' || marker == '§')
        {
            // &#RRGGBB takes eight chars, so index + 7 must still be inside the string.
            if (index + 7 < text.length() && text.charAt(index + 1) == '#' && hexadecimal(text, index + 2, 6))
                return new Token(style.withColor(TextColor.fromRgb(Integer.parseInt(text.substring(index + 2, index + 8), 16))), 8);
            // This form puts each of the six hex digits behind its own marker, as in
            // &x&f&f&0&0&0&0, fourteen chars in all; any malformed pair falls back to treating the
            // x as a single-letter code.
            if (index + 13 < text.length() && (text.charAt(index + 1) == 'x' || text.charAt(index + 1) == 'X'))
            {
                StringBuilder hex = new StringBuilder(6);
                int position = index + 2;
                for (int digit = 0; digit < 6; digit++)
                {
                    if (position + 1 >= text.length()
                            || (text.charAt(position) != '&' && text.charAt(position) != '§')
                            || !hexadecimal(text, position + 1, 1))
                    {
                        return legacy(text, index, style, base);
                    }
                    hex.append(text.charAt(position + 1));
                    position += 2;
                }
                // After all six pairs, position - index is 14.
                return new Token(style.withColor(TextColor.fromRgb(Integer.parseInt(hex.toString(), 16))),
                        position - index);
            }
            return legacy(text, index, style, base);
        }
        if (marker == '<')
        {
            Matcher hexTag = HEX_TAG.matcher(text);
            // Setting the region and calling lookingAt anchors the match at index instead of
            // searching further ahead.
            hexTag.region(index, text.length());
            if (hexTag.lookingAt())
            {
                return new Token(style.withColor(TextColor.fromRgb(parseHex(hexTag.group(1)))),
                        hexTag.end() - index);
            }
            // Closing tags restore base's value, not the value before the opening tag, so nesting
            // does not stack: in <b><b>x</b>y the y is already not bold when base is not bold.
            if (text.regionMatches(true, index, "</color>", 0, 8))
                return new Token(style.withColor(base.getColor()), 8);
            if (text.regionMatches(true, index, "<bold>", 0, 6))
                return new Token(style.withBold(true), 6);
            if (text.regionMatches(true, index, "</bold>", 0, 7))
                return new Token(style.withBold(base.isBold()), 7);
            if (text.regionMatches(true, index, "<b>", 0, 3))
                return new Token(style.withBold(true), 3);
            if (text.regionMatches(true, index, "</b>", 0, 4))
                return new Token(style.withBold(base.isBold()), 4);
            if (text.regionMatches(true, index, "<italic>", 0, 8))
                return new Token(style.withItalic(true), 8);
            if (text.regionMatches(true, index, "</italic>", 0, 9))
                return new Token(style.withItalic(base.isItalic()), 9);
            if (text.regionMatches(true, index, "<i>", 0, 3))
                return new Token(style.withItalic(true), 3);
            if (text.regionMatches(true, index, "</i>", 0, 4))
                return new Token(style.withItalic(base.isItalic()), 4);
            if (text.regionMatches(true, index, "<underlined>", 0, 12))
                return new Token(style.withUnderlined(true), 12);
            if (text.regionMatches(true, index, "</underlined>", 0, 13))
                return new Token(style.withUnderlined(base.isUnderlined()), 13);
            if (text.regionMatches(true, index, "<underline>", 0, 11))
                return new Token(style.withUnderlined(true), 11);
            if (text.regionMatches(true, index, "</underline>", 0, 12))
                return new Token(style.withUnderlined(base.isUnderlined()), 12);
            if (text.regionMatches(true, index, "<u>", 0, 3))
                return new Token(style.withUnderlined(true), 3);
            if (text.regionMatches(true, index, "</u>", 0, 4))
                return new Token(style.withUnderlined(base.isUnderlined()), 4);
            if (text.regionMatches(true, index, "<strikethrough>", 0, 15))
                return new Token(style.withStrikethrough(true), 15);
            if (text.regionMatches(true, index, "</strikethrough>", 0, 16))
                return new Token(style.withStrikethrough(base.isStrikethrough()), 16);
            if (text.regionMatches(true, index, "<st>", 0, 4))
                return new Token(style.withStrikethrough(true), 4);
            if (text.regionMatches(true, index, "</st>", 0, 5))
                return new Token(style.withStrikethrough(base.isStrikethrough()), 5);
            if (text.regionMatches(true, index, "<obfuscated>", 0, 12))
                return new Token(style.withObfuscated(true), 12);
            if (text.regionMatches(true, index, "</obfuscated>", 0, 13))
                return new Token(style.withObfuscated(base.isObfuscated()), 13);
            if (text.regionMatches(true, index, "<obf>", 0, 5))
                return new Token(style.withObfuscated(true), 5);
            if (text.regionMatches(true, index, "</obf>", 0, 6))
                return new Token(style.withObfuscated(base.isObfuscated()), 6);
            // Color and every decoration go back to base at once.
            if (text.regionMatches(true, index, "<reset>", 0, 7))
                return new Token(base, 7);
        }
        return null;
    }

    /**
     * Reads the one format code after a marker, ignoring case; a trailing marker or an unknown
     * code returns null, so the marker is kept as text. Reset goes to base instead of through
     * applyLegacyFormat, so inside a gradient it returns to the gradient's starting style.
     */
    private static Token legacy(String text, int index, Style style, Style base)
    {
        if (index + 1 >= text.length())
            return null;
        ChatFormatting formatting = ChatFormatting.getByCode(Character.toLowerCase(text.charAt(index + 1)));
        if (formatting == null)
            return null;
        Style next = formatting == ChatFormatting.RESET ? base : style.applyLegacyFormat(formatting);
        return new Token(next, 2);
    }

    private static boolean hexadecimal(String text, int start, int length)
    {
        // A range running past the string gives false, so callers need not check the length first.
        if (start < 0 || start + length > text.length())
            return false;
        for (int index = start; index < start + length; index++)
        {
            if (Character.digit(text.charAt(index), 16) < 0)
                return false;
        }
        return true;
    }

    private static int parseHex(String raw)
    {
        return Integer.parseInt(raw.replace("#", ""), 16);
    }

    /**
     * Clamps ratio to 0..1, scales it across the stops.length - 1 segments and interpolates within
     * one. With three stops, 0.75 scales to 1.5, giving segment 1 at the halfway point between
     * stops[1] and stops[2]. A ratio of 1.0 scales to 2.0, which the cap at stops.length - 2 turns
     * into segment 1 at fraction 1, exactly the last stop.
     */
    private static int gradientColor(int[] stops, double ratio)
    {
        if (stops.length == 0)
            return 0xFFFFFF;
        if (stops.length == 1)
            return stops[0];
        double scaled = Math.max(0.0, Math.min(1.0, ratio)) * (stops.length - 1);
        int segment = Math.min(stops.length - 2, (int) Math.floor(scaled));
        return lerp(stops[segment], stops[segment + 1], scaled - segment);
    }

    /**
     * Interpolates the red, green and blue channels separately and rounds each: 0xFF to 0x00 at
     * 0.5 gives 127.5, which rounds to 128. Any bits above the low 24 in the inputs are dropped.
     */
    private static int lerp(int start, int end, double ratio)
    {
        int red = (int) Math.round(((start >> 16) & 0xFF)
                + (((end >> 16) & 0xFF) - ((start >> 16) & 0xFF)) * ratio);
        int green = (int) Math.round(((start >> 8) & 0xFF)
                + (((end >> 8) & 0xFF) - ((start >> 8) & 0xFF)) * ratio);
        int blue = (int) Math.round((start & 0xFF)
                + ((end & 0xFF) - (start & 0xFF)) * ratio);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Style to switch to and the number of chars the code occupies, so the scanner knows where the
     * next literal starts.
     */
    private record Token(Style style, int length)
    {
    }
}
