package com.fennevel.ixrora

import androidx.compose.ui.graphics.Color
import app.feed.SymbolGroup

/** Maps the quote's value for [group] to a heatmap color. */
class SymbolVolumeColorMapper(
    private val group: SymbolGroup?,
    private val fragment: IxroRaFragment
) : (HeatmapDataState.HeatmapDataLoaded) -> Color {
    fun volumeColorFor(it: HeatmapDataState.HeatmapDataLoaded): Color {
        // A missing or NaN value counts as zero
        var volVal = it.quote.getSymbolTradesFor(group)?.returnPercent?.toFloat() ?: 0f
        if (volVal.isNaN()) volVal = 0f
        // The color scale comes from the fragment, so a null group or missing value gets the
        // fragment's color for 0.
        return fragment.percentColor(volVal)
    }

    override fun invoke(p1: HeatmapDataState.HeatmapDataLoaded): Color = volumeColorFor(p1)
}
