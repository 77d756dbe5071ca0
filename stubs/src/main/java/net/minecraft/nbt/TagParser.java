// Stand-in for the host's SNBT reader (the text form CompoundTag.toString writes).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.LiteralMessage;

/** Reads compounds, lists, arrays, quoted or bare strings, and numbers with their b/s/L/f/d suffix. */
public final class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) {
        this.s = s;
    }

    /** m_129359_: parseTag, a whole compound. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skip();
        if (p.i != text.length()) throw p.error("Trailing data");
        return tag;
    }

    private CommandSyntaxException error(String what) {
        return new SimpleCommandExceptionType(new LiteralMessage(what + " at " + i + ": " + s)).create();
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private void expect(char c) throws CommandSyntaxException {
        skip();
        if (i >= s.length() || s.charAt(i) != c) throw error("Expected '" + c + "'");
        i++;
    }

    private boolean peek(char c) {
        skip();
        return i < s.length() && s.charAt(i) == c;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) { i++; return tag; }
        do {
            String key = string();
            expect(':');
            tag.m_128365_(key, value());
        } while (peek(',') && ++i > 0);
        expect('}');
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        if (peek('{')) return compound();
        if (peek('[')) {
            i++;
            skip();
            if (i + 1 < s.length() && s.charAt(i + 1) == ';' && "BIL".indexOf(s.charAt(i)) >= 0) return array();
            ListTag list = new ListTag();
            if (peek(']')) { i++; return list; }
            // Mixed element types fail in ListTag.add with an UnsupportedOperationException here,
            // where the host's parser throws a CommandSyntaxException for a mixed list.
            do list.add(value()); while (peek(',') && ++i > 0);
            expect(']');
            return list;
        }
        boolean quoted = peek('"') || peek('\'');
        String text = string();
        if (quoted) return StringTag.m_129297_(text);
        if (text.equals("true") || text.equals("false")) return new NumericTag(Tag.TAG_BYTE, (byte) (text.equals("true") ? 1 : 0));
        try {
            char last = Character.toLowerCase(text.charAt(text.length() - 1));
            String num = text.substring(0, text.length() - 1);
            switch (last) {
                case 'b': return new NumericTag(Tag.TAG_BYTE, Byte.parseByte(num));
                case 's': return new NumericTag(Tag.TAG_SHORT, Short.parseShort(num));
                case 'l': return new NumericTag(Tag.TAG_LONG, Long.parseLong(num));
                case 'f': return new NumericTag(Tag.TAG_FLOAT, Float.parseFloat(num));
                case 'd': return new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(num));
                default:
                    if (text.contains(".")) return new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(text));
                    return new NumericTag(Tag.TAG_INT, Integer.parseInt(text));
            }
        } catch (NumberFormatException e) {
            return StringTag.m_129297_(text);
        }
    }

    /** An array after its '[': B; bytes, I; ints or L; longs. */
    private Tag array() throws CommandSyntaxException {
        char kind = s.charAt(i);
        i += 2;
        java.util.List<Number> items = new java.util.ArrayList<>();
        if (!peek(']')) {
            do {
                // Any number is taken and narrowed to the array's type, so [B;300] stores the byte
                // 44, while the host's parser rejects elements of another type.
                if (!(value() instanceof NumericTag n)) throw error("Expected a number");
                items.add(n.value());
            } while (peek(',') && ++i > 0);
        }
        expect(']');
        if (kind == 'I') return new ArrayTag(Tag.TAG_INT_ARRAY, items.stream().mapToInt(Number::intValue).toArray());
        if (kind == 'L') return new ArrayTag(Tag.TAG_LONG_ARRAY, items.stream().mapToLong(Number::longValue).toArray());
        byte[] bytes = new byte[items.size()];
        for (int k = 0; k < bytes.length; k++) bytes[k] = items.get(k).byteValue();
        return new ArrayTag(Tag.TAG_BYTE_ARRAY, bytes);
    }

    private String string() throws CommandSyntaxException {
        skip();
        if (i >= s.length()) throw error("Expected a value");
        char q = s.charAt(i);
        StringBuilder sb = new StringBuilder();
        if (q == '"' || q == '\'') {
            for (i++; i < s.length() && s.charAt(i) != q; i++) {
                // Any escaped character is kept as is, where the host's reader rejects escapes
                // other than a backslash or the quote.
                if (s.charAt(i) == '\\' && i + 1 < s.length()) i++;
                sb.append(s.charAt(i));
            }
            expect(q);
            return sb.toString();
        }
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.+".indexOf(s.charAt(i)) >= 0)) sb.append(s.charAt(i++));
        if (sb.length() == 0) throw error("Expected a value");
        return sb.toString();
    }
}
