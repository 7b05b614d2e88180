/*
 * Tests that JsonParse.jsonParse turns a list of PrintParams into a JSON object whose "spos" array
 * holds one object per item with every value as a string. It also checks that an empty or unknown
 * content type fails with the matching message constant, and that null or empty input gives null.
 */
package com.tormerix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.tormerix.printService.PrintParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParseTest {

    /**
     * Constructor arguments are size, position and height in that order; content type, content and
     * bold are set afterwards.
     */
    private static PrintParams item(String type, String content, int size, int position, int height, boolean bold) {
        PrintParams p = new PrintParams(size, position, height);
        p.setContentType(type);
        p.setContent(content);
        p.setBold(bold);
        return p;
    }

    @Test
    public void twoItemsGiveTheSposArray() throws Exception {
        String json = JsonParse.jsonParse(Arrays.asList(
                item("txt", "Hello", 2, 1, 10, true),
                item("two-dimension", "https://x", 1, 2, 0, false)));
        JSONArray spos = new JSONObject(json).getJSONArray("spos");
        assertEquals(2, spos.length());
        JSONObject a = spos.getJSONObject(0);
        assertEquals("txt", a.getString("content-type"));
        assertEquals("Hello", a.getString("content"));
        assertEquals("2", a.getString("size"));
        // A position of 1 comes out as "center" and 2 as "right"; bold true gives "1" and false
        // gives "0".
        assertEquals("center", a.getString("position"));
        assertEquals("1", a.getString("bold"));
        assertEquals("10", a.getString("height"));
        JSONObject b = spos.getJSONObject(1);
        assertEquals("two-dimension", b.getString("content-type"));
        assertEquals("right", b.getString("position"));
        assertEquals("0", b.getString("bold"));
    }

    @Test
    public void badContentTypeOrNoItems() throws Exception {
        String[][] cases = {{"", JsonParse.CONTENTTYPE_EMPTY}, {"pdf", JsonParse.CONTENTTYPE_UNKNOW}};
        for (String[] c : cases) {
            try {
                // The bad item is placed second, after a valid one, so a bad entry anywhere in the
                // list must cause the failure.
                JsonParse.jsonParse(Arrays.asList(item("txt", "a", 1, 0, 0, false), item(c[0], "b", 1, 0, 0, false)));
                fail("accepted content type '" + c[0] + "'");
            } catch (Exception e) {
                assertEquals(c[1], e.getMessage());
            }
        }
        // No items is not an error: both null and an empty list return null.
        assertNull(JsonParse.jsonParse(null));
        assertNull(JsonParse.jsonParse(new ArrayList<PrintParams>()));
    }
}
