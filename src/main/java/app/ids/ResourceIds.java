/*
 * Holds a single integer constant, assigned once in the static initializer.
 */
package app.ids;

public abstract class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131362715;
    }
}
