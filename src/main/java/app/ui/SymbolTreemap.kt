/*
 * Builds and draws a treemap of trading symbols with Compose. buildGroupTree turns a SymbolGroup
 * into a one-level Tree whose leaves are sized by absolute total P/L. SymbolTreemapComposable
 * passes that tree to TreemapChart, which sizes each node by its size field. Leaves become colored
 * tiles with auto-resized name and subtitle text, and groups become framed boxes with a name tag.
 * Tile color and subtitle text come from replaceable provider functions, which by default use the
 * sign of the change and the notes.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.data2.ColorResources
import app.feed.Symbol
import app.feed.SymbolGroup
import app.ui.autosize.AutoResizingCanvasText
import by.overpass.treemapchart.compose.TreemapChart
import by.overpass.treemapchart.core.tree.Tree
import by.overpass.treemapchart.core.tree.tree
import kotlin.math.abs

/**
 * Sample tree used as the default data of [SymbolTreemapComposable]
 */
private val sampleTree = tree<SymbolNode>(SymbolNode.TreemapGroup("My Group", 35.0, null, null)) {
    node(SymbolNode.TreemapGroup("Sub Group 1", 50.0, null, null)) {
        node(createSymbol("TSLA", 11.0))
        node(createSymbol("AAPL", 4.0))
        node(createSymbol("MSFT", 3.0))
        node(createSymbol("GOOGL", 1.0))
    }
    node(SymbolNode.TreemapGroup("Sub Group 2", 7.0, null, null)) {
        node(createSymbol("XLE", 4.0))
        node(createSymbol("XLU", 4.0))
        node(createSymbol("XLK", 4.0))
        node(createSymbol("XRE", 4.0))
    }
}

/**
 * [Tree] builder from [SymbolGroup]
 */
fun buildGroupTree(group: SymbolGroup): Tree<SymbolNode> {
    // Each element must be a Symbol, or the cast throws a ClassCastException; each one is paired
    // with its total P/L within this group.
    val symbols = group.getSymbolsWithData().toList().map { it as Symbol }.map {
        Triple(it, it.getSymbolTradesFor(group).totalPl, it.change)
    }
    // Losses add to the area just like gains, so P/L values of +30 and -20 give a group value of
    // 50.
    val groupValue = symbols.sumOf { abs(it.second) }
    return tree(SymbolNode.TreemapGroup(group.name, groupValue, null, null)) {
        // Sorting uses the signed P/L, so gains come first and the largest losses come last: +30,
        // -20 and 5 are ordered 30, 5, -20. The tile size is the absolute value, while the signed
        // value is kept as the last argument.
        symbols.sortedByDescending { it.second }.forEach { (symbol, size) ->
            node(SymbolNode.Sym(symbol.symbolCode, abs(size), symbol, size))
        }
    }
}

/**
 * Extracts a color for a given [SymbolNode.Sym]
 */
fun DefaultColorProvider(sym: SymbolNode.Sym): Color {
    // A change of exactly zero is gray, a positive change uses the secondary color and a negative
    // change uses the primary color.
    return if (sym.symbol.change == 0.0) Color.LightGray
    else if (sym.symbol.change > 0.0) Color(ColorResources.getSecondaryColor())
    else Color(ColorResources.getPrimaryColor())
}

/**
 * Extracts a change info for a given [SymbolNode.Sym]
 */
fun DefaultSubtitleProvider(sym: SymbolNode.Sym): String {
    // Only a null notes value falls back to the default text; an empty string is shown as it is.
    return sym.symbol.notes ?: "no change"
}

@Composable
private fun SectionSymbols(color: Color?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // With no color, the content is drawn directly, without a wrapping box.
    color?.let { bgColor ->
        Box(modifier.background(bgColor)) {
            content()
        }
    } ?: content()
}

/**
 * Base composable function for displaying [Tree] model as Treemap
 */
@Composable
fun SymbolTreemapComposable(
    tree: Tree<SymbolNode> = sampleTree,
    color: (SymbolNode.Sym) -> Color = ::DefaultColorProvider,
    subtitles: List<(SymbolNode.Sym) -> String> = listOf(::DefaultSubtitleProvider),
    modifierFor: (Int, SymbolNode.Sym) -> Modifier = { _, _ -> Modifier },
    onGroupClick: ((SymbolNode) -> Unit)? = null,
    onSymbolClick: ((SymbolNode) -> Unit)? = null,
) {

    // The name and subtitle styles use white text with a black shadow, so they stay readable on
    // any tile color.
    val nameStyle = MaterialTheme.typography.h6.copy(
        color = Color.White,
        fontWeight = FontWeight.Black,
        shadow = Shadow(Color.Black, offset = Offset(2f, 2f), 4f)
    )

    val subStyle = MaterialTheme.typography.body1.copy(
        color = Color.White,
        fontWeight = FontWeight.Bold,
        shadow = Shadow(Color.Black, offset = Offset(2f, 2f), 4f)
    )

    val groupStyle = MaterialTheme.typography.h6.copy(
        fontSize = 12.sp
    )

    // A single measurer, remembered across recompositions, is shared by every auto-resizing text
    // in the chart.
    val measurer = rememberTextMeasurer()
    // The node lambda gets each tree node and a groupContent callback; this code calls that
    // callback only for group nodes.
    TreemapChart(
        tree,
        { item -> item.size },
        Modifier
            .fillMaxHeight()
            .fillMaxWidth()
    ) { node, groupContent ->
        val item = node.data
        // A node takes the tile branch only if it is a Sym with no children. A Sym that has
        // children matches neither branch and draws nothing.
        if (node.children.isEmpty() && item is SymbolNode.Sym) {
            // The outer padding leaves a 1dp gap between tiles, and the inner padding insets the
            // text by 1dp.
            var labelModifier = Modifier
                .padding(1.dp)
                .background(color(item))
                .fillMaxSize()
                .padding(1.dp)

            // A click handler is added only when a callback is supplied.
            onSymbolClick?.let {
                labelModifier = labelModifier.clickable {
                    it.invoke(item)
                }
            }
    
            Column(labelModifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                AutoResizingCanvasText(
                    item.name,
                    fallBackText = "",
                    textMeasurer = measurer,
                    style = nameStyle,
                    color = Color.White,
                    fontSize = 5f.sp,
                    maxHeightFraction = 0.5f
                )
                // Each subtitle provider adds one row. modifierFor gets the provider's index and
                // the item, so the caller can style each row separately.
                subtitles.forEachIndexed { index, subtitle ->
                    Box(modifierFor.invoke(index, item)
                    ) {
                        AutoResizingCanvasText(
                            text = subtitle(item),
                            fallBackText = "",
                            textMeasurer = measurer,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            style = subStyle,
                            color = Color.White,
                            fontSize = 5f.sp,
                            maxHeightFraction = 0.5f
                        )
                    }
                }
            }

        } else if (item is SymbolNode.TreemapGroup) {

            // A group is clickable only if at least one direct child is a Sym, so a group holding
            // only subgroups, such as the root of the sample tree, ignores clicks.
            val hasSymbols = hasSymbolChildren(node)
            var boxModifier = Modifier.fillMaxSize()
            if (hasSymbols) {
                onGroupClick?.let {
                    boxModifier = boxModifier.clickable {
                        it.invoke(item)
                    }
                }
            }
    
            Box(boxModifier) {
                // This black box is drawn behind the child tiles and shows through the 1dp gaps as
                // a dark frame.
                if (hasSymbols) {
                    Box(Modifier.padding(1.dp).background(Color.Black).fillMaxSize())
                }
                groupContent(node)
                // The name tag is pinned to the top-left on one ellipsized line, and groups with
                // an empty name get no tag.
                if (item.name.isNotEmpty()) {
                    Box(
                        Modifier
                            .padding(2.dp)
                            .align(Alignment.TopStart)
                            .background(
                                Color.White.copy(0.6f), shape = RoundedCornerShape(5.dp)
                            )
                            .padding(horizontal = 1.dp, vertical = 0.dp)
                    ) {
                        Text(
                            item.name, color = Color.Black,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                            style = groupStyle
                        )
                    }
                }
    
            }
        }
    }
}

/**
 * Only direct children are checked. The loop returns true at the first Sym and false when there
 * are no children or no Sym.
 */
fun hasSymbolChildren(node: Tree.Node<SymbolNode>): Boolean {
    for (child in node.children) {
        if (child.data is SymbolNode.Sym) {
            return true
        }
    }
    return false
}

/**
 * Wraps a new Symbol whose code is s, and uses size both as the tile size and as the signed value.
 */
fun createSymbol(s: String, size: Double): SymbolNode.Sym {
    return SymbolNode.Sym(s, size, Symbol().apply {
        symbolCode = s
    }, size)
}

/**
 * The preview wraps the chart in MaterialTheme because the text styles read their typography from
 * it.
 */
@Preview(showBackground = true)
@Composable
fun SymbolTreemapComposablePreviewDirect() {
    MaterialTheme {
        SymbolTreemapComposable()
    }
}
