/*
 * Sequence type whose iterator returns Kotlin's shared EmptyIterator, so any traversal ends at
 * once.
 */
package t9;

import kotlin.collections.EmptyIterator;
import kotlin.sequences.DropTakeSequence;
import kotlin.sequences.Sequence;

import java.util.Iterator;

/**
 * Stateless singleton: drop and take ignore count and return the shared instance.
 */
final class d_2 implements Sequence, DropTakeSequence {
    public static final d_2 a;

    @Override
    public d_2 drop(int count) {
        return a;
    }

    @Override
    public d_2 take(int count) {
        return a;
    }

    private d_2() {
    }

    @Override
    public Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }

    static {
        // The single instance is built once at class initialization, and the private constructor
        // leaves it as the only instance.
        d_2 instance = new d_2();
        a = instance;
    }
}
