/*
 * Writes and reads the small JSON documents of the HTTP API, the Discord notice, the update check
 * and telemetry. `object` turns a map into compact JSON text in the map's iteration order, with
 * nested maps and lists, numbers, booleans and null. `parse` reads any JSON value into plain Java
 * values (LinkedHashMap, ArrayList, String, Long, Double, Boolean, null) and `parseObject` demands
 * an object. The field helpers read request bodies leniently: a missing field or one of the wrong
 * type gives the default. Malformed text throws the unchecked `JsonException`, whose message the
 * API passes on as the error detail.
 */
package com.jaldevik.upgrader.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonUtil {

    /**
     * Deepest nesting the parser follows. Bodies are capped in bytes, not in depth, and each level
     * costs a stack frame, so a body of a million brackets is refused instead of overflowing.
     */
    private static final int MAX_DEPTH = 64;

    public static final class JsonException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public JsonException(String message) {
            super(message);
        }
    }

    private JsonUtil() {
    }

    public static String object(Map<String, ?> map) {
        StringBuilder out = new StringBuilder();
        write(out, map);
        return out.toString();
    }

    public static Object parse(String json) {
        Parser parser = new Parser(json == null ? "" : json);
        Object value = parser.value(0);
        parser.skipSpace();
        if (parser.pos < parser.text.length()) {
            throw parser.error("unexpected text after the JSON value");
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String json) {
        if (parse(json) instanceof Map<?, ?> map) {
            // The parser only builds maps with String keys.
            return (Map<String, Object>) map;
        }
        throw new JsonException("expected a JSON object");
    }

    /** Never null: a missing or non-string field reads as "". */
    public static String stringField(Map<String, Object> json, String key) {
        return json.get(key) instanceof String text ? text : "";
    }

    public static int intField(Map<String, Object> json, String key, int def) {
        return intField(json, def, key);
    }

    /** The first key holding a number wins, so a spelling listed earlier takes precedence. */
    public static int intField(Map<String, Object> json, int def, String... keys) {
        for (String key : keys) {
            if (json.get(key) instanceof Number number) {
                return toInt(number);
            }
        }
        return def;
    }

    /** Never null: entries whose value is not a number are skipped, and a missing map reads as empty. */
    public static Map<String, Integer> intMapField(Map<String, Object> json, String key) {
        Map<String, Integer> result = new LinkedHashMap<>();
        if (json.get(key) instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getValue() instanceof Number number) {
                    result.put(String.valueOf(entry.getKey()), toInt(number));
                }
            }
        }
        return result;
    }

    private static int toInt(Number number) {
        // Out-of-range values saturate instead of wrapping, so 1e12 reads as Integer.MAX_VALUE.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, number.longValue()));
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String text) {
            quote(out, text);
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Double number) {
            // JSON has no NaN or Infinity, so non-finite numbers are written as null.
            out.append(Double.isFinite(number) ? value.toString() : "null");
        } else if (value instanceof Number) {
            out.append(value);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                quote(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable<?> items) {
            out.append('[');
            boolean first = true;
            for (Object item : items) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else {
            // Anything else (an enum, for example) is written as its text.
            quote(out, value.toString());
        }
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                // Other control characters are written as hex escapes; everything else, "ñ"
                // included, is written as is, since the bodies are sent as UTF-8.
                default -> {
                    if (ch < 0x20) {
                        out.append(String.format("\\u%04x", (int) ch));
                    } else {
                        out.append(ch);
                    }
                }
            }
        }
        out.append('"');
    }

    /** A recursive-descent reader over the whole text; `pos` is the next character to read. */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Object value(int depth) {
            if (depth > MAX_DEPTH) {
                throw error("nesting deeper than " + MAX_DEPTH + " levels");
            }
            skipSpace();
            if (pos >= text.length()) {
                throw error("unexpected end of input");
            }
            char ch = text.charAt(pos);
            if (ch == '{') return object(depth);
            if (ch == '[') return array(depth);
            if (ch == '"') return string();
            if (ch == '-' || (ch >= '0' && ch <= '9')) return number();
            if (text.startsWith("true", pos)) return literal("true", Boolean.TRUE);
            if (text.startsWith("false", pos)) return literal("false", Boolean.FALSE);
            if (text.startsWith("null", pos)) return literal("null", null);
            throw error("unexpected character '" + ch + "'");
        }

        private Map<String, Object> object(int depth) {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if (next('}')) return map;
            do {
                skipSpace();
                if (pos >= text.length() || text.charAt(pos) != '"') {
                    throw error("expected a string key");
                }
                String key = string();
                skipSpace();
                expect(':');
                // A repeated key keeps its last value.
                map.put(key, value(depth + 1));
                skipSpace();
            } while (next(','));
            expect('}');
            return map;
        }

        private List<Object> array(int depth) {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();
            if (next(']')) return list;
            do {
                list.add(value(depth + 1));
                skipSpace();
            } while (next(','));
            expect(']');
            return list;
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char ch = text.charAt(pos++);
                if (ch == '"') return out.toString();
                if (ch < 0x20) {
                    pos--;
                    throw error("control character in string");
                }
                if (ch != '\\') {
                    out.append(ch);
                    continue;
                }
                if (pos >= text.length()) break;
                char escape = text.charAt(pos++);
                switch (escape) {
                    case '"', '\\', '/' -> out.append(escape);
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        int code = 0;
                        for (int end = pos + 4; pos < end; pos++) {
                            int digit = pos < text.length() ? Character.digit(text.charAt(pos), 16) : -1;
                            if (digit < 0) throw error("bad \\u escape");
                            code = code * 16 + digit;
                        }
                        out.append((char) code);
                    }
                    default -> {
                        pos--;
                        throw error("bad escape '\\" + escape + "'");
                    }
                }
            }
            throw error("unterminated string");
        }

        private Object number() {
            int start = pos;
            next('-');
            int digits = digits();
            // A leading zero may not be followed by more digits: "01" is not JSON.
            if (digits == 0 || (digits > 1 && text.charAt(pos - digits) == '0')) {
                throw error("bad number");
            }
            boolean integral = true;
            if (next('.')) {
                integral = false;
                if (digits() == 0) throw error("bad number");
            }
            if (next('e') || next('E')) {
                integral = false;
                if (!next('+')) next('-');
                if (digits() == 0) throw error("bad number");
            }
            String number = text.substring(start, pos);
            if (integral) {
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException tooLong) {
                    // Integers beyond the long range are kept as doubles.
                }
            }
            return Double.parseDouble(number);
        }

        private int digits() {
            int start = pos;
            while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                pos++;
            }
            return pos - start;
        }

        private Object literal(String word, Object value) {
            pos += word.length();
            return value;
        }

        void skipSpace() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
        }

        private boolean next(char ch) {
            if (pos < text.length() && text.charAt(pos) == ch) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char ch) {
            if (!next(ch)) {
                throw error(pos >= text.length() ? "unexpected end of input" : "expected '" + ch + "'");
            }
        }

        JsonException error(String message) {
            return new JsonException(message + " at position " + pos);
        }
    }
}
