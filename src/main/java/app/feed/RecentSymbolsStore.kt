/*
 * Keeps a most-recent-first list of symbol strings capped at maxRecentSymbols, default 50. It is
 * loaded from the property RecentSymbols.list at construction and written back as JSON after each
 * addSymbol.
 */
package app.feed

import app.core.JsonConverter

class RecentSymbolsStore {
    private var maxSize = 50

    val symbols: MutableList<String> = ArrayList()

    init {

    @Suppress("UNCHECKED_CAST")
    val list = AppProperties.getObject("RecentSymbols.list") as? List<String>;
        if (list != null) {
            for (entry in list) {
                this.symbols.add(entry);
            }
        }
        this.maxSize = AppProperties.getInt("maxRecentSymbols", 50);
    }

    /**
     * Moves an existing symbol to the front instead of duplicating it, so [B, A] plus A gives [A,
     * B]. Then trims the tail down to maxSize.
     */
    fun addSymbol(symbol: String) {
        var i = 0;
        for (existing in symbols) {
            if (existing == symbol) {
                break;
            }
            i++;
        }
        if (i < symbols.size) {
            symbols.removeAt(i);
        }
        symbols.add(0, symbol);
        while (symbols.size > maxSize) {
            symbols.removeLast();
        }
        val serialized = JsonConverter.jsonRepresentation(symbols)
        AppProperties.setString("RecentSymbols.list", serialized)
    }
}
