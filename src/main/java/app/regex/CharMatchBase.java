/*
 * Compares two chars exactly, or case-insensitively by comparing their upper-case forms and then
 * the lower-case forms of those, so 'a' and 'A' match through 'A'.
 */
package app.regex;

abstract class CharMatchBase extends CharConversions {
    public static final boolean charsEqual(char first, char second, boolean ignoreCase) {
        boolean result = true;
        if (first == second) {
            return true;
        } else if (!ignoreCase) {
            return false;
        } else {
            char upperFirst = Character.toUpperCase(first);
            char upperSecond = Character.toUpperCase(second);
            // equal if the upper or the lower case forms match
            return upperFirst != upperSecond && Character.toLowerCase(upperFirst) != Character.toLowerCase(upperSecond)
                    ? false : result;
        }
    }
}
