/*
 * Writing walks the value recursively through write. Reading hands the text to json-simple's
 * parser, then passes the result through narrow, which edits the parsed maps and lists in place
 * instead of copying them.
 */
package app.json;

import android.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import json.Jsonable;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * JSON text to and from maps, lists, strings, numbers and booleans, on json-simple. Parsed objects
 * are HashMaps and lists ArrayLists (both print as JSON); whole numbers that fit an int come back
 * as Integer, larger ones as Long, the rest as Double.
 */
public abstract class JsonSerializer {

    public static String serialize(Object object) {
        StringBuilder sb = new StringBuilder();
        write(object, sb);
        return sb.toString();
    }

    public static String toJSONString(Object object) {
        return serialize(object);
    }

    /**
     * Null, or text that is not JSON, gives null.
     */
    public static Object deserialize(String string) {
        if (string == null) {
            return null;
        }
        try {
            // RuntimeException is caught as well, so any unchecked failure while parsing or
            // narrowing also gives null instead of reaching the caller.
            return narrow(new JSONParser().parse(string));
        } catch (ParseException | RuntimeException e) {
            Log.w("JsonSerializer", "Not JSON: " + e);
            return null;
        }
    }

    private static Object narrow(Object o) {
        if (o instanceof Long) {
            long l = (Long) o;
            // For example, 42 parsed as Long becomes Integer 42, while 3000000000 is outside the
            // int range and stays Long; Doubles fall through unchanged.
            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                return Integer.valueOf((int) l);
            }
        } else if (o instanceof Map) {
            Map m = (Map) o;
            for (Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                // Entry.setValue swaps values without changing the key set, so the entry iterator
                // is not disturbed.
                e.setValue(narrow(e.getValue()));
            }
        } else if (o instanceof List) {
            List l = (List) o;
            for (int i = 0; i < l.size(); i++) {
                l.set(i, narrow(l.get(i)));
            }
        }
        return o;
    }

    private static void write(Object o, StringBuilder sb) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Jsonable) {
            sb.append(((Jsonable) o).toJson());
        } else if (o instanceof JSONAware) {
            sb.append(((JSONAware) o).toJSONString());
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Object e : ((Map) o).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                if (!first) {
                    sb.append(',');
                }
                first = false;
                // Keys of any type go through String.valueOf and are escaped, so the numeric key 5
                // is written as "5" and a null key as "null".
                sb.append('"').append(JSONValue.escape(String.valueOf(entry.getKey()))).append("\":");
                write(entry.getValue(), sb);
            }
            sb.append('}');
        } else if (o instanceof Collection || o instanceof Object[]) {
            // Object arrays are wrapped by Arrays.asList and written like lists; primitive arrays
            // are not Object[] and reach the last branch as quoted toString text.
            Collection c = o instanceof Collection ? (Collection) o : java.util.Arrays.asList((Object[]) o);
            sb.append('[');
            boolean first = true;
            for (Object item : c) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(item, sb);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(JSONValue.toJSONString(o));
        } else {
            sb.append('"').append(JSONValue.escape(o.toString())).append('"');
        }
    }
}
