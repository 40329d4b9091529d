/*
 * Walks from start toward endInclusive by step, yielding ints on demand; the constructor decides
 * once whether anything is left, and nextInt clears that flag when it hands out the final element.
 */
package app.range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

// Iterator over an arithmetic int progression; yields the final element once,
// then reports no further elements.
public final class IntProgressionIterator extends IntIterator {
    private final int finalElement;
    private boolean hasNext;
    private final int step;
    private int next;

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }

    public IntProgressionIterator(int start, int endInclusive, int step) {
        this.step = step;
        this.finalElement = endInclusive;
        // A positive step needs start <= end, any other step needs start >= end; e.g. 5, 1, -2 is
        // non-empty.
        this.hasNext = step > 0 ? start <= endInclusive : start >= endInclusive;
        this.next = this.hasNext ? start : endInclusive;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // endInclusive must be reachable exactly from start, e.g. 1, 7, 3 yields 1, 4, 7;
        // otherwise next never equals it and hasNext stays true. For an empty progression next
        // already equals it, so the first call throws.
        if (value == this.finalElement) {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }
            this.hasNext = false;
        } else {
            this.next += this.step;
        }
        return value;
    }
}
