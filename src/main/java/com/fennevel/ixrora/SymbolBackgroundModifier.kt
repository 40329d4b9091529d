/*
 * Chooses a heatmap cell's background as a function of an integer mode. When the mode equals 2,
 * the stored modifier is given the color computed from the state.
 */
package com.fennevel.ixrora

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * When [showSymbolColors] is 2, backs the modifier with the symbol's color;
 * otherwise returns a plain Modifier.
 */
class SymbolBackgroundModifier(
    private val modifier: Modifier,
    private val colorForSymbolStatic: (HeatmapDataState.HeatmapDataLoaded) -> Color,
) : (Int, HeatmapDataState.HeatmapDataLoaded) -> Modifier {
    /**
     * Example: mode 1 yields an empty Modifier rather than the stored one, so any size or padding
     * carried by the stored modifier is lost.
     */
    fun backgroundModifierFor(
        showSymbolColors: Int,
        state: HeatmapDataState.HeatmapDataLoaded,
    ): Modifier =
        if (showSymbolColors == 2) modifier.background(colorForSymbolStatic.invoke(state)) else Modifier

    override fun invoke(p1: Int, p2: HeatmapDataState.HeatmapDataLoaded): Modifier =
        backgroundModifierFor(p1, p2)

}
