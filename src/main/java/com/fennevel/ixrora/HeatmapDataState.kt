package com.fennevel.ixrora

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import app.feed.Symbol
import by.overpass.treemapchart.core.tree.Tree

/**
 * One node of an index heatmap: a sector (TreeLoaded, its market cap now and at the previous
 * close, with the sector's own subtree) or one member symbol (HeatmapDataLoaded).
 */
sealed class HeatmapDataState {

    /**
     * A sector or the whole index. [quote] is the index's own symbol where it has one; [value] and
     * [previous] are the members' market cap at the last price and at the previous close.
     */
    class TreeLoaded(
        val name: String,
        var tree: Tree<MutableState<HeatmapDataState>>?,
        val quote: Symbol?,
        private val value: Double,
        private val previous: Double
    ) : HeatmapDataState() {
        fun value(): Double = value
        fun previous(): Double = previous
        fun getCurrent(): Double = value
        fun getPrevious(): Double = previous
    }

    /**
     * One member: its quote, market cap (the tile's weight) and label; [data] holds the label's
     * parts.
     */
    class HeatmapDataLoaded(
        val quote: Symbol,
        val marketCap: Double,
        private val label: Any?,
        val data: Any?
    ) : HeatmapDataState() {
        @JvmName("quote")
        fun getQuote(): Symbol = quote
        fun getWeight(): Double = marketCap
        fun getLabel(): Any? = label

        /** The day's change of the quote, in percent. */
        fun changePercent(): Double = quote.change / (quote.price - quote.change) * 100.0

        /** A new state over the same quote, so a tile reading it shows the quote's latest price. */
        fun refreshed(): HeatmapDataLoaded = HeatmapDataLoaded(quote, marketCap, label, data)
    }
}

/** The member state under its short name. */
typealias HeatmapDataLoaded = HeatmapDataState.HeatmapDataLoaded

/** The parts of a member tile's label. */
class SymbolData(
    val name: AnnotatedString,
    val symbol: AnnotatedString,
    val dayChange: AnnotatedString,
    val dayPercent: AnnotatedString,
    val value: AnnotatedString,
    val totalName: AnnotatedString,
    val totalSymbol: AnnotatedString
)
