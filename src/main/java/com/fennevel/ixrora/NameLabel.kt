/*
 * Builds a heatmap node's display label from its SymbolData as "name (symbol)", for example name
 * "Gold" and symbol "AU" give "Gold (AU)".
 */
package com.fennevel.ixrora

import androidx.compose.ui.text.AnnotatedString

internal object NameLabel : (HeatmapDataLoaded) -> AnnotatedString {
    override fun invoke(node: HeatmapDataLoaded): AnnotatedString {
        val data = node.data as? SymbolData
        val name = data?.name ?: AnnotatedString("")
        val symbol = data?.symbol ?: AnnotatedString("")
        // Both parts must be non-empty; non-SymbolData data, or a name without a symbol, yields an
        // empty label.
        return if (name.length > 0 && symbol.length > 0) {
            name + AnnotatedString(" (") + symbol + AnnotatedString(")")
        } else {
            AnnotatedString("")

        }
    }
}
