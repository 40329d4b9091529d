/*
 * Builds a styled "Today: change (percent)" label from a loaded heatmap node; invoke only
 * delegates to buildTodayLabel, which reads both values from the node's data when that data is
 * SymbolData.
 */
package com.fennevel.ixrora

import androidx.compose.ui.text.AnnotatedString

object AnnotatedTodayLabelFormatter : (HeatmapDataState.HeatmapDataLoaded) -> AnnotatedString {

    override fun invoke(node: HeatmapDataState.HeatmapDataLoaded): AnnotatedString =
        buildTodayLabel(node)

    private fun buildTodayLabel(node: HeatmapDataState.HeatmapDataLoaded): AnnotatedString {
        val data = node.data as? SymbolData
        val dayChange = data?.dayChange ?: AnnotatedString("")
        val dayPercent = data?.dayPercent ?: AnnotatedString("")

        // Both parts must be non-empty, so non-SymbolData data or a missing value gives an empty
        // label, not a half-filled one.
        return if (dayChange.length > 0 && dayPercent.length > 0) {
            AnnotatedString("Today: ") +
                    dayChange +
                    AnnotatedString(" (") +
                    dayPercent +
                    AnnotatedString(")")
        } else {
            AnnotatedString("")
        }
    }
}
