/*
 * Exposes an enum's entries array as a read-only list whose lookups use ordinals instead of
 * scanning.
 */
package enumerations

import java.io.Serializable
import kotlin.collections.AbstractList

internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<T>) : AbstractList<T>(), EnumEntries<T>, Serializable {

    override val size: Int get() = entries.size

    override fun get(index: Int): T {
        checkElementIndex(index, entries.size)
        return entries[index]
    }

    /**
     * Present only if that exact instance sits at its ordinal; a shorter array gives false.
     */
    override fun contains(element: T): Boolean =
        // Enum.ordinal() is 0-based by contract
        entries.getOrNull(element.ordinal) === element

    override fun indexOf(element: T): Int {
        // Enum.ordinal() is 0-based by contract
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    /**
     * Each entry appears once, so the last index equals the first.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
