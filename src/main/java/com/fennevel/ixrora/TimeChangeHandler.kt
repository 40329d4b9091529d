/*
 * Refreshes the view model for the group when its creation time or grouping mode has changed. A
 * new creation time also stamps the shared time state and renews the background chart key if it is
 * stale. Otherwise, a grouping mismatch copies the selected grouping into the model before
 * refreshing.
 */
package com.fennevel.ixrora

import app.data2.Logger2
import app.feed.SymbolGroup
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.util.Date

internal class TimeChangeHandler(
    private val viewModel: HeatmapViewModel,
    private val date: Date,
    private val fragment: IxroRaFragment,
    private val group: SymbolGroup,
    private val time: MutableState<Date>,
    private val chartKey: MutableState<IxroRaFragment.BackgroundChartKey>,
    private val grouping: MutableState<HeatmapGroupingMode>,
) {

    @JvmName(name = "invoke")
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // The comparison uses the date captured when this handler was built; != calls equals, so
        // distinct Date objects with the same timestamp count as unchanged.
        if (viewModel.createTime != date) {
            Logger2.logInfo(fragment.getLogTag(), "MainContent: createTimeChanged")
            viewModel.refresh(viewModel.dataSource, group)
            time.value = Date()
            // Renew the background chart key once it is older than a minute.
            if (Date().time - chartKey.value.date.time > 60000L) {
                // Only the timestamp moves and the index is kept: a key 90000 ms old is replaced,
                // while one 30000 ms old is kept and logged.
                chartKey.value = IxroRaFragment.BackgroundChartKey(Date(), chartKey.value.index)
            } else {
                Logger2.logInfo(fragment.getLogTag(), "MainContent: chart not too old")
            }
        } else if (viewModel.groupingMode !== grouping.value) {
            // The mode is written before refresh, so the refresh runs with the selected grouping
            // already in the model.
            viewModel.groupingMode = grouping.value
            viewModel.refresh(viewModel.dataSource, group)
        }
    }
}
