package app.indicator;

/**
 * Holds one int that a calculation writes back to its caller (first output index, output count).
 */
public class IntRef {
    public int value;
}
