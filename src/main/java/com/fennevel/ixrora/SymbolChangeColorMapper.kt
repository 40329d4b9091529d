/*
 * Colors a cell from the quote's percent change, measured against the previous price (price minus
 * change). Beyond −3% or +3% it returns deep red or deep green. Inside each one-percent band it
 * hands that band's two shades and bounds to ColorBlender.blend.
 */
package com.fennevel.ixrora

import androidx.compose.ui.graphics.Color

/** Maps a symbol's percent change to a heatmap color. */
object SymbolChangeColorMapper : (HeatmapDataState.HeatmapDataLoaded) -> Color {
    override fun invoke(it: HeatmapDataState.HeatmapDataLoaded): Color {
        // Example: price 102 with change 2 gives 2 / 100 × 100 = 2%. A previous price of zero
        // gives infinity, which lands in a deep color, or NaN, which the next line resets.
        var percentChange = (it.quote.change / (it.quote.price - it.quote.change) * 100.0).toFloat()
        if (percentChange.isNaN()) percentChange = 0f
        return when {
            percentChange < -3f -> ChangeColors.deepRed()
            percentChange < -2f -> ColorBlender.blend(
                ChangeColors.deepRed(), ChangeColors.red(), -3f, -2f, percentChange
            )
            percentChange < -1f -> ColorBlender.blend(
                ChangeColors.red(), ChangeColors.lightRed(), -2f, -1f, percentChange
            )
            percentChange < 0f -> ColorBlender.blend(
                ChangeColors.lightRed(), ChangeColors.neutral(), -1f, 0f, percentChange
            )
            percentChange > 3f -> ChangeColors.deepGreen()
            percentChange > 2f -> ColorBlender.blend(
                ChangeColors.green(), ChangeColors.deepGreen(), 2f, 3f, percentChange
            )
            percentChange > 1f -> ColorBlender.blend(
                ChangeColors.lightGreen(), ChangeColors.green(), 1f, 2f, percentChange
            )
            else -> ColorBlender.blend(
                ChangeColors.neutral(), ChangeColors.lightGreen(), 0f, 1f, percentChange
            )
        }
    }
}
