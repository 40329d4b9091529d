/*
 * Compose pieces of one symbol group's heatmap screen: a top bar with a back action, a centred
 * spinner, summary rows, a colour key and the treemap itself. The treemap draws a Tree of
 * MutableState<HeatmapTile>, sizing each node by its tile's weight. Symbol leaves become coloured,
 * tappable tiles, and group nodes become black blocks that lay out their children under a caption.
 * The summary texts read MutableState holders passed in by the caller, so they recompose whenever
 * those values change. Tapping a symbol tile sets the shared selection before it opens the details
 * fragment.
 */
package com.fennevel.ixrora

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.feed.SelectionHolder
import app.feed.SymbolGroup
import app.ui.AlertResIds
import app.util.FragmentUtils
import by.overpass.treemapchart.compose.TreemapChart
import by.overpass.treemapchart.core.tree.Tree
import com.fennevel.SymbolDetailsFragment

@Composable
fun HeatmapTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit) {
    // The title is cut to one line with an ellipsis, so a long group name cannot push the back
    // button or the actions out of the bar.
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back")
            }
        },
        actions = actions
    )
}

@Composable
fun HeatmapLoadingIndicator() {
    // The box takes all the space it is given, so the spinner sits in the middle of the screen
    // area rather than at the top.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** A padded full-width row holding one line of the summary. */
@Composable
fun SectionScaffold(content: @Composable RowScope.() -> Unit) {
    // SpaceBetween pushes the first child to the start and the last to the end, so two texts in
    // one row sit at opposite edges.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/** Fades [content] in when [animate] is set; otherwise shows it at once. */
@Composable
fun AnimatedAppearance(animate: Boolean, content: @Composable () -> Unit) {
    // With animate false the state starts visible, so the target of true changes nothing and the
    // content shows at once; with animate true it starts hidden and fades in. remember keeps the
    // state across recompositions, so the fade runs once and a later change of animate does not
    // restart it.
    val state = remember { MutableTransitionState(!animate).apply { targetState = true } }
    AnimatedVisibility(visibleState = state, enter = fadeIn()) {
        content()
    }
}

/** The selected tab's title and the group's change today. */
@Composable
fun SummaryTextContent(tabs: List<String>, showTotalPercentDaily: MutableState<String>, selectedTabIndex: Int) {
    // getOrElse gives an empty title when the index is outside the list, for example index 3 with
    // three tabs.
    Text(tabs.getOrElse(selectedTabIndex) { "" }, fontWeight = FontWeight.Bold)
    Text("Today: " + showTotalPercentDaily.value)
}

/** The group's gain today and in total. */
@Composable
fun TotalLabelsContent(
    symbolGroup: SymbolGroup,
    showNetAmountDaily: MutableState<String>,
    showTotalGainDaily: MutableState<String>
) {
    Text("Today: " + showNetAmountDaily.value)
    // totalChangeColor is used as a packed ARGB int through Color(Int).
    Text("Total: " + showTotalGainDaily.value, color = Color(symbolGroup.totalChangeColor))
}

/** A row of colour swatches, one per stop, each labelled; the default is the day-change scale. */
@Composable
fun ColorKeyRow(
    label: String,
    stops: List<Int> = listOf(-3, -2, -1, 0, 1, 2, 3),
    labels: List<String> = listOf("-3%", "-2%", "-1%", "0%", "+1%", "+2%", "+3%"),
    colorFn: (Int) -> Color = { stop -> dayPercentColor(stop.toFloat()) }
) {
    // The label keeps its own width and the swatches split what is left, each taking weight 1f;
    // the seven default stops each get a seventh of it.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 1.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 12.sp, modifier = Modifier.padding(end = 4.dp))
        // Worked example for the defaults: stop -3 is not below -3, so dayPercentColor blends from
        // -3 to -2 at fraction 0, giving LossColorStrong; stop 0 falls to the last branch at
        // fraction 0, giving NeutralColor. A stop with no matching label shows a blank swatch.
        stops.forEachIndexed { index, stop ->
            Box(Modifier.weight(1f).background(colorFn(stop)).padding(vertical = 2.dp), contentAlignment = Alignment.Center) {
                Text(labels.getOrElse(index) { "" }, color = Color.White, fontSize = 11.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * The treemap of the group's tiles: each symbol tile takes [colorProvider]'s colour and shows its
 * name and one line per subtitle provider; tapping it opens the symbol's details.
 */
@Composable
fun BackgroundSurfaceContent(
    fragmentContext: IxroRaFragment,
    symbolGroupTreeDataState: Tree<MutableState<HeatmapTile>>,
    symbolGroupBackgroundModifier: Modifier,
    colorProvider: (HeatmapTile) -> Color,
    subTitleProviders: List<(HeatmapTile) -> String>,
    subtitlesMods: (HeatmapTile, Int) -> Modifier
) {
    // Each node's size is read from its tile's weight; the 110dp bottom padding keeps the chart's
    // lower edge clear of the screen's bottom area.
    TreemapChart(
        symbolGroupTreeDataState,
        { state -> state.value.weight },
        symbolGroupBackgroundModifier.fillMaxSize().padding(bottom = 110.dp)
    ) { node, groupContent ->
        val tile = node.data.value
        if (tile is HeatmapTile.Symbol) {
            // Modifier order matters: the outer 1dp padding comes before the background, leaving a
            // gap between neighbouring tiles; clickable covers the coloured area; the inner
            // padding keeps the text off the tile's edge.
            Column(
                Modifier
                    .padding(1.dp)
                    .background(colorProvider(tile))
                    .fillMaxSize()
                    .clickable { openSymbolDetails(fragmentContext, tile) }
                    .padding(1.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(tile.name, color = Color.White, fontWeight = FontWeight.Black, maxLines = 1, style = MaterialTheme.typography.h6)
                // The index goes to subtitlesMods, so each subtitle line can get its own modifier.
                subTitleProviders.forEachIndexed { index, subtitle ->
                    Box(subtitlesMods(tile, index)) {
                        Text(
                            subtitle(tile),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                        )
                    }
                }
            }
        } else {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // The children are laid out first, so the caption drawn after them sits on top.
                groupContent(node)
                // Reference equality skips the root node, and tiles with an empty name get no
                // caption.
                if (node !== symbolGroupTreeDataState.root && tile.name.isNotEmpty()) {
                    Text(
                        tile.name,
                        color = Color.Black,
                        fontSize = 12.sp,
                        maxLines = 1,
                        modifier = Modifier.padding(2.dp).background(Color.White.copy(alpha = 0.6f)).padding(horizontal = 2.dp)
                    )
                }
            }
        }
    }
}

/** Selects the tile's symbol and shows its details over the heatmap, as the watchlist does. */
private fun openSymbolDetails(fragment: IxroRaFragment, tile: HeatmapTile.Symbol) {
    // The selection is stored before the details fragment is created and shown.
    SelectionHolder.getInstance().setSelection(tile.symbol, tile.group)
    val detailFragment = SymbolDetailsFragment()
    val transaction = fragment.requireActivity().supportFragmentManager.beginTransaction()
    FragmentUtils.prepareTransaction(transaction)
    detailFragment.setVisible(false)
    transaction.replace(AlertResIds.fragmentContainer, detailFragment)
    transaction.addToBackStack("symbolList")
    // The transaction goes onto the back stack as "symbolList", so Back returns to the heatmap;
    // commitAllowingStateLoss lets it commit even after the activity state is saved, and the
    // change is lost if that state is restored.
    transaction.commitAllowingStateLoss()
}

/** The group heatmap's icons, as icon-button content. */
object HeatmapIcons {
    /**
     * The lambda is built once and reused as the content of an icon button.
     */
    val menuIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, contentDescription = "Options") }
}
