/*
 * Checks that JsonUtil reads back what it writes (escaping, nesting, numbers), that the
 * request field helpers apply their defaults and spellings, and that a malformed body is refused
 * with a JsonException that says what is wrong.
 */
package com.jaldevik.upgrader.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonUtilTest {

    @Test
    void objectParsesBackToTheSameMap() {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("sharpness", 5L);
        inner.put("list", Arrays.asList(true, null, -2.5e-7, "x"));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", "a\"b\\c\n\t\u0001 ñ/");
        map.put("ok", false);
        map.put("nested", inner);
        map.put("empty", List.of());
        map.put("amount", 12345678901L);

        String json = JsonUtil.object(map);
        Map<String, Object> back = JsonUtil.parseObject(json);
        assertEquals(map, back);
        assertEquals("{\"n\":null}", JsonUtil.object(Map.of("n", Double.NaN)));
    }

    @Test
    void fieldsReadRequestBodies() {
        Map<String, Object> json = JsonUtil.parseObject(
                "{\"input\":\"stone\",\"inputAmount\":3,\"input_amount\":7,\"amount\":99999999999,"
                        + "\"input_enchantments\":{\"sharpness\":2,\"bad\":\"x\"}}");
        assertEquals("stone", JsonUtil.stringField(json, "input"));
        assertEquals("", JsonUtil.stringField(json, "source"));
        assertEquals(7, JsonUtil.intField(json, 1, "input_amount", "inputAmount"));
        assertEquals(Integer.MAX_VALUE, JsonUtil.intField(json, "amount", 1));
        assertEquals(1, JsonUtil.intField(json, "missing", 1));
        assertEquals(Map.of("sharpness", 2), JsonUtil.intMapField(json, "input_enchantments"));
        assertEquals(Map.of(), JsonUtil.intMapField(json, "output_enchantments"));
    }

    @Test
    void malformedBodyRaisesJsonException() {
        for (String bad : List.of("{\"a\":1,}", "{\"a\" 1}", "{\"a\":01}", "\"\\u12\"", "{} x", "", "[1]",
                "[".repeat(1000))) {
            JsonUtil.JsonException e = assertThrows(JsonUtil.JsonException.class, () -> JsonUtil.parseObject(bad));
            assertFalse(e.getMessage().isBlank());
        }
    }
}
