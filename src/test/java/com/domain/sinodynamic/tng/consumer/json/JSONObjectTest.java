package com.domain.sinodynamic.tng.consumer.json;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class JSONObjectTest {

    @Test
    public void optLongTakesNullDefaultAndNumbersOrNumericText() {
        JSONObject data = new JSONObject("{\"value\":\"42\",\"n\":7,\"word\":\"x\"}");
        assertEquals(Long.valueOf(42), data.optLong("value", null));
        assertEquals(Long.valueOf(7), data.optLong("n", null));
        assertNull(data.optLong("word", null));
        assertNull(data.optLong("absent", null));
    }

    @Test
    public void nestedValuesAreWrapperTypesSharedWithTheParent() {
        JSONObject root = new JSONObject("{\"a\":{\"b\":1},\"list\":[{\"c\":2}]}");
        root.getJSONObject("a").put("d", Arrays.asList("x", "y"));
        root.getJSONArray("list").getJSONObject(0).put("e", 3);
        assertEquals("{\"a\":{\"b\":1,\"d\":[\"x\",\"y\"]},\"list\":[{\"c\":2,\"e\":3}]}", root.toString());
        assertEquals("[a, list]", root.keySet().toString());
    }

    @Test(expected = JSONException.class)
    public void missingKeyThrowsUncheckedException() {
        new JSONObject("{}").getString("status");
    }
}
