/*
 * Abstract type with one operation, a, which takes a value and a Kotlin coroutine Continuation and
 * returns an Object.
 */
package t9;

public abstract class j_2 {
    public abstract Object a(Object value, kotlin.coroutines.Continuation callback);
}
