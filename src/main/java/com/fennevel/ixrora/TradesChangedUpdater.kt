/*
 * Refreshes the view model from its current data source for the group, then writes a new Date into
 * the time state so that readers of it recompose after the refresh call returns.
 */
package com.fennevel.ixrora

import app.feed.SymbolGroup
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.util.Date

internal class TradesChangedUpdater(
    private val viewModel: HeatmapViewModel,
    private val group: SymbolGroup,
    private val time: MutableState<Date>,
) {
    @JvmName(name = "invoke")
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        viewModel.refresh(viewModel.dataSource, group)
        time.value = Date()
    }
}
