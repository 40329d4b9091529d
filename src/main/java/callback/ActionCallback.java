package callback;

/**
 * An action handed to another object to run later.
 */
public interface ActionCallback {
    void call();
}
