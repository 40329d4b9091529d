/*
 * Shows a row checkbox bound to the shared heatmap view mode and asks the fragment to apply each
 * change in the supplied coroutine scope.
 */
package com.fennevel.ixrora

import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The mode lives in the caller's MutableState, so a change made here is visible to all of its
 * readers.
 */
class DetailedMenuItem(
                private val fragment: IxroRaFragment,
                private val state: MutableState<HeatmapViewMode>,
                private val coroutineScope: CoroutineScope
            ) {
                @Composable
                operator fun invoke(rowScope: RowScope) {
                    with(rowScope) {
                        // Ticked only in Detailed mode; true selects Detailed, false selects
                        // Simple, and the state is written before updateViewMode runs.
                        fragment.RowCheckbox(
                            text = "Show Detailed",
                            checked = state.value == HeatmapViewMode.Detailed,
                            onCheckedChange = { fromUser ->
                                state.value = if (fromUser)
                                    HeatmapViewMode.Detailed
                                else
                                    HeatmapViewMode.Simple
                                fragment.updateViewMode(state, coroutineScope)
                            }
                        )
                    }
                }
            }
