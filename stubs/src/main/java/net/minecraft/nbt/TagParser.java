// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads SNBT: compounds, lists, [B;/[I;/[L; arrays, quoted or bare strings, numbers with b/s/L/f/d suffixes. */
public final class TagParser {
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final String input;
    private int cursor;

    private TagParser(String input) { this.input = input; }

    /** Parses one compound; anything malformed (or trailing) throws CommandSyntaxException. */
    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        if (text == null) throw new CommandSyntaxException("Expected '{'", "", 0);
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.compound();
        parser.skipWhitespace();
        if (parser.cursor < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) { return new CommandSyntaxException(message, input, cursor); }

    private void skipWhitespace() {
        while (cursor < input.length() && Character.isWhitespace(input.charAt(cursor))) cursor++;
    }

    private boolean peek(char c) {
        skipWhitespace();
        return cursor < input.length() && input.charAt(cursor) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        cursor++;
    }

    private Tag value() throws CommandSyntaxException {
        skipWhitespace();
        if (cursor >= input.length()) throw error("Expected value");
        char c = input.charAt(cursor);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        return typed(bare());
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) {
            cursor++;
            return tag;
        }
        do {
            skipWhitespace();
            if (cursor >= input.length()) throw error("Expected key");
            char c = input.charAt(cursor);
            String key = c == '"' || c == '\'' ? quoted() : bare();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, value());
        } while (separator());
        expect('}');
        return tag;
    }

    private boolean separator() {
        if (peek(',')) {
            cursor++;
            return true;
        }
        return false;
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        if (cursor + 1 < input.length() && input.charAt(cursor + 1) == ';' && "BIL".indexOf(input.charAt(cursor)) >= 0) {
            char type = input.charAt(cursor);
            cursor += 2;
            List<Long> values = new ArrayList<>();
            if (!peek(']')) {
                do {
                    int start = cursor;
                    if (!(value() instanceof NumericTag number) || number instanceof FloatTag || number instanceof DoubleTag) {
                        cursor = start;
                        throw error("Invalid array element");
                    }
                    values.add(number.getAsLong());
                } while (separator());
            }
            expect(']');
            // Each element is narrowed with no range check, so [B;300] yields the byte 44 and a
            // long in an [I; array keeps only its low 32 bits; Minecraft's parser rejects such
            // elements instead of wrapping them.
            int n = values.size();
            if (type == 'B') {
                byte[] bytes = new byte[n];
                for (int i = 0; i < n; i++) bytes[i] = values.get(i).byteValue();
                return new ByteArrayTag(bytes);
            }
            if (type == 'I') return new IntArrayTag(values.stream().mapToInt(Long::intValue).toArray());
            return new LongArrayTag(values.stream().mapToLong(Long::longValue).toArray());
        }
        ListTag list = new ListTag();
        if (!peek(']')) {
            do {
                int start = cursor;
                Tag element = value();
                if (!list.isEmpty() && element.getId() != list.getElementType()) {
                    cursor = start;
                    throw error("Can't insert " + element.getId() + " into list of " + list.getElementType());
                }
                list.add(element);
            } while (separator());
        }
        expect(']');
        return list;
    }

    private String quoted() throws CommandSyntaxException {
        char quote = input.charAt(cursor++);
        StringBuilder out = new StringBuilder();
        while (cursor < input.length()) {
            char c = input.charAt(cursor++);
            if (c == quote) return out.toString();
            if (c == '\\') {
                if (cursor >= input.length()) break;
                char escaped = input.charAt(cursor++);
                if (escaped != '\\' && escaped != '"' && escaped != '\'') {
                    cursor--;
                    throw error("Invalid escape sequence '\\" + escaped + "' in quoted string");
                }
                c = escaped;
            }
            out.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String bare() throws CommandSyntaxException {
        skipWhitespace();
        int start = cursor;
        while (cursor < input.length()) {
            char c = input.charAt(cursor);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '+')) break;
            cursor++;
        }
        if (cursor == start) throw error("Expected value");
        return input.substring(start, cursor);
    }

    private static Tag typed(String token) {
        try {
            char last = Character.toLowerCase(token.charAt(token.length() - 1));
            String body = token.substring(0, token.length() - 1);
            if (last == 'b' && INTEGER.matcher(body).matches()) return ByteTag.valueOf(Byte.parseByte(body));
            if (last == 's' && INTEGER.matcher(body).matches()) return ShortTag.valueOf(Short.parseShort(body));
            if (last == 'l' && INTEGER.matcher(body).matches()) return LongTag.valueOf(Long.parseLong(body));
            if (last == 'f' && DECIMAL.matcher(body).matches()) return FloatTag.valueOf(Float.parseFloat(body));
            if (last == 'd' && DECIMAL.matcher(body).matches()) return DoubleTag.valueOf(Double.parseDouble(body));
            if (INTEGER.matcher(token).matches()) return IntTag.valueOf(Integer.parseInt(token));
            if (DECIMAL.matcher(token).matches()) return DoubleTag.valueOf(Double.parseDouble(token));
        } catch (NumberFormatException outOfRange) {
            // An out-of-range number stays a plain string, like any other bare word.
        }
        if (token.equalsIgnoreCase("true")) return ByteTag.valueOf((byte) 1);
        if (token.equalsIgnoreCase("false")) return ByteTag.valueOf((byte) 0);
        return StringTag.valueOf(token);
    }
}
