/*
 * Builds a fixed catalogue of exchanges in four named groups and indexes each entry by its
 * lowercased code. It also remembers the selected exchange code, both in memory and in the
 * ssProperties table. Reading the selection tries the in-memory value first, then the stored row,
 * then the entry with the empty code. Writing the selection updates memory and then inserts a row.
 * One shared registry comes from getInstance.
 */
package app.feed

import java.util.Locale

class ExchangeRegistry {
    val groups: List<ExchangeGroup>
    /**
     * Maps a lowercased exchange code to its exchange; it is filled only by indexGroup during
     * construction.
     */
    private var exchangesByCode = HashMap<String, Exchange>()
    /**
     * Holds the code set through setSelectedExchange in this process; while it is null,
     * getSelectedExchange consults the database.
     */
    private var selectedExchange: String? = null

    init {
        val buildSpecialGroup = buildSpecialGroup()
        val buildAmericasGroup = buildAmericasGroup()
        val buildEuropeGroup = buildEuropeGroup()
        val buildAsiaGroup = buildAsiaGroup()
        exchangesByCode = HashMap(50)
        indexGroup(buildSpecialGroup)
        indexGroup(buildAmericasGroup)
        indexGroup(buildEuropeGroup)
        indexGroup(buildAsiaGroup)
        // The list order fixes getGroup indices: 0 is special, 1 is Americas, 2 is Europe/Middle
        // East and 3 is Asia/Oceania; any other index throws.
        this.groups = listOf(buildSpecialGroup, buildAmericasGroup, buildEuropeGroup, buildAsiaGroup)
    }

    fun buildAmericasGroup(): ExchangeGroup {
        return ExchangeGroup.create("Americas").apply {
            addEntry(Exchange.create("NYSE - NASDAQ - AMEX", ""))
            addEntry(Exchange.create("OTC BB", "ob"))
            addEntry(Exchange.create("Pink Sheets", "pk"))
            addEntry(Exchange.create("TSX", "to"))
            addEntry(Exchange.create("TSX Venture", "v"))
            addEntry(Exchange.create("CSE", "cn"))
            addEntry(Exchange.create("Mexico", "mx"))
            addEntry(Exchange.create("Argentina", "ba"))
            addEntry(Exchange.create("Brazil", "sa"))
        }
    }

    fun buildAsiaGroup(): ExchangeGroup {
        return ExchangeGroup.create("Asia/Oceania").apply {
            addEntry(Exchange.create("Tokyo", "jp"))
            addEntry(Exchange.create("Hong Kong", "hk"))
            addEntry(Exchange.create("Jakarta", "jk"))
            addEntry(Exchange.create("Kuala Lumpur", "kl"))
            addEntry(Exchange.create("Bombay", "bo"))
            addEntry(Exchange.create("India NSE", "ns"))
            addEntry(Exchange.create("Shanghai", "ss"))
            addEntry(Exchange.create("Shenzhen", "sz"))
            addEntry(Exchange.create("Singapore", "si"))
            addEntry(Exchange.create("Taiwan", "tw"))
            addEntry(Exchange.create("Australia", "ax"))
            addEntry(Exchange.create("New Zealand", "nz"))
        }
    }

    fun buildEuropeGroup(): ExchangeGroup {
        return ExchangeGroup.create("Europe/Middle East").apply {
            addEntry(Exchange.create("London", "l"))
            addEntry(Exchange.create("Madrid", "mc"))
            addEntry(Exchange.create("Copenhagen", "co"))
            addEntry(Exchange.create("Paris", "pa"))
            addEntry(Exchange.create("XETRA", "de"))
            addEntry(Exchange.create("Börse Berlin-Bremen", "be"))
            addEntry(Exchange.create("Börse Frankfurt", "f"))
            addEntry(Exchange.create("Börse Düsseldorf", "du"))
            addEntry(Exchange.create("Börse Hamburg", "hm"))
            addEntry(Exchange.create("Börse Hanover", "ha"))
            addEntry(Exchange.create("Börse München", "mu"))
            addEntry(Exchange.create("Börse Stuttgart", "sg"))
            addEntry(Exchange.create("Milan", "mi"))
            addEntry(Exchange.create("Amsterdam", "as"))
            addEntry(Exchange.create("Oslo", "ol"))
            // Shares code mc with Madrid; because this entry is indexed later, getExchange("mc")
            // returns this one, while both stay in the group.
            addEntry(Exchange.create("MCE", "mc"))
            addEntry(Exchange.create("Stockholm", "st"))
            addEntry(Exchange.create("Swiss", "sw"))
            addEntry(Exchange.create("Virt-X", "vx"))
            addEntry(Exchange.create("Tel Aviv", "ta"))
            addEntry(Exchange.create("Vienna", "vi"))
        }
    }

    fun getExchange(code: String): Exchange? {
        // Locale.ROOT keeps lowercasing independent of the device locale and matches how
        // indexGroup built the keys, so "TO" finds the TSX entry; unknown codes give null.
        val norm = code.lowercase(Locale.ROOT)
        return exchangesByCode[norm]
    }

    fun getGroup(index: Int): ExchangeGroup {
        return groups[index]
    }

    fun getSelectedExchange(): Exchange? {
        var code = this.selectedExchange

        if (code == null) {
            val conn = DatabaseHolder
            // Locks on the database object, the same lock setSelectedExchange takes, so the two
            // property accesses never run at once.
            synchronized(conn.getDatabase()) {
                val query = conn.getDatabaseWrapper()
                    .query("select value from ssProperties where name=?", SELECTED_KEY)
                // Only the first matching row is used, and the value is not copied into
                // selectedExchange, so each call repeats the query until a code is set.
                if (query.next()) code = query.getString("value")
                query.close()
            }
        }

        // With nothing selected or stored, falls back to the entry created with an empty code.
        if (code == null) return getExchange("")
        return getExchange(code!!)
    }

    fun buildSpecialGroup(): ExchangeGroup {
        return ExchangeGroup.create("Special Purpose Types").apply {
            addEntry(
                Exchange.create(
                "Market Index",
                "^"
            ))
        }
    }

    /**
     * Adds each non-null entry under its lowercased code, replacing any exchange already stored
     * under that key.
     */
    fun indexGroup(group: ExchangeGroup) {
        for (i in 0..<group.entryCount) {
            val exchange: Exchange? = group.getEntry(i)

            if (exchange != null) {
                val normalCode = exchange.exchangeCode.lowercase(Locale.ROOT)
                exchangesByCode[normalCode] = exchange
            }
        }
    }

    /**
     * Sets the in-memory code before the insert, so later reads in this process skip the database
     * whatever execute returns; passing null sends reads back to the stored row.
     */
    fun setSelectedExchange(c: String?): Boolean {
        this.selectedExchange = c
        val conn = DatabaseHolder
        synchronized(conn.getDatabase()) {
            return conn.getDatabaseWrapper().execute(
                "insert into ssProperties (name,value) VALUES (?,?)",
                SELECTED_KEY, this.selectedExchange
            )
        }
    }

    companion object {
        private const val SELECTED_KEY = "lastSelectedExchange"

        /**
         * Created on the first getInstance call and then reused.
         */
        private var instance: ExchangeRegistry? = null

        @JvmStatic
        fun getInstance(): ExchangeRegistry? {
            var reg = instance

            if (reg == null) {
                reg = ExchangeRegistry()
                instance = reg
            }

            return reg
        }
    }
}
