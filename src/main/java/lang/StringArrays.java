package lang;

/**
 * Shared string array constants.
 */
public final class StringArrays {

    public static final String[] EMPTY = new String[0];

    private StringArrays() {
    }
}
