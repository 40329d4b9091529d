/*
 * Resets each given state in list order through resetState.
 */
package com.fennevel.ixrora

import androidx.compose.runtime.MutableState

private fun resetStates(states: List<MutableState<*>>) {
    states.forEach { resetState(it) }
}
