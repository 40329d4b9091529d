/*
 * Sorts loaded heatmap states by absolute percent change, largest first, so big gains and big
 * losses rank together.
 */
package com.fennevel.ixrora

import androidx.compose.runtime.MutableState

/** Orders states by descending absolute percent change. */
class AbsChangeComparator : Comparator<MutableState<HeatmapDataState.HeatmapDataLoaded>> {
    override fun compare(
        mutableState: MutableState<HeatmapDataState.HeatmapDataLoaded>,
        mutableState2: MutableState<HeatmapDataState.HeatmapDataLoaded>
    ): Int {
        val absPercentAFirst = kotlin.math.abs(
            mutableState2.value.changePercent()
        )
        val absPercentBSecond = kotlin.math.abs(
            mutableState.value.changePercent()
        )
        // Taking the second argument's change first reverses the order: for 2% and −4%, it
        // compares 4 with 2 and returns positive, so −4% sorts first.
        return absPercentAFirst.compareTo(absPercentBSecond)
    }

}
