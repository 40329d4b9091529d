/*
 * log ignores both of its arguments, so calls to it have no effect.
 */
package app.core;

public abstract class Trace2 {

    public static void log(int val, String message) {
    }
}
