// Part of the host stand-in (stubs/): Minecraft's TagParser, reads SNBT text back into a CompoundTag.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final String DECIMAL = "(?:[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?|NaN|[-+]?Infinity)";
    private static final Pattern FLOAT = Pattern.compile(DECIMAL + "f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile(DECIMAL + "d", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final String s;
    private int pos;

    private TagParser(String s) {
        this.s = s;
    }

    /**
     * Errors come out as IllegalArgumentException in this stub, while Minecraft's parseTag throws
     * a CommandSyntaxException.
     */
    public static CompoundTag parseTag(String snbt) {
        TagParser p = new TagParser(snbt);
        CompoundTag tag = p.compound();
        p.skipWhitespace();
        if (p.pos < snbt.length()) {
            throw p.error("Unexpected trailing data");
        }
        return tag;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + pos + ": " + s.substring(0, Math.min(pos, s.length())) + "<--[HERE]");
    }

    private void skipWhitespace() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    private char peek() {
        skipWhitespace();
        if (pos >= s.length()) {
            throw error("Unexpected end of input");
        }
        return s.charAt(pos);
    }

    private void expect(char c) {
        if (peek() != c) {
            throw error("Expected '" + c + "'");
        }
        pos++;
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek() == '}') {
            pos++;
            return tag;
        }
        while (true) {
            String key = peek() == '"' || peek() == '\'' ? quoted() : unquoted();
            if (key.isEmpty()) {
                throw error("Expected key");
            }
            expect(':');
            tag.putValue(key, value());
            if (peek() == ',') {
                pos++;
            } else {
                expect('}');
                return tag;
            }
        }
    }

    private Object value() {
        char c = peek();
        if (c == '{') {
            return compound();
        }
        if (c == '[') {
            return pos + 2 < s.length() && Character.isLetter(s.charAt(pos + 1)) && s.charAt(pos + 2) == ';' ? intArray() : list();
        }
        if (c == '"' || c == '\'') {
            return quoted();
        }
        String word = unquoted();
        if (word.isEmpty()) {
            throw error("Expected value");
        }
        return typed(word);
    }

    private int[] intArray() {
        pos++;
        // Byte and long arrays, written [B; and [L;, are rejected in this stub, though Minecraft's
        // parser reads them.
        if (s.charAt(pos) != 'I') {
            throw error("Only int arrays [I;...] are supported");
        }
        pos += 2;
        List<Integer> ints = new ArrayList<>();
        if (peek() != ']') {
            while (true) {
                if (!(value() instanceof Integer i)) {
                    throw error("Expected an int in an int array");
                }
                ints.add(i);
                if (peek() != ',') {
                    break;
                }
                pos++;
            }
        }
        expect(']');
        return ints.stream().mapToInt(Integer::intValue).toArray();
    }

    private ListTag list() {
        expect('[');
        ListTag list = new ListTag();
        if (peek() != ']') {
            while (true) {
                int at = pos;
                Object v = value();
                try {
                    list.add(v);
                } catch (IllegalArgumentException e) {
                    pos = at;
                    throw error("Mixed types in a list");
                }
                if (peek() != ',') {
                    break;
                }
                pos++;
            }
        }
        expect(']');
        return list;
    }

    private String quoted() {
        char quote = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= s.length()) {
                throw error("Unclosed quoted string");
            }
            char c = s.charAt(pos++);
            if (c == quote) {
                return sb.toString();
            }
            if (c == '\\') {
                char next = pos < s.length() ? s.charAt(pos) : ' ';
                if (next != '\\' && next != '"' && next != '\'') {
                    throw error("Invalid escape sequence");
                }
                sb.append(next);
                pos++;
            } else {
                sb.append(c);
            }
        }
    }

    private String unquoted() {
        int start = pos;
        while (pos < s.length() && isWordChar(s.charAt(pos))) {
            pos++;
        }
        return s.substring(start, pos);
    }

    private static boolean isWordChar(char c) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.' || c == '_' || c == '+' || c == '-';
    }

    private static Object typed(String word) {
        String body = word.substring(0, word.length() - 1);
        try {
            if (BYTE.matcher(word).matches()) return Byte.parseByte(body);
            if (SHORT.matcher(word).matches()) return Short.parseShort(body);
            if (LONG.matcher(word).matches()) return Long.parseLong(body);
            if (INT.matcher(word).matches()) return Integer.parseInt(word);
            if (FLOAT.matcher(word).matches()) return Float.parseFloat(body);
            if (DOUBLE.matcher(word).matches()) return Double.parseDouble(body);
            if (DOUBLE_NO_SUFFIX.matcher(word).matches()) return Double.parseDouble(word);
        } catch (NumberFormatException e) {
            return word;
        }
        if (word.equalsIgnoreCase("true")) return (byte) 1;
        if (word.equalsIgnoreCase("false")) return (byte) 0;
        return word;
    }
}
