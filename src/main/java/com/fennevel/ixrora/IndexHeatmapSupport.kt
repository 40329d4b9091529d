package com.fennevel.ixrora

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.fragment.app.FragmentActivity
import app.core.Event
import app.core.Listener
import app.crumb.SymbolQuoteSync
import app.feed.PriceFormatter
import app.feed.SelectionHolder
import app.feed.Symbol
import app.ui.AlertResIds
import app.util.FragmentUtils
import com.fennevel.StockSpyApp
import com.fennevel.SymbolDetailsFragment
import kotlin.math.abs

/** The heatmaps' change colours by name, and the day-change scale over them. */
object ChangeColors {
    fun deepRed(): Color = LossColorStrong
    fun red(): Color = LossColorMedium
    fun lightRed(): Color = LossColorLight
    fun neutral(): Color = NeutralColor
    fun lightGreen(): Color = GainColorLight
    fun green(): Color = GainColorMedium
    fun deepGreen(): Color = GainColorStrong

    /** Colour of a change in percent. */
    fun colorOf(percent: Float): Color = dayPercentColor(percent)

    fun colorForChange(percent: Float): Color = dayPercentColor(percent)
}

/** Money texts of the index heatmap's header. */
object MoneyFormat {
    fun format(quote: Symbol): String = PriceFormatter.instance.formatLastPrice(quote)

    /** The quote's currency suffix. */
    fun symbol(quote: Symbol): String = "USD"

    /** The change from [previous] to [value]: "+1.2B (0.50%)". */
    fun formatChange(previous: Double, value: Double): String {
        val change = value - previous
        val percent = if (previous == 0.0) 0.0 else change / previous * 100
        return (if (change >= 0) "+" else "-") + NavigationStack().abbreviate(abs(change)) +
            String.format(" (%.2f%%)", percent)
    }
}

/** The sector path walked in the index heatmap, and the short form of large amounts. */
class NavigationStack {
    private val path = ArrayList<String>()

    fun reset() {
        path.clear()
    }

    fun asList(): List<String> = ArrayList(path)

    /** 1234 gives "1.23K", 2.5e12 gives "2.50T". */
    fun abbreviate(value: Double): String {
        val units = listOf(1e12 to "T", 1e9 to "B", 1e6 to "M", 1e3 to "K")
        for ((size, unit) in units) {
            if (abs(value) >= size) return String.format("%.2f%s", value / size, unit)
        }
        return String.format("%.2f", value)
    }
}

/** Opens an index member's details and fetches quotes for index members. */
object SymbolListUtils {

    /** Selects the member's symbol and shows its details over the heatmap. */
    fun openSymbol(context: Context, node: HeatmapDataState.HeatmapDataLoaded) {
        val activity = context as FragmentActivity
        SelectionHolder.getInstance().setSelection(node.quote, null)
        val detailFragment = SymbolDetailsFragment()
        val transaction = activity.supportFragmentManager.beginTransaction()
        FragmentUtils.prepareTransaction(transaction)
        detailFragment.setVisible(false)
        transaction.replace(AlertResIds.fragmentContainer, detailFragment)
        transaction.addToBackStack("symbolList")
        transaction.commitAllowingStateLoss()
    }

    /** Fetches the members' quotes in the background, then hands the states fresh values. */
    fun streamQuotes(states: List<MutableState<HeatmapDataState.HeatmapDataLoaded>>) {
        val symbols = states.map { it.value.quote }
        StockSpyApp.getInstance().executeAsync {
            SymbolQuoteSync.syncQuotes(symbols, null)
            Handler(Looper.getMainLooper()).post {
                for (state in states) {
                    state.value = state.value.refreshed()
                }
            }
        }
    }
}

/** On each price update, hands the observed members' states fresh values. */
class QuoteObserver(private val states: Map<String, MutableState<HeatmapDataState.HeatmapDataLoaded>>) : Listener {
    override fun onEvent(newsItem: Event) {
        Handler(Looper.getMainLooper()).post {
            for (state in states.values) {
                state.value = state.value.refreshed()
            }
        }
    }
}
