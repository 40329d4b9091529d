/*
 * Maps display positions to indices in the source list, which is never reordered. setSorted stores
 * the list and, when given a comparator, sorts (index, element) pairs and keeps the resulting
 * original indices. getItem reads through getSourceIndex. Without a comparator, or after clear,
 * positions pass straight through unchanged.
 */
package app.feed

import app.core.NumberUtils
import app.ui.CrashReporter
import java.util.Collections

class SortedIndex<T> {
    private var sortedIndices: ArrayList<Number?>? = null
    private var cache: ArrayList<T>? = null
    var items: List<T> = Collections.emptyList()

    fun getSourceIndex(position: Int): Int {
        return if (isSorted) {
            NumberUtils.toInt(sortedIndices!![position])
        } else {
            position
        }
    }

    fun getItem(position: Int): T {
        return items[getSourceIndex(position)]
    }

    fun size() = items.size

    fun <T> createNullList(length: Int): ArrayList<T?> {
        val list: ArrayList<T?> = ArrayList(length)
        for (i in 0 until length) {
            list.add(null)
        }
        return list
    }

    fun setSorted(arr: List<T>, comparator: Comparator<T>?) {
        this.items = arr
        if (comparator != null) {
            // Pair each element with its original index, then sort the pairs by element
            val list = ArrayList<Array<out Any?>>(arr.size)
            for (i in 0 until arr.size) {
                val item = arr[i]
                if (item == null) {
                    CrashReporter.logError("Unexpected null element in sort")
                    break
                }
                list.add(arrayOf(i, arr[i]))
            }
            // For example, items [c, a, b] in natural order give the pairs (1,a), (2,b), (0,c), so
            // sortedIndices becomes [1, 2, 0] and getItem(0) returns items[1].
            list.sortWith { os, os1 ->
                comparator.compare(
                    os[1] as T, os1[1] as T
                )
            }

            // This is prefilled with nulls so the loop below can assign each slot by position,
            // because ArrayList.set needs existing elements.
            sortedIndices = createNullList(arr.size)
            for (i in 0 until list.size) {
                sortedIndices!![i] = (list[i][0] as Number?)!!
            }
        } else {
            sortedIndices = null
        }
        this.cache = null
    }

    val isSorted
        get() = sortedIndices != null

    fun clear() {
        sortedIndices = null
        cache = null
    }

    companion object
}
