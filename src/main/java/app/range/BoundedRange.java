package app.range;

// Closed-range interface: two endpoints and an emptiness predicate.
// Inclusiveness is left to the implementation.
public interface BoundedRange {
    Comparable getEndInclusive();
    Comparable getStart();
    /**
     * True when the range holds no values.
     */
    boolean isEmpty();
}
