/*
 * Holds an inclusive integer range with step 1 that can also be read through BoundedRange. Every
 * empty range equals every other one, and the shared empty value is 1..0.
 */
package app.range

class MatchRange(first: Int, last:Int):IntProgression(first,last, 1), BoundedRange {
    override fun getStart(): Int
        = first
    override fun getEndInclusive() : Int
        = last

    /**
     * Empty ranges compare equal whatever their bounds, so 5..3 equals empty; hashCode returns -1
     * for all of them to match.
     */
    override fun equals (other: Any?) = (other is MatchRange) && (
            isEmpty() && other.isEmpty() || first == other.first && last == other.last
    )
    override fun hashCode() = if (isEmpty()) -1 else 31*first+last
    override fun isEmpty() = first > last
    fun containsValue(i: Int) = first <= i && i <= last
    override fun toString(): String = "$first..$last"

    companion object {
        val empty = MatchRange(1,0)
    }
}
