// Stand-in for Minecraft's TagParser: only what this mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Reads SNBT, the text form Tag.toString() writes. */
public final class TagParser {
    /**
     * Every failure uses this one exception type here, with the reason only in the message,
     * whereas the game's parser throws distinct exception types per failure.
     */
    private static final SimpleCommandExceptionType ERROR = new SimpleCommandExceptionType(new LiteralMessage("Invalid SNBT"));
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private final String s;
    private int pos;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        p.skip();
        CompoundTag tag = p.compound();
        p.skip();
        if (p.pos != text.length()) throw p.error("Trailing data found");
        return tag;
    }

    public static Tag parseTag(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        p.skip();
        Tag tag = p.value();
        p.skip();
        if (p.pos != text.length()) throw p.error("Trailing data found");
        return tag;
    }

    private CommandSyntaxException error(String why) {
        return new CommandSyntaxException(ERROR, new LiteralMessage(why), s, pos);
    }

    private void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }
    private boolean peek(char c) { skip(); return pos < s.length() && s.charAt(pos) == c; }

    private void expect(char c) throws CommandSyntaxException {
        skip();
        if (pos >= s.length() || s.charAt(pos) != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (pos >= s.length()) throw error("Expected value");
        char c = s.charAt(pos);
        if (c == '{') return compound();
        if (c == '[') return listOrArray();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        String word = bare();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) { pos++; return tag; }
        while (true) {
            skip();
            if (pos >= s.length()) throw error("Expected key");
            String key = s.charAt(pos) == '"' || s.charAt(pos) == '\'' ? quoted() : bare();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, value());
            if (peek(',')) { pos++; continue; }
            expect('}');
            return tag;
        }
    }

    private Tag listOrArray() throws CommandSyntaxException {
        expect('[');
        if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(s.charAt(pos)) >= 0) {
            char kind = s.charAt(pos);
            pos += 2;
            List<Number> values = new ArrayList<>();
            if (!peek(']')) {
                while (true) {
                    Tag t = value();
                    if (!(t instanceof NumericTag n)) throw error("Expected number in array");
                    values.add(n.box());
                    if (peek(',')) { pos++; continue; }
                    break;
                }
            }
            expect(']');
            return switch (kind) {
                case 'B' -> { byte[] a = new byte[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue(); yield new ByteArrayTag(a); }
                case 'I' -> new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
                default -> new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
            };
        }
        ListTag list = new ListTag();
        if (peek(']')) { pos++; return list; }
        while (true) {
            list.add(value());
            if (peek(',')) { pos++; continue; }
            expect(']');
            return list;
        }
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == q) return out.toString();
            if (c == '\\') {
                if (pos >= s.length()) break;
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 's' -> out.append(' ');
                    case 'u' -> {
                        if (pos + 4 > s.length()) throw error("Bad escape");
                        out.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    // Any other escaped letter is kept as itself here, so the \x and \U escapes
                    // that the game decodes come out as the letter followed by its digits.
                    default -> out.append(e);
                }
            } else out.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String bare() {
        skip();
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == '-' || c == '.' || c == '+') pos++;
            else break;
        }
        return s.substring(start, pos);
    }

    /**
     * Only plain decimal numbers are read here. A hex or binary form such as 0x1F ends in 'f', its
     * body "0x1" fails DECIMAL and the whole word fails INT and DECIMAL, so it becomes a
     * StringTag, whereas the game's SNBT reads it as a number. The same happens to numbers with
     * underscores.
     */
    private static Tag typed(String w) {
        if (w.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (w.equalsIgnoreCase("false")) return ByteTag.ZERO;
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String body = w.substring(0, w.length() - 1);
            switch (last) {
                case 'b': if (INT.matcher(body).matches()) return ByteTag.valueOf(Byte.parseByte(body)); break;
                case 's': if (INT.matcher(body).matches()) return ShortTag.valueOf(Short.parseShort(body)); break;
                case 'l': if (INT.matcher(body).matches()) return LongTag.valueOf(Long.parseLong(body)); break;
                case 'f': if (DECIMAL.matcher(body).matches()) return FloatTag.valueOf(Float.parseFloat(body)); break;
                case 'd': if (DECIMAL.matcher(body).matches()) return DoubleTag.valueOf(Double.parseDouble(body)); break;
                default: break;
            }
            if (INT.matcher(w).matches()) return IntTag.valueOf(Integer.parseInt(w));
            if (DECIMAL.matcher(w).matches()) return DoubleTag.valueOf(Double.parseDouble(w));
        } catch (NumberFormatException ignored) {
            // out of range: kept as text
        }
        return StringTag.valueOf(w);
    }
}
