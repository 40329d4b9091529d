/*
 * Gathers static range and coercion helpers under one class: each method passes its arguments
 * unchanged to the same-named static method of PlaybackController and returns that result, except
 * rangeTo, which goes to FloatRanges. Being abstract, the class cannot be instantiated directly.
 */
package app.range;

// Static range builders and coercion helpers, delegating to the base implementations.
public abstract class RangesKt extends PlaybackController {
    /**
     * Returns a ComparableRange rather than a float-specific type, so callers reach the endpoints
     * as Comparable.
     */
    public static ComparableRange rangeTo(float start, float endInclusive) {
        return FloatRanges.rangeTo(start, endInclusive);
    }

    public static float coerceAtLeast(float value, float minimumValue) {
        return PlaybackController.coerceAtLeast(value, minimumValue);
    }

    /**
     * Java picks among these overloads by static argument types: coerceAtLeast(5, 3) uses the int
     * form, while (5, 3L) widens to the long form.
     */
    public static int coerceAtLeast(int value, int minimumValue) {
        return PlaybackController.coerceAtLeast(value, minimumValue);
    }

    public static long coerceAtLeast(long value, long minimumValue) {
        return PlaybackController.coerceAtLeast(value, minimumValue);
    }

    public static float coerceAtMost(float value, float maximumValue) {
        return PlaybackController.coerceAtMost(value, maximumValue);
    }

    public static int coerceAtMost(int value, int maximumValue) {
        return PlaybackController.coerceAtMost(value, maximumValue);
    }

    public static long coerceAtMost(long value, long maximumValue) {
        return PlaybackController.coerceAtMost(value, maximumValue);
    }

    public static double coerceIn(double value, double minimumValue, double maximumValue) {
        return PlaybackController.coerceIn(value, minimumValue, maximumValue);
    }

    public static float coerceIn(float value, float minimumValue, float maximumValue) {
        return PlaybackController.coerceIn(value, minimumValue, maximumValue);
    }

    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        return PlaybackController.coerceIn(value, minimumValue, maximumValue);
    }

    /**
     * An int value with a BoundedRange resolves here rather than to the Comparable overload, since
     * Java prefers primitive matches to boxing.
     */
    public static int coerceIn(int value, BoundedRange range) {
        return PlaybackController.coerceIn(value, range);
    }

    public static long coerceIn(long value, long minimumValue, long maximumValue) {
        return PlaybackController.coerceIn(value, minimumValue, maximumValue);
    }

    /**
     * Takes a boxed value such as a Double together with a ComparableRange, for example one built
     * by rangeTo.
     */
    public static Comparable coerceIn(Comparable value, ComparableRange range) {
        return PlaybackController.coerceIn(value, range);
    }

    public static IntProgression downTo(int start, int end) {
        return PlaybackController.downTo(start, end);
    }

    public static IntProgression reversed(IntProgression progression) {
        return PlaybackController.reversed(progression);
    }

    public static IntProgression step(IntProgression progression, int step) {
        return PlaybackController.step(progression, step);
    }

    public static IntRange until(int start, int end) {
        return PlaybackController.until(start, end);
    }
}
