/*
 * Cleanup half of a quote-observer effect: on dispose it logs the effect's symbols, tab index,
 * observer and value, then unsubscribes the observer from price update notifications.
 */
package com.fennevel.ixrora

import app.core.EventBus
import app.data2.SymbolListQuoteFetcher
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ObserverDisposable(
        private val observer: QuoteObserver?,
        private val fragment: IndexHeatmapFragment,
        private val symbols: List<String>,
        private val keyState: MutableState<(IndexHeatmapFragment.HeatmapLaunchedEffectKey)>,
        private val valueState: MutableState<*>
) : DisposableEffectResult {

    override fun dispose() {

        // ObserverEffect subscribes only a non-null observer, so a null one has nothing to
        // unsubscribe and disposal does nothing.
        observer?.let {
            Log.i(fragment.logTag, "ConfigureQuoteStreaming: DisposableEffect(observer.value) cleaning up observer " + symbols + " " + keyState.value.index + " " + observer + " " + valueState.value)

            // Uses the same event name and source class as the subscribe call in ObserverEffect.
            EventBus.getInstance().unsubscribe(it, "PricesUpdateNotification", SymbolListQuoteFetcher::class.java)
        }
    }
}
