package app.core;

/**
 * The User-Agent headers the app sends: a desktop browser by default, a mobile browser as the
 * alternate.
 */
public abstract class UserAgent {

    private static final String DEFAULT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";
    private static final String ALTERNATE = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";

    public static String getDefault() {
        return DEFAULT;
    }

    public static String getUserAgent() {
        return DEFAULT;
    }

    public static String get() {
        return DEFAULT;
    }

    public static String getAlternate() {
        return ALTERNATE;
    }
}
