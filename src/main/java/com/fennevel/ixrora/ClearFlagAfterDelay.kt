/*
 * Suspends for delayMs, then clears the shared flag and logs that the transition is complete; if
 * the coroutine is cancelled during the delay, the flag keeps its value.
 */
package com.fennevel.ixrora

import app.data2.Logger2
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ClearFlagAfterDelay(
    private val delayMs: Long,
    private val fragment: IxroRaFragment,
    private val flag: MutableState<Boolean>,
) {
    @JvmName(name = "invoke")
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        delay(delayMs)
        flag.value = false
        Logger2.logInfo(fragment.getLogTag(), "MainContent: transition complete")
    }
}
