package t9;

import b9.c0_2;

import java.util.Iterator;

/**
 * Stateless singleton: a and b ignore count and return the shared instance.
 */
final class d_2 implements h_2, c_2 {
    public static final d_2 a;

    @Override
    public d_2 a(int count) {
        return a;
    }

    @Override
    public d_2 b(int count) {
        return a;
    }

    private d_2() {
    }

    @Override
    public Iterator iterator() {
        return c0_2.b;
    }

    static {
        d_2 instance = new d_2();
        a = instance;
    }
}
