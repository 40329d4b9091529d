/*
 * A read-only indexed series of doubles: size gives the count, and valueAt reads one entry for an
 * index from 0 to size-1.
 */
package app.chart;

public interface ValueSource {
    int size();

    double valueAt(int i);
}
