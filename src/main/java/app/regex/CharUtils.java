/*
 * Public entry points that forward char counting and locale-aware case conversion of a single char
 * to the static CharConversions methods.
 */
package app.regex;

import java.util.Locale;

public abstract class CharUtils extends CharMatchBase {
    public static int charCount(int cp) {
        return CharConversions.charCount(cp);
    }

    public static String upperCaseString(char c, Locale locale) {
        return CharConversions.upperCaseString(c, locale);
    }

    public static String lowerCaseString(char c, Locale locale) {
        return CharConversions.lowerCaseString(c, locale);
    }
}
