package app.format;

import org.apache.commons.lang3.StringUtils;

/**
 * Null-safe text helpers for log lines and stored text.
 */
public abstract class LogText {

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    /**
     * Removes every occurrence of remove, e.g. ("1,234", ",") gives "1234".
     */
    public static String removeAll(String s, String remove) {
        return StringUtils.remove(s, remove);
    }

    /**
     * Trims and collapses runs of whitespace to one space; null stays null.
     */
    public static String normalize(String s) {
        return StringUtils.normalizeSpace(s);
    }

    /**
     * At most maxLength characters of s.
     */
    public static String truncate(String s, int maxLength) {
        return StringUtils.truncate(s, maxLength);
    }
}
