/*
 * Prefixes a node's SymbolData value with "Value: ", for example "12.5" becomes "Value: 12.5".
 */
package com.fennevel.ixrora

import androidx.compose.ui.text.AnnotatedString

internal object ValueLabel : (HeatmapDataLoaded) -> AnnotatedString {
    override fun invoke(node: HeatmapDataLoaded): AnnotatedString {
        val data = node.data as? SymbolData
        val value = data?.value ?: AnnotatedString("")
        // An empty or missing value is returned unchanged, so no bare "Value: " prefix appears.
        return if (value.length > 0) {
            AnnotatedString("Value: ") + value
        } else { value }
    }
}
