// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host plumbing: a small JSON reader for the data and asset files the stand-in reads (tags,
 * translations). Objects become maps (in file order), arrays lists, strings strings, numbers
 * doubles, true/false booleans and null null; text after the value, or any other fault, is refused.
 */
public final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** The value the text holds. @throws IllegalStateException when the text is not one JSON value */
    public static Object parse(String text) {
        Json json = new Json(text);
        Object v = json.value();
        json.skip();
        // Only whitespace may follow the value: for "[1] x", i stops at 4 while the length is 5,
        // so the text is refused.
        if (json.i != text.length()) throw json.error("trailing text");
        return v;
    }

    private Object value() {
        skip();
        if (i >= s.length()) throw error("unexpected end");
        char c = s.charAt(i);
        // The first character picks the kind of value; anything else goes to number(), which
        // refuses a character that cannot start one.
        switch (c) {
            case '{':
                return object();
            case '[':
                return array();
            case '"':
                return string();
            case 't':
                return literal("true", Boolean.TRUE);
            case 'f':
                return literal("false", Boolean.FALSE);
            case 'n':
                return literal("null", null);
            default:
                return number();
        }
    }

    private Map<String, Object> object() {
        Map<String, Object> map = new LinkedHashMap<>();
        i++;
        skip();
        if (peek() == '}') {
            i++;
            return map;
        }
        while (true) {
            skip();
            if (peek() != '"') throw error("expected a key");
            String key = string();
            skip();
            expect(':');
            map.put(key, value());
            skip();
            char c = next();
            if (c == '}') return map;
            if (c != ',') throw error("expected , or }");
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        i++;
        skip();
        if (peek() == ']') {
            i++;
            return list;
        }
        while (true) {
            list.add(value());
            skip();
            char c = next();
            if (c == ']') return list;
            if (c != ',') throw error("expected , or ]");
        }
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = next();
            if (c == '"') return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = next();
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                // Four hex digits give one UTF-16 char, so a character outside the basic plane
                // arrives as two escapes appended in turn.
                case 'u' -> {
                    if (i + 4 > s.length()) throw error("bad escape");
                    out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                }
                default -> out.append(e);
            }
        }
    }

    private Object literal(String word, Object result) {
        if (!s.startsWith(word, i)) throw error("unexpected text");
        i += word.length();
        return result;
    }

    /**
     * Takes the longest run of sign, digit, dot and exponent characters and lets
     * Double.parseDouble judge it, so integers come back as Double too.
     */
    private Object number() {
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        if (start == i) throw error("unexpected character");
        return Double.parseDouble(s.substring(start, i));
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char peek() {
        if (i >= s.length()) throw error("unexpected end");
        return s.charAt(i);
    }

    private char next() {
        char c = peek();
        i++;
        return c;
    }

    private void expect(char c) {
        if (next() != c) throw error("expected " + c);
    }

    private IllegalStateException error(String what) {
        return new IllegalStateException("Bad JSON at " + i + ": " + what);
    }
}
