package app.text;

import org.apache.commons.lang3.StringUtils;

/**
 * Null-safe string helpers. A null argument never throws: lengths read 0, checks read empty, and
 * the transforming methods return null unless noted.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static int length(String s) {
        return s == null ? 0 : s.length();
    }

    public static int trimmedLength(String s) {
        return s == null ? 0 : s.trim().length();
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String replace(String s, String target, String replacement) {
        return StringUtils.replace(s, target, replacement);
    }

    /**
     * Splits on any of the separator characters (whitespace when null), dropping empty tokens:
     * "A,,B" gives {"A", "B"}.
     */
    public static String[] split(String s, String separatorChars) {
        return StringUtils.split(s, separatorChars);
    }

    public static String join(Iterable<?> items, String separator) {
        return StringUtils.join(items, separator);
    }

    public static String toUpperCase(String s) {
        return StringUtils.upperCase(s);
    }

    public static String upperCase(String s) {
        return StringUtils.upperCase(s);
    }

    public static String uncapitalize(String s) {
        return StringUtils.uncapitalize(s);
    }

    public static String removeSuffix(String s, String suffix) {
        return StringUtils.removeEnd(s, suffix);
    }

    public static String nullIfEmpty(String s) {
        return isEmpty(s) ? null : s;
    }

    public static String emptyToNull(String s) {
        return nullIfEmpty(s);
    }

    public static int indexOfAny(String s, char[] chars) {
        return StringUtils.indexOfAny(s, chars);
    }

    /** Removes any of the given characters from both ends: ("\"IBM\"", "\"") gives "IBM". */
    public static String stripChars(String s, String chars) {
        return StringUtils.strip(s, chars);
    }

    public static String removeCommas(String s) {
        return StringUtils.remove(s, ',');
    }

    /**
     * Turns no-break spaces into plain spaces and trims the ends. Null gives "", so the result can
     * be used directly.
     */
    public static String normalize(String s) {
        return s == null ? "" : s.replace('\u00a0', ' ').trim();
    }

    /** Text typed or stored by the user, normalized: null gives "". */
    public static String sanitize(String s) {
        return normalize(s);
    }

    /** Input text normalized before parsing or display: null gives "". */
    public static String clean(String s) {
        return normalize(s);
    }

    /** A link read from a feed, without the surrounding whitespace and line breaks. */
    public static String cleanUrl(String s) {
        return trim(s);
    }

    /**
     * Keeps only what a number is written with (digits, '.', ',' and '-'), after dropping markup:
     * "<b>+1,234.50</b>" gives "1,234.50".
     */
    public static String cleanNumber(String s) {
        if (s == null) return null;
        return s.replaceAll("<[^>]*>", "").replaceAll("[^0-9.,\\-]", "");
    }

    /** An exchange code as shown to the user: trimmed and upper-cased. */
    public static String formatCode(String s) {
        return upperCase(trim(s));
    }

    /** A symbol code as stored: trimmed and upper-cased ("  aapl " gives "AAPL"). */
    public static String normalizeSymbol(String s) {
        return upperCase(trim(s));
    }
}
