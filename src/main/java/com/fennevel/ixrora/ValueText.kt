/*
 * Returns the node's SymbolData value with no prefix; missing data or non-SymbolData data gives an
 * empty string.
 */
package com.fennevel.ixrora

import androidx.compose.ui.text.AnnotatedString

internal object ValueText : (HeatmapDataLoaded) -> AnnotatedString {
    override fun invoke(node: HeatmapDataLoaded): AnnotatedString {
        val data = node.data as? SymbolData
        return data?.value ?: AnnotatedString("")
    }
}
