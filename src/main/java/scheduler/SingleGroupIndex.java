/*
 * Index with a single entry at time zero: negative times see nothing, while any time from zero on
 * returns the whole stored list.
 */
package scheduler;

import b1.a_2;

import h2.d_2;

import java.util.Collections;
import java.util.List;

final class SingleGroupIndex implements d_2 {
    private final List groups;

    public SingleGroupIndex(List groups) {
        this.groups = groups;
    }

    @Override
    public int a(long timeUs) {
        return timeUs < 0L ? 0 : -1;
    }

    @Override
    public List b(long timeUs) {
        return timeUs >= 0L ? this.groups : Collections.emptyList();
    }

    @Override
    public long c(int index) {
        a_2.a(index == 0);
        return 0L;
    }

    @Override
    public int d() {
        return 1;
    }
}
