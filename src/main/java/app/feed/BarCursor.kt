/*
 * Walks PriceBars by index starting at 0: currentBar reads the bar at that index, and advance
 * moves one step.
 */
package app.feed

class BarCursor(private val bars: PriceBars) {

    private var index = 0

    init {
        reset()
    }

    val currentBar: PriceBar?
        get() = bars.getBar(index)

    val isLastBar: Boolean
        get() = index == bars.barCount - 1

    fun reset() {
        index = 0
    }

    fun advance() {
        index++
    }
}
