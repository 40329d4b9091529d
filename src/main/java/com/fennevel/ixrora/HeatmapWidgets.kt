/*
 * The index heatmap screen's composables: an object whose members mostly forward to shared pieces
 * or to builders such as ShareHeatmapButton, ShareSectorButton and TabRowComposable. Treemap and
 * DetailTreemap both draw through the private Chart, which turns a Tree of
 * MutableState<HeatmapDataState> into nested boxes. Member leaves become coloured tiles with the
 * symbol code and day change, and sectors become black blocks with a label. Treemap colours
 * members with RatioColorMapper and makes sector labels tappable; DetailTreemap takes its colour
 * function from the caller and passes no sector handler. Every node is sized by weight.
 */
package com.fennevel.ixrora

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.overpass.treemapchart.compose.TreemapChart
import by.overpass.treemapchart.core.tree.Tree
import kotlinx.coroutines.CoroutineScope

/** The index heatmap's building blocks. */
object HeatmapWidgets {

    @Composable
    fun TopBar(title: String?, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit) {
        // A null title is shown as an empty string.
        HeatmapTopBar(title ?: "", onBack, actions)
    }

    /** Shares a link to the selected index's heatmap. */
    @Composable
    fun ShareAction(state: MutableState<IndexHeatmapFragment.HeatmapLaunchedEffectKey>, fragment: IndexHeatmapFragment) {
        // ShareHeatmapButton yields a RowScope lambda, so it is invoked inside a Row to get that
        // receiver.
        Row { ShareHeatmapButton(state, fragment).invoke(this) }
    }

    /** Shares a link to the sector at [path] of the loaded index. */
    @Composable
    fun SectorShareAction(
        state: IndexHeatmapFragment.IndexDataState,
        path: List<String>,
        name: String?,
        fragment: IndexHeatmapFragment
    ) {
        // A null sector name is passed on as an empty string.
        Row { ShareSectorButton(state, path, fragment, name ?: "").invoke(this) }
    }

    /** One tab per index of the registry. */
    @Composable
    fun TabRow(
        state: MutableState<IndexHeatmapFragment.HeatmapLaunchedEffectKey>,
        scope: CoroutineScope,
        fragment: IndexHeatmapFragment
    ) {
        // TabRowComposable yields a composable lambda that is invoked right away.
        TabRowComposable(state, scope, fragment).invoke()
    }

    @Composable
    fun TabRowBackgroundColor(): Color = tabRowBackgroundColor()

    @Composable
    fun Loading() {
        HeatmapLoadingIndicator()
    }

    @Composable
    fun Spacer() {
        androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
    }

    /**
     * The index's treemap: sectors as labelled blocks (tapping the label opens the sector), their
     * members as tiles sized by market cap and coloured by the day's change; tapping a tile
     * opens the member.
     */
    @Composable
    fun Treemap(
        tree: Tree<MutableState<HeatmapDataState>>,
        onShare: (Unit) -> Unit,
        onBackList: List<(Unit) -> Unit>,
        onTabSelected: (String, Boolean) -> Unit,
        onSectorClick: (String) -> Unit,
        onSymbolClick: (HeatmapDataState.HeatmapDataLoaded) -> Unit,
        modifier: Modifier = Modifier
    ) {
        Chart(tree, { RatioColorMapper(it) }, onSectorClick, onSymbolClick, modifier)
    }

    /** One sector's treemap, its members coloured by [colorProvider]. */
    @Composable
    fun DetailTreemap(
        tree: Tree<MutableState<HeatmapDataState>>,
        onShare: (Unit) -> Unit,
        colorProvider: (HeatmapDataState.HeatmapDataLoaded) -> Color,
        onBackList: List<(Unit) -> Unit>,
        onTabSelected: (String, Boolean) -> Unit,
        onSymbolClick: (HeatmapDataState.HeatmapDataLoaded) -> Unit,
        animate: Boolean
    ) {
        // A null sector handler makes SectorLabel leave the sector labels untappable in this view.
        Chart(tree, colorProvider, null, onSymbolClick, Modifier)
    }

    @Composable
    private fun Chart(
        tree: Tree<MutableState<HeatmapDataState>>,
        colorProvider: (HeatmapDataState.HeatmapDataLoaded) -> Color,
        onSectorClick: ((String) -> Unit)?,
        onSymbolClick: (HeatmapDataState.HeatmapDataLoaded) -> Unit,
        modifier: Modifier
    ) {
        // Members are sized by market cap and sectors by their current value.
        TreemapChart(tree, { weight(it.value) }, modifier.fillMaxSize()) { node, groupContent ->
            when (val state = node.data.value) {
                is HeatmapDataState.HeatmapDataLoaded -> Column(
                    Modifier
                        .padding(1.dp)
                        .background(colorProvider(state))
                        .fillMaxSize()
                        .clickable { onSymbolClick(state) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(state.quote.symbolCode, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
                    // The format always shows a sign and two decimals, e.g. 1.234 gives "+1.23%"
                    // and -0.5 gives "-0.50%"; String.format uses the default locale, so the
                    // decimal mark may be a comma.
                    Text(
                        String.format("%+.2f%%", state.changePercent()),
                        color = Color.White,
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                }
                is HeatmapDataState.TreeLoaded -> Box(Modifier.fillMaxSize().background(Color.Black)) {
                    // The children come first, so the sector label drawn after them stays on top.
                    groupContent(node)
                    // The root is compared by reference and gets no label; only the sectors under
                    // it are labelled.
                    if (node !== tree.root) {
                        SectorLabel(state.name, onSectorClick)
                    }
                }
            }
        }
    }

    @Composable
    private fun BoxScope.SectorLabel(name: String, onSectorClick: ((String) -> Unit)?) {
        // Padding comes before the translucent background, so the label sits slightly inset from
        // the block's corner.
        val label = Modifier
            .padding(2.dp)
            .background(Color.White.copy(alpha = 0.6f))
        // Clickable is added after the background only when there is a handler, so the tap area
        // matches the shaded label; the inner horizontal padding then keeps the text off its
        // edges.
        Text(
            name,
            color = Color.Black,
            fontSize = 12.sp,
            maxLines = 1,
            style = MaterialTheme.typography.caption,
            modifier = (if (onSectorClick != null) label.clickable { onSectorClick(name) } else label)
                .padding(horizontal = 2.dp)
        )
    }

    /**
     * The when has no else branch, so a new HeatmapDataState subclass fails to compile here until
     * its weight is defined.
     */
    private fun weight(state: HeatmapDataState): Double = when (state) {
        is HeatmapDataState.HeatmapDataLoaded -> state.marketCap
        is HeatmapDataState.TreeLoaded -> state.value()
    }
}

/** The frame the index heatmap's treemap sits in. */
@Composable
fun HeatmapContainer(modifier: Modifier, content: @Composable () -> Unit) {
    // The box fills the width; its height comes from the caller's modifier and from the content.
    Box(modifier.fillMaxWidth()) { content() }
}

/** The index heatmap's share icons, as icon-button content. */
object IndexIcons {
    /**
     * Both icons show the same image and differ only in the content description read by
     * accessibility services.
     */
    fun share(): @Composable () -> Unit = { Icon(Icons.Default.Share, contentDescription = "Share Heatmap") }
    fun shareSector(): @Composable () -> Unit = { Icon(Icons.Default.Share, contentDescription = "Share Sector") }
}
