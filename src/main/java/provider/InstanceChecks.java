package provider;

/**
 * Checks on the instances that providers hand out.
 */
public final class InstanceChecks {

    private InstanceChecks() {
    }

    /** A provider must not hand out null. */
    public static <T> T check(T instance) {
        if (instance == null) {
            throw new NullPointerException("A provider returned null");
        }
        return instance;
    }
}
