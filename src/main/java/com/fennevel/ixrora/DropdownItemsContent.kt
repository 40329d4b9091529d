/*
 * Composes the two overflow menu entries: one switches the heatmap view mode and the other
 * switches the grouping mode. Each entry pairs a click action with a label built from the same
 * state, fragment and scope, so the item text and its toggle act on one shared value.
 */
package com.fennevel.ixrora

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DropdownItemsContent(
    private val detailedState: MutableState<HeatmapViewMode>,
    private val fragment: IxroRaFragment,
    private val scope: CoroutineScope,
    private val groupingState: MutableState<HeatmapGroupingMode>,
) {

    @Composable
    @JvmName(name = "invoke")
    operator fun invoke(columnScope: ColumnScope) {
        DropdownMenuItem(
            onClick = ToggleDetailedAction(detailedState, fragment, scope),
            content = { DetailedMenuItem(fragment, detailedState, scope).invoke(this) },
        )
        DropdownMenuItem(
            onClick = ToggleGroupingAction(groupingState, fragment, scope),
            content = { GroupingMenuItem(fragment, groupingState, scope).invoke(this) },
        )
    }
}
