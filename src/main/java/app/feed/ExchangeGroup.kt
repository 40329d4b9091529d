/*
 * A named, ordered list of exchanges. The backing list stays null until the first addEntry, so an
 * empty group reports null entries and an entryCount of 0.
 */
package app.feed

class ExchangeGroup {

    private var name: String? = null
    var entries: ArrayList<Exchange>? = null
        private set

    fun addEntry(exchange: Exchange) {
        val list = this.entries ?: ArrayList<Exchange>().apply { this@ExchangeGroup.entries = this }
        list.add(exchange)
    }

    fun getName(): String? {
        return name
    }

    fun setName(name: String?) {
        this.name = name
    }

    /**
     * Returns null, not an exception, for an out-of-range index or before the first addEntry.
     */
    fun getEntry(i: Int): Exchange? {
        return entries?.getOrNull(i)
    }

    val entryCount: Int
        get() = entries?.size ?: 0

    companion object {

        fun create(str: String?): ExchangeGroup {
            val exchangeGroup = ExchangeGroup()
            exchangeGroup.name = str
            return exchangeGroup
        }
    }
}
