package com.fennevel.ixrora

import android.os.Bundle
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.feed.Symbol
import app.feed.SymbolGroup
import by.overpass.treemapchart.core.tree.Tree
import by.overpass.treemapchart.core.tree.tree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.util.Date
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.reflect.KClass

/**
 * Makes the group heatmap's [HeatmapViewModel]: the tab comes from the "index" argument.
 */
class HeatmapViewModelArgs(
    private val fragment: IxroRaFragment,
    private val args: Bundle,
    private val group: SymbolGroup,
    private val date: Date,
    private val groupingMode: HeatmapGroupingMode
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        return HeatmapViewModel(args.getInt("index"), group, date, groupingMode) as T
    }
}

/**
 * The tiles of one symbol group's heatmap: one tile per held symbol, sized by the selected tab's
 * value (0 market value, 1 today's gain, 2 total gain), all in one block or split into gainers and
 * losers.
 */
class HeatmapViewModel(
    initialTabIndex: Int,
    val group: SymbolGroup,
    val createTime: Date,
    var groupingMode: HeatmapGroupingMode
) : ViewModel() {

    private val tree = mutableStateOf(emptyTree(group))
    val treeState: State<Tree<MutableState<HeatmapTile>>> get() = tree

    var tabIndex by mutableIntStateOf(initialTabIndex)
        private set

    private var loading: Job? = null

    private var tabVersion = 0

    /** Builds the tree off the main thread and hands it to [treeState]. */
    suspend fun loadTree(group: SymbolGroup, date: Date, mode: HeatmapGroupingMode) {
        groupingMode = mode
        loading = coroutineContext[Job]
        val version = tabVersion
        val built = withContext(Dispatchers.Default) { buildTree(group) }
        if (version == tabVersion) tree.value = built
        loading = null
    }

    /** The group the tiles come from. */
    val dataSource: SymbolGroup get() = group

    /** Rebuilds the tiles of [group] with the current grouping, e.g. after its trades changed. */
    suspend fun refresh(dataSource: SymbolGroup, group: SymbolGroup) {
        loadTree(group, createTime, groupingMode)
    }

    fun selectTab(index: Int, group: SymbolGroup) {
        tabVersion++
        tabIndex = index
        tree.value = buildTree(group)
    }

    /** Cancels a tree load still under way. */
    fun stopUpdates() {
        loading?.cancel()
        loading = null
    }

    private fun valueOf(symbol: Symbol, group: SymbolGroup): Double {
        val trades = symbol.getSymbolTradesFor(group) ?: return 0.0
        return when (tabIndex) {
            0 -> trades.totalPl
            1 -> trades.longLots.dailyPl + trades.shortLots.dailyPl
            else -> trades.netTotalPl
        }
    }

    private fun buildTree(group: SymbolGroup): Tree<MutableState<HeatmapTile>> {
        val symbols = group.symbolsWithData.filterIsInstance<Symbol>()
            .map { it to valueOf(it, group) }
            .sortedByDescending { abs(it.second) }
        // Gainers and losers follow the day's change on the day tabs and the total gain on the last.
        val gains = symbols.filter { (symbol, value) -> if (tabIndex == 2) value >= 0 else symbol.change >= 0 }
        val losses = symbols - gains.toSet()
        val total = symbols.sumOf { abs(it.second) }
        return tree(mutableStateOf<HeatmapTile>(HeatmapTile.Group(group.name ?: "", total))) {
            if (groupingMode == HeatmapGroupingMode.GainLoss) {
                for ((name, part) in listOf("Gain" to gains, "Loss" to losses)) {
                    if (part.isEmpty()) continue
                    node(mutableStateOf<HeatmapTile>(HeatmapTile.Group(name, part.sumOf { abs(it.second) }))) {
                        part.forEach { (symbol, value) ->
                            node(mutableStateOf<HeatmapTile>(HeatmapTile.Symbol(symbol, group, abs(value))))
                        }
                    }
                }
            } else {
                symbols.forEach { (symbol, value) ->
                    node(mutableStateOf<HeatmapTile>(HeatmapTile.Symbol(symbol, group, abs(value))))
                }
            }
        }
    }

    private fun emptyTree(group: SymbolGroup): Tree<MutableState<HeatmapTile>> =
        tree(mutableStateOf<HeatmapTile>(HeatmapTile.Group(group.name ?: "", 0.0))) {}
}

/**
 * Gives each tile state a fresh tile over the same symbol, so the tiles show the latest prices.
 */
fun updateSymbolStates(states: List<MutableState<HeatmapTile.Symbol>>) {
    for (state in states) {
        val tile = state.value
        state.value = HeatmapTile.Symbol(tile.symbol, tile.group, tile.weight)
    }
}
