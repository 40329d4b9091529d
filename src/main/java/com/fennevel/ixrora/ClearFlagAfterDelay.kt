package com.fennevel.ixrora

import S3.AppLogger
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
        // If the coroutine is cancelled during the delay, the flag stays set and nothing is
        // logged.
        delay(delayMs)
        IxroRaFragment.setTransitionStatic(flag, false)
        AppLogger.log(fragment.logTag, "MainContent: transition complete")
    }
}
