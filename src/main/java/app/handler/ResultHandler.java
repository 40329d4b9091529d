package app.handler;

/**
 * Receives the result of a queued request.
 */
public interface ResultHandler {
    void onResult(Object data);
}
