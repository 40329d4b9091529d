/*
 * Process-wide singleton whose isEnabled check returns false on every call.
 */
package app.core;

public class FeatureFlags {

    private static FeatureFlags instance = new FeatureFlags();

    public static FeatureFlags getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return false;
    }

}
