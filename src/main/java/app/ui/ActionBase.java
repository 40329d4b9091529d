/*
 * Declares an empty abstract base type that gives subclasses no state or behavior.
 */
package app.ui;

public abstract class ActionBase {
}
