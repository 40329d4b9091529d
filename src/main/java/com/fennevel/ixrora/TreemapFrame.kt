/*
 * Draws a treemap inside a section with a 4 dp shadow and rounded corners, clipped to its bounds,
 * and opens a symbol detail screen when a symbol is clicked. Tree, tile selection, symbols and
 * tile content pass straight through to the treemap; only the click handler is built here.
 */
package com.fennevel.ixrora

import android.util.Log
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import by.overpass.treemapchart.core.tree.Tree
import com.fennevel.SymbolNavigator
import y3.SectionScaffold

class TreemapFrame(
    private val modifier: Modifier,
    private val fragment: IxroRaFragment,
    private val targetFragment: IxroRaFragment,
    private val tree: Tree,
    private val onTileSelected: (Any?) -> Any?,
    private val symbols: List<Any>,
    private val tileContent: (Any?, Any?) -> Any?
) {
    @Composable
    fun invoke() {
        // The click handler logs under fragment's tag but navigates under targetFragment, with no
        // source and replaceExisting set to true; the treemap header is turned off.
        SectionScaffold.Section(
            modifier = modifier
                .shadow(
                    elevation = 4.dp,
                    shape = RoundedCornerShape(4.dp)
                )
                .clipToBounds(),
            content = {
                HeatmapWidgets.Treemap(
                    tree = tree,
                    onTileSelected = onTileSelected,
                    symbols = symbols,
                    tileContent = tileContent,
                    onSymbolClick = { sym ->
                        Log.i(fragment.getLogTag(), "ChildTreemap: clicked ${sym.symbol()}")
                        SymbolNavigator.openSymbolDetail(
                            symbol = sym.symbol(),
                            parentFragment = targetFragment,
                            source = null,
                            replaceExisting = true
                        )
                    },
                    showHeader = false
                )
            }
        )
    }
}
