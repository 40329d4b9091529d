package com.fennevel.ixrora

import androidx.compose.ui.graphics.Color
import app.feed.PriceFormatter
import app.feed.SymbolGroup

/**
 * One tile of the group heatmap: a block of tiles (Group) or one held symbol (Symbol). [weight]
 * is the tile's size on the selected tab.
 */
sealed class HeatmapTile(val name: String, val weight: Double) {

    class Group(name: String, weight: Double) : HeatmapTile(name, weight)

    /**
     * A symbol held in [group]; the texts read the symbol's current price and trades, so a new
     * instance over the same symbol shows the latest values.
     */
    class Symbol(val symbol: app.feed.Symbol, val group: SymbolGroup, weight: Double) :
        HeatmapTile(symbol.symbolCode, weight) {

        val trades: app.ui2.SymbolGroup? get() = symbol.getSymbolTradesFor(group)

        /** Today's change of the price, in percent. */
        val dayPercent: Float
            get() = (symbol.change / (symbol.price - symbol.change) * 100).toFloat()
    }

    fun dayChangeColor(): Color =
        if (this is Symbol) dayPercentColor(dayPercent) else NeutralColor

    fun totalGainPercent(group: SymbolGroup?): Float =
        if (this is Symbol) (trades?.returnPercent ?: 0.0).toFloat() else 0f

    fun shortMarketValueText(): String =
        if (this is Symbol) trades?.totalPlText ?: "-" else ""

    fun marketValueText(): String =
        if (this is Symbol) "Value " + (trades?.totalPlText ?: "-") else ""

    fun todayGainText(): String =
        if (this is Symbol) "Today " + (trades?.plText ?: "-") + " (" + PriceFormatter.instance.formatPercent(symbol) + ")" else ""

    fun todayGainPercentText(): String =
        if (this is Symbol) PriceFormatter.instance.formatPercent(symbol) else ""

    fun totalGainText(): String =
        if (this is Symbol) "Gain " + (trades?.totalReturnText ?: "-") else ""

    fun totalGainPercentText(): String =
        if (this is Symbol) trades?.returnPercentText ?: "-" else ""
}
