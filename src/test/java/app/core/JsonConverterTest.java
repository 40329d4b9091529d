/*
 * Parses JSON text into maps, lists and boxed values and checks which number types come back. It
 * also checks that serializing and reparsing, or reparsing a map's toString, gives an equal
 * object, that quotes are escaped, and that non-JSON text parses to null.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonConverterTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void roundTripKeepsTypesAndSmallWholeNumbersAreIntegers() {
        String text = "{\"open\":\"09:30\",\"tz\":\"America/New_York\",\"bars\":[1,2.5,true,null],"
                + "\"t\":1700000000000,\"extended\":{\"close\":1200}}";

        Object parsed = JsonConverter.deserialize(text);
        Map map = (Map) parsed;
        // 1200 fits an int, so a whole number this small comes back as Integer rather than Long or
        // Double.
        assertEquals(Integer.valueOf(1200), ((Map) map.get("extended")).get("close"));
        // 1700000000000 is above Integer.MAX_VALUE (2147483647), so it must come back as Long.
        assertEquals(Long.valueOf(1700000000000L), map.get("t"));
        List bars = (List) map.get("bars");
        assertEquals(Integer.valueOf(1), bars.get(0));
        assertEquals(Double.valueOf(2.5), bars.get(1));
        assertEquals(Boolean.TRUE, bars.get(2));
        // JsonNode reads a nested key by a dotted path: "extended.close" is close inside extended.
        assertEquals(Integer.valueOf(1200), new JsonNode(parsed).get("extended.close").getValue());

        Object again = JsonConverter.deserialize(JsonConverter.serialize(parsed));
        assertEquals(parsed, again);
        // The parsed map's toString must itself be JSON text that parses back equal.
        assertEquals(parsed, JsonConverter.deserialize(map.toString()));
        assertTrue(JsonConverter.jsonRepresentation("a\"b").equals("\"a\\\"b\""));
        assertNull(JsonConverter.deserialize("<rss>not json</rss>"));
    }
}
