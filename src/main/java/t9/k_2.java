/*
 * Static forwarders: each method passes its arguments unchanged to l_2, n_2 or p_2 and returns
 * that result. No state or checks are added, so null or out-of-range input behaves exactly as the
 * target method handles it.
 */
package t9;

import java.util.Iterator;
import java.util.List;

public abstract class k_2 extends p_2 {
    /**
     * a and b both take the same block and forward it to l_2.a and l_2.b respectively.
     */
    public static Iterator a(m9.p_2 block) {
        return l_2.a(block);
    }

    public static h_2 b(m9.p_2 block) {
        return l_2.b(block);
    }

    /**
     * c, e, f, g and h forward to the same-named methods of n_2.
     */
    public static h_2 c(Iterator iterator) {
        return n_2.c(iterator);
    }

    public static h_2 e() {
        return n_2.e();
    }

    public static h_2 f(Object seed, m9.l_2 next) {
        return n_2.f(seed, next);
    }

    public static h_2 g(m9.a_2 next) {
        return n_2.g(next);
    }

    public static h_2 h(Object... elements) {
        return n_2.h(elements);
    }

    /**
     * From here on, each method forwards to the same-named static of the superclass p_2.
     * Redeclaring it in k_2 hides the inherited version when it is called through k_2.
     */
    public static Iterable i(h_2 sequence) {
        Iterable iterable = p_2.i(sequence);
        return iterable;
    }

    public static int j(h_2 sequence) {
        return p_2.j(sequence);
    }

    public static h_2 k(h_2 sequence, int count) {
        return p_2.k(sequence, count);
    }

    public static Object l(h_2 sequence, int index) {
        return p_2.l(sequence, index);
    }

    public static h_2 n(h_2 sequence, m9.l_2 function) {
        return p_2.n(sequence, function);
    }

    public static Object q(h_2 sequence) {
        return p_2.q(sequence);
    }

    public static h_2 r(h_2 sequence, m9.l_2 function) {
        return p_2.r(sequence, function);
    }

    /**
     * All nine parameters pass through in order, including mask and marker, so callers must supply
     * every one.
     */
    public static String u(h_2 sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, m9.l_2 transform, int mask, Object marker) {
        return p_2.u(sequence, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

    public static h_2 v(h_2 sequence, m9.l_2 function) {
        return p_2.v(sequence, function);
    }

    public static h_2 w(h_2 sequence, m9.l_2 function) {
        return p_2.w(sequence, function);
    }

    public static Comparable x(h_2 sequence) {
        return p_2.x(sequence);
    }

    public static h_2 y(h_2 sequence, int count) {
        return p_2.y(sequence, count);
    }

    public static List z(h_2 sequence) {
        return p_2.z(sequence);
    }
}
