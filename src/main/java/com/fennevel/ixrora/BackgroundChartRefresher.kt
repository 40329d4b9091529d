/*
 * Swaps the shared background chart key for a fresh one, stamped now and carrying the current
 * index, once the existing key is older than delayMs.
 */
package com.fennevel.ixrora

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.util.Date

internal class BackgroundChartRefresher(
    private val chartKey: MutableState<IxroRaFragment.BackgroundChartKey>,
    private val delayMs: Long,
    private val index: MutableIntState,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // The comparison is strict: with delayMs 60000, a key 60000 ms old is kept and a key 60001
        // ms old is renewed.
        if (System.currentTimeMillis() - chartKey.value.date.time > delayMs) {
            chartKey.value = IxroRaFragment.BackgroundChartKey(
                    date = Date(),
                    index = index.intValue,
            )
        }
    }
}
