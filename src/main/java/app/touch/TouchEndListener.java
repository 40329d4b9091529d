package app.touch;

/**
 * Told when a touch sequence on a chart ends.
 */
public interface TouchEndListener {
}
