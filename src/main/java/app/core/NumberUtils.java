/*
 * Converts boxed numbers and strings to primitives, turning null or unparsable input into zero or
 * false instead of throwing.
 */
package app.core;

public abstract class NumberUtils {

    public static boolean toBoolean(Number data) {
        // Only the int part is tested, so 0.5 truncates to 0 and yields false.
        return (data != null && data.intValue() != 0);
    }

    public static double toDouble(Number data) {
        return (double) (data == null ? 0 : data.doubleValue());
    }

    public static double parseDouble (String str) {
        // Catching Exception covers both a null string and malformed text, so "abc" and null both
        // yield 0.
        try {
            return Double.parseDouble(str);
        }
        catch (Exception exc) {
            return 0;
        }
    }

    public static float toFloat(Number data) {
        return (float) (data == null ? 0 : data.floatValue());
    }

    public static float parseFloat(String str) {
        try {
            return Float.parseFloat(str);
        }
        catch (Exception exc) {
            return 0;
        }
    }

    public static int toInt(Number data) {
        return (int) (data == null ? 0 : data.intValue());
    }

    public static int parseInt(String str) {
        // Out-of-range text such as "3000000000" also fails to parse and returns 0 rather than a
        // clipped value.
        try {
            return Integer.parseInt(str);
        }
        catch (Exception exc) {
            return 0;
        }
    }

    public static long toLong(Number data) {
        return (long) (data == null ? 0 : data.longValue());
    }

    public static long parseLong(String str) {
        try {
            return Long.parseLong(str);
        }
        catch (Exception exc) {
            return 0;
        }
    }
}
