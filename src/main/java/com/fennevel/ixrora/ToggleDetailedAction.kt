/*
 * A no-argument callback that flips the shared view mode between Simple and Detailed and then has
 * the fragment apply it.
 */
package com.fennevel.ixrora

import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState

class ToggleDetailedAction(
                    private val state: MutableState<HeatmapViewMode>,
                    private val fragment: IxroRaFragment,
                    private val coroutineScope: CoroutineScope
                ) : () -> Unit {
                    override fun invoke() {
                        // Any mode other than Simple switches to Simple, so Detailed becomes
                        // Simple.
                        state.value = if (state.value == HeatmapViewMode.Simple)
                            HeatmapViewMode.Detailed
                        else
                            HeatmapViewMode.Simple
                        fragment.updateViewMode(state, coroutineScope)
                    }
                }
