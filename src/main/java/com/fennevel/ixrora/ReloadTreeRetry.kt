package com.fennevel.ixrora

import E3.SymbolGroup
import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.MutableState
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class ReloadTreeRetry(
    private val fragment: IxroRaFragment,
    private val list: List<SymbolGroup>,
    private val flag: MutableState<Boolean>,
    private val toggle: MutableState<Boolean>,
) {
    @JvmName(name = "invoke")
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // Loading runs in the context from Dispatchers.IO; the delay and log below run back in the
        // caller's context.
        withContext(Dispatchers.IO) {
            LoadTreeOnIo(list, fragment, flag, toggle).invoke(this)
        }
        // Wait a second before reloading, so quotes have time to arrive.
        delay(1000L)
        // This only logs after the wait; no second load happens in this method.
        Log.i(fragment.logTag, "Reload tree to see if quotes loaded...")
    }
}
