package app.range;

// Range of Comparable values with containment and ordering checks.
public interface ComparableRange extends BoundedRange {
    boolean contains(Comparable value);
    @Override
    boolean isEmpty();
    /**
     * True when first does not come after second in this range's ordering.
     */
    boolean isOrdered(Comparable first, Comparable second);
}
