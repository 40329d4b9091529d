package com.fennevel.ixrora

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import by.overpass.treemapchart.core.tree.Tree
import java.util.Date
import colors.ChangeColors
import components.HeatmapFooter
import logging.AppLog
import navigation.SymbolNavigator

object PercentChangeColor : (HeatmapDataState.TreeLoaded) -> Color {
    override fun invoke(node: HeatmapDataState.TreeLoaded): Color {
        // Fractional change, not percent: current 105 and previous 100 give 0.05.
        return ChangeColors.colorForChange(((node.getCurrent() - node.getPrevious()) / node.getPrevious()).toFloat())
    }
}
object RatioColorMapper : (HeatmapDataState.HeatmapDataLoaded) -> Color {
    override fun invoke(node: HeatmapDataState.HeatmapDataLoaded): Color {
        val q = node.getQuote()
        // Previous close is taken as last price minus change, and the result is in percent: last
        // 105 with change 5 gives 5 / 100 * 100 = 5.0.
        val cet = (q.getChange() / (q.getLastPrice() - q.getChange())) * 100.0
        return ChangeColors.colorForChange(cet.toFloat())
    }
}
object NodeLabelMapper : (HeatmapDataState.HeatmapDataLoaded) -> AnnotatedString {
    override fun invoke(node: HeatmapDataState.HeatmapDataLoaded): AnnotatedString {
        val nodeData = node.getLabel()
        // Labels that are already styled are used as they are; anything else is shown as plain
        // text.
        return ((nodeData as? AnnotatedString) ?: AnnotatedString(node.getLabel().toString()))
    }
}

// Plain modifier at index 0, otherwise a padded, shadowed, rounded background in the node's color
class SymbolChipModifier(
    private val colorOf: (HeatmapDataState.HeatmapDataLoaded) -> Color
) : (Int, HeatmapDataState.HeatmapDataLoaded) -> Modifier {
    override fun invoke(rowIndex: Int, treeNodeLoaded: HeatmapDataState.HeatmapDataLoaded): Modifier {
        var rowModifier: Modifier = Modifier
        // Row 0 gets no padding, shadow, clip or color.
        if (rowIndex!=0) {
            rowModifier = rowModifier.padding(1.dp)
                .shadow(2.dp, RoundedCornerShape(50))
                .clip(RoundedCornerShape(50))
                .background(colorOf(treeNodeLoaded))
        }
        return rowModifier
    }
}


class IndexHeatmapFragment {
    sealed class IndexDataState {
        data object Parsing : IndexDataState()
        data class Loaded(
            val tree: Tree,
            val index: Int
        ) : IndexDataState()
    }

    // Orders state holders by descending weight
    object SymbolValueComparator: java.util.Comparator<MutableState<HeatmapDataState.HeatmapDataLoaded>?> {
        override fun compare(
            p0: MutableState<HeatmapDataState.HeatmapDataLoaded>?,
            p1: MutableState<HeatmapDataState.HeatmapDataLoaded>?
        ): Int {
            // The arguments are swapped so heavier weights sort first; a null holder throws here.
            return compareValues(p1!!.value.getWeight(), p0!!.value.getWeight())
        }
    }
    data class HeatmapLaunchedEffectKey(val date: Date, val index: Int)
    private suspend fun ProduceStateScope<IndexDataState>.loadIndexData(launchEffectKey: HeatmapLaunchedEffectKey, currentFragment: IndexHeatmapFragment, initialValue: Int) {
        try {
            // Captured before any new value is assigned, so the resume call sees the state this
            // load replaces.
            val currentStateIndexChart = this.value
            val indexList = IndexRegistry.indexList()
            // An index outside the registry leaves the state at Parsing and loads nothing.
            if (launchEffectKey.index < 0 || launchEffectKey.index >= indexList.size) {
                value = IndexDataState.Parsing
                return
            }
            val indexDefinition = indexList[launchEffectKey.index]
            // Deferred: the tree is not loaded until this lambda is invoked.
            val loadTreeLambda = suspend {
                val indexTree = IndexRegistry.loadTree(indexDefinition)
                IndexDataState.Loaded(indexTree, launchEffectKey.index)
            }
            this.value =
                currentFragment.resumeLoadIndexTree(
                    currentStateIndexChart = currentStateIndexChart,
                    initialValue = initialValue,
                    fileName = indexDefinition.tree,
                    defaultTitle = indexDefinition.name,
                    index = launchEffectKey.index,
                    loadTreeLambda = loadTreeLambda
                )
        } catch (t: Exception) {
            // Any failure falls back to Parsing instead of leaving a partly loaded state.
            AppLog.logError(currentFragment.TAG, "loadIndexDataState: error loading index tree", t)
            value = IndexDataState.Parsing
        }
    }
    private suspend fun showSymbol(node: HeatmapDataState.HeatmapDataLoaded, fragment: IndexHeatmapFragment) {
        SymbolNavigator.showSymbol(node.getQuote(), fragment)
    }
    private fun configureQuoteStreaming(
        uIstate: IndexDataState,
        currentFragment: IndexHeatmapFragment,
        treemapItemList: List<MutableState<HeatmapDataState.HeatmapDataLoaded>>,
        currentIndexRef: MutableIntState,
        launchEffectKey: MutableState<HeatmapLaunchedEffectKey>,
        heatmapListOfStateHolders: MutableState<List<MutableState<HeatmapDataState.HeatmapDataLoaded>>?>,
        newQuoteObserver: MutableState<QuoteObserver?>,
        stateIndexChanged: MutableState<HeatmapLaunchedEffectKey>,
    ) {
        when (uIstate) {
            is IndexDataState.Loaded -> {
                Log.i(currentFragment.TAG, "ConfigureQuoteStreaming: LaunchedEffect(indexDataState) loaded")
                val symbolIdentifiersForStreamer =
                    currentFragment.callUpdateStreamingToLargestSymbols(uIstate, treemapItemList)
                // Keyed by symbol; if two holders share a symbol, the later one wins.
                val mappedQuoteObserver =
                    symbolIdentifiersForStreamer.associateBy { symbolIdentifier ->
                        symbolIdentifier.value.getQuote().getSymbol()
                    }.toMap()
                // Must be read before currentIndexRef is overwritten below, or it would always
                // compare the new index with itself.
                val keyIdxChanged = currentIndexRef.intValue != launchEffectKey.value.index
                // Read before the list is assigned below, so it is true only on the first Loaded
                // pass.
                val didInitLargestStates = heatmapListOfStateHolders.value == null
                // Use currentIndexRef to track the actual old value for comparison
                currentIndexRef.intValue = launchEffectKey.value.index
                newQuoteObserver.value = QuoteObserver(mappedQuoteObserver)
                heatmapListOfStateHolders.value = symbolIdentifiersForStreamer
                Log.i(currentFragment.TAG, "ConfigureQuoteStreaming: chartloadingchanges didInitLargestStates $didInitLargestStates || keyIndexChanged  $keyIdxChanged")
                // Reload the chart on first setup or when the index changed
                if (didInitLargestStates || keyIdxChanged) {
                    Log.i(currentFragment.TAG, "ConfigureQuoteStreaming: triggering chart reload")
                    val now = Date()
                    // The index is kept and only the date changes; the new Date makes the key
                    // unequal to the old one, so effects keyed on it run again.
                    val index = stateIndexChanged.value.index
                    stateIndexChanged.value = HeatmapLaunchedEffectKey(now, index)
                }
            }
            else -> {
                // Parsing
                Log.i(currentFragment.TAG, "ConfigureQuoteStreaming: not loaded while attempting to setup streaming")
                // While parsing, the observer, holder list and reload key are left unchanged.
                return
            }
        }
    }

    @Composable
    fun HeatmapColumn(
        fragment: IndexHeatmapFragment,
        i: Int,
        l: Long
    ) {
        // Remembered so the same mapper and modifier instances are passed on each recomposition.
        val labelOf = remember { NodeLabelMapper }
        val colorOf = remember { RatioColorMapper }
        val modifierOf = remember { SymbolChipModifier(colorOf) }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            fragment.callTreemapNav(
                dataProvider = fragment,
                modifier = Modifier.weight(1f),
                index = i,
                labelOf = labelOf,
                colorOf = colorOf,
                modifierOf = modifierOf,
                timeframe = l
            )
            HeatmapFooter()
        }
    }
    @Composable
    fun HeatmapSurfaceContent(fragment: IndexHeatmapFragment,
                              i: Int,
                              l: Long) {
        Surface(modifier = Modifier.fillMaxSize()) {
            fragment.HeatmapColumn(fragment, i, l)
        }
    }

}
