/*
 * Shows a row checkbox bound to the shared heatmap grouping mode and asks the fragment to apply
 * each change in the supplied coroutine scope.
 */
package com.fennevel.ixrora

import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class GroupingMenuItem(
                private val fragment: IxroRaFragment,
                private val state: MutableState<HeatmapGroupingMode>,
                private val coroutineScope: CoroutineScope
            ) {
                @Composable
                operator fun invoke(rowScope: RowScope) {
                    with(rowScope) {
                        // Ticked only in GainLoss mode; each change flips on the current state
                        // rather than on the Boolean passed in, so Single becomes GainLoss and
                        // GainLoss becomes Single.
                        fragment.RowCheckbox(
                            text = "Group By Gain/Loss",
                            checked = state.value == HeatmapGroupingMode.GainLoss,
                            onCheckedChange = { fromUser ->
                                state.value = if (state.value == HeatmapGroupingMode.Single)
                                    HeatmapGroupingMode.GainLoss
                                else
                                    HeatmapGroupingMode.Single
                                fragment.updateGroupingMode(state, coroutineScope)
                            }
                        )
                    }
                }
            }
