package app.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.text.StringUtil;

/**
 * Navigates a tree of maps and lists by member name, index or path.
 */
@SuppressWarnings("unchecked")
public class JsonNode {

    private Object value;

    public JsonNode(Object value) {
        this.value = value;
    }

    public boolean asBoolean() {
        if (value instanceof Boolean) {
            // Only Integer 1 counts as true; other numbers, including a Long 1, give false.
            return (Boolean) value;
        } else if (value instanceof Integer) {
            return new Integer(1).equals(value);
        } else {
            return false;
        }
    }

    public List asList() {
        if (value instanceof List) {
            return (List) value;
        } else {
            // Empty list.
            return Collections.emptyList();
        }
    }

    public Map asMap() {
        if (value instanceof Map) {
            return (Map) value;
        } else {
            // Empty map.
            return Collections.emptyMap();
        }
    }

    /**
     * @return A node whose value is the element at {@code index} of the list this node points to. Otherwise,
     * the special node representing not found.
     */
    public JsonNode at(int index) {
        if (value instanceof List) {
            List list = (List) value;
            // Negative or out-of-range indexes give a MissingNode instead of throwing.
            if (list.size() > index && index > -1) {
                return new JsonNode(list.get(index));
            }
        }
        return new MissingNode();
    }

    public JsonNode member(String name) {
        if (value instanceof Map) {
            // A map without the key gives a node holding null, not a MissingNode; the next member
            // or index step from it yields a MissingNode.
            return new JsonNode(((Map) value).get(name));
        }
        return new MissingNode();
    }

    public JsonNode child(String name) {
        return member(name);
    }

    public JsonNode get(String path) {
        return select(path);
    }

    /**
     * Selects deeper into the tree using a path. Example: {"a":1, "b":[{"c":2},{"d":3}], "e":{"f":4}}
     * would have path "b[1].d" to select "3", or "e.f" to select "4", or "a" to select 1. A not found
     * node is cascading - any further select will result in not found.
     */
    public JsonNode select(String path) {
        // End of string means no nodes left to select.
        if (StringUtil.length(path) == 0 || this instanceof MissingNode) {
            // An empty path returns this node, and a MissingNode stays missing for any path.
            return this;
        }

        int firstTokenIndex = StringUtil.indexOfAny(path, PATH_SEPARATORS);

        if (firstTokenIndex == 0) {
            // If it's a dot, consume 'till the next special token.
            if (path.charAt(firstTokenIndex) == '.') {
                // A dot is only skipped, so "a..b" selects the same as "a.b".
                return select(path.substring(firstTokenIndex + 1, path.length()));
            } else {
                // It's a [, which means ALL of the string up 'till the ] is an array index.
                int closeIndex = path.indexOf(']', firstTokenIndex + 1);
                if (closeIndex != -1) {
                    String arrayString = path.substring(firstTokenIndex + 1, closeIndex);
                    int index = NumberUtils.parseInt(arrayString);
                    return at(index).select(path.substring(closeIndex + 1, path.length()));
                } else {
                    // A '[' with no closing ']' makes the whole select not found.
                    return new MissingNode();
                }
            }
        } else {
            // Anything up 'till a special token is a member name.
            boolean isTail = firstTokenIndex == -1;
            String memberName = isTail ? path : path.substring(0, firstTokenIndex);
            // rest keeps its leading separator, so the next call handles it.
            String rest = isTail ? "" : path.substring(firstTokenIndex, path.length());
            return member(memberName).select(rest);
        }
    }

    public static final char[] PATH_SEPARATORS = new char[]{'[', '.'};

    /**
     * Represents a value that was not found.
     */
    private static class MissingNode extends JsonNode {
        public MissingNode() {
            // A null value makes asList, asMap and asBoolean give empty or false.
            super(null);
        }

        @Override
        public JsonNode at(int index) {
            return new MissingNode();
        }

        @Override
        public JsonNode member(String name) {
            return new MissingNode();
        }
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
