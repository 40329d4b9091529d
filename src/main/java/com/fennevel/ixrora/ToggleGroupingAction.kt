/*
 * A no-argument callback that flips the shared grouping mode between Single and GainLoss and then
 * has the fragment apply it.
 */
package com.fennevel.ixrora

import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState

class ToggleGroupingAction(
                    private val state: MutableState<HeatmapGroupingMode>,
                    private val fragment: IxroRaFragment,
                    private val coroutineScope: CoroutineScope
                ) : () -> Unit {
                    override fun invoke() {
                        state.value = if (state.value == HeatmapGroupingMode.Single)
                            HeatmapGroupingMode.GainLoss
                        else
                            HeatmapGroupingMode.Single
                        // Runs after the state is written, so the fragment receives the flipped
                        // mode; any mode other than Single becomes Single.
                        fragment.updateGroupingMode(
                            state,
                            coroutineScope
                        )
                    }
                }
