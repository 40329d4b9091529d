package app.ui

import app.feed.Symbol

/**
 * Data of one treemap node: a group of symbols or one symbol, with the size its tile gets.
 */
sealed class SymbolNode(val name: String, val size: Double) {

    /**
     * A group tile; its children lay out inside it. A group carries no symbol or signed value of
     * its own.
     */
    class TreemapGroup(name: String, size: Double, val symbol: Symbol?, val value: Double?) : SymbolNode(name, size)

    /**
     * A symbol tile: [size] is the absolute value that sizes the tile, [value] the signed one.
     */
    class Sym(name: String, size: Double, val symbol: Symbol, val value: Double) : SymbolNode(name, size)
}
