/*
 * Holds two float endpoints and answers containment, ordering, equality and hashing from them; the
 * Comparable-based methods unbox through Number, so a non-Number argument throws
 * ClassCastException.
 */
package app.range;

// Closed [start, end] range over primitive floats. Any comparison involving
// NaN returns false, so NaN is never contained.
final class FloatRange implements ComparableRange {
    private final float _endInclusive;
    private final float _start;

    public FloatRange(float start, float end) {
        this._start = start;
        this._endInclusive = end;
    }

    public boolean isLessOrEqual(float a, float b) {
        return a <= b;
    }

    @Override
    public boolean isOrdered(Comparable first, Comparable second) {
        // Compares as floats, so Integer and Double arguments both work; equal values count as
        // ordered.
        return isLessOrEqual(((Number) first).floatValue(), ((Number) second).floatValue());
    }

    public boolean containsValue(float value) {
        return value >= this._start && value <= this._endInclusive;
    }

    @Override
    public Float getEndInclusive() {
        return Float.valueOf(this._endInclusive);
    }

    @Override
    public boolean contains(Comparable value) {
        return containsValue(((Number) value).floatValue());
    }

    @Override
    public Float getStart() {
        return Float.valueOf(this._start);
    }

    @Override
    public boolean equals(Object other) {
        // All empty ranges equal one another whatever their endpoints, e.g. 5..1 equals 3..2.
        return other instanceof FloatRange
                && (isEmpty() && ((FloatRange) other).isEmpty()
                || (this._start == ((FloatRange) other)._start && this._endInclusive == ((FloatRange) other)._endInclusive));
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            // One shared value for every empty range, matching equals, which treats all empty
            // ranges as equal.
            return -1;
        }
        return (Float.floatToIntBits(this._start) * 31) + Float.floatToIntBits(this._endInclusive);
    }

    @Override
    public boolean isEmpty() {
        // Written as a negated <= so a NaN endpoint makes the range empty; 2..1 is empty, 1..1
        // holds one point.
        return !(this._start <= this._endInclusive);
    }

    public String toString() {
        return this._start + ".." + this._endInclusive;
    }
}
