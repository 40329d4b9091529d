/*
 * Wraps an enum's entries array as an EnumEntries list.
 */
package enumerations

public fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> =
    EnumEntriesList(entries)
