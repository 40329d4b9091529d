package app.provider;

/**
 * Says whether a line layer draws the point at a bar index.
 */
public interface ShouldDrawPointFilter {
    boolean shouldDraw(int index, double value);
}
