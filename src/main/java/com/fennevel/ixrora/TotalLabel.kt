/*
 * Builds a "Total: name (symbol)" label from a heatmap node's SymbolData total fields, for example
 * "Total: Metals (M)".
 */
package com.fennevel.ixrora

import androidx.compose.ui.text.AnnotatedString

internal object TotalLabel : (HeatmapDataLoaded) -> AnnotatedString {
    override fun invoke(node: HeatmapDataLoaded): AnnotatedString {
        val data = node.data as? SymbolData
        val name = data?.totalName ?: AnnotatedString("")
        val symbol = data?.totalSymbol ?: AnnotatedString("")
        // If either total field is empty, or the data is not SymbolData, the whole label is empty,
        // with no bare "Total: " prefix.
        return if (name.length > 0 && symbol.length > 0) {
            AnnotatedString("Total: ") + name + AnnotatedString(" (") + symbol + AnnotatedString(")")
        } else {
            AnnotatedString("")

        }
    }
}
