/*
 * Formats a node's SymbolData total fields as "totalName (totalSymbol)", with no "Total: " prefix.
 */
package com.fennevel.ixrora

import androidx.compose.ui.text.AnnotatedString

internal object TotalNameLabel : (HeatmapDataLoaded) -> AnnotatedString {
    override fun invoke(node: HeatmapDataLoaded): AnnotatedString {
        val data = node.data as? SymbolData
        val name = data?.totalName ?: AnnotatedString("")
        val symbol = data?.totalSymbol ?: AnnotatedString("")
        // A missing or empty part on either side gives an empty label instead of a partial one
        // like "Metals ()".
        return if (name.length > 0 && symbol.length > 0) {
            name + AnnotatedString(" (") + symbol + AnnotatedString(")")
        } else {
            AnnotatedString("")

        }
    }
}
