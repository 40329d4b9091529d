/*
 * Subscribes to trade-change notifications on the shared EventBus for as long as a disposable
 * effect lives. Each notification launches a coroutine in the given scope that refreshes the view
 * model for the group and stamps the time state. The returned TradesChangedSubscription removes
 * the same listener object on dispose, so registering and removing must share one callback
 * instance.
 */
package com.fennevel.ixrora

import app.core.Event
import app.core.EventBus
import app.core.Listener
import app.feed.SymbolGroup
import app.ui2.Trade
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Date

internal class TradesChangedEffect(
    private val scope: CoroutineScope,
    private val viewModel: HeatmapViewModel,
    private val group: SymbolGroup,
    private val time: MutableState<Date>,
) {

    private fun launchTradesUpdate(
        coroutineScope: CoroutineScope,
        viewModel: HeatmapViewModel,
        group: SymbolGroup,
        time: MutableState<Date>,
        notification: Event,
    ) {
        // Launching keeps the bus callback from suspending; each notification starts its own
        // refresh coroutine, so several can run at once.
        coroutineScope.launch {
            TradesChangedUpdater(viewModel, group, time).invoke(this)
        }
    }

    @JvmName(name = "invoke")
    operator fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        val callback = Listener { notification: Event ->
            launchTradesUpdate(scope, viewModel, group, time, notification)
        }

        val handler = EventBus.getInstance()
        val messageWhat = "TradesChangedNotification"
        val eventClass = Trade::class.java
        // The name and the Trade class used here must match the ones passed to removeObserver on
        // dispose.
        handler.addObserver(messageWhat, eventClass, null, callback)

        return TradesChangedSubscription(callback)
    }
}
