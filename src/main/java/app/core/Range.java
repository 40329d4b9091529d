/*
 * Span of length starting at start; getEnd adds them, so start 3 and length 4 give 7.
 */
package app.core;

public class Range {

    int start;
    int length;

    public Range(int start, int length) {
        this.start = start;
        this.length = length;
    }

    public int getEnd() {
        return start + length;
    }

    public int getStart() {
        return start;
    }
}
