/*
 * Disposable effect body that subscribes the current quote observer to price update notifications
 * from the symbol list quote fetcher. It returns an ObserverDisposable that undoes that
 * subscription.
 */
package com.fennevel.ixrora

import app.core.EventBus
import app.data2.SymbolListQuoteFetcher
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class ObserverEffect(
        private val observerState: MutableState<QuoteObserver?>,
        private val fragment: IndexHeatmapFragment,
        private val symbols: List<String>,
        private val keyState: MutableState<(IndexHeatmapFragment.HeatmapLaunchedEffectKey)>,
        private val valueState: MutableState<*>
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // The observer is read once here and handed to the disposable, so cleanup acts on this
        // same instance even if the state holds another observer later.
        val observer= observerState.value
        Log.i(fragment.logTag, "ConfigureQuoteStreaming: DisposableEffect(observer.value) " + symbols + " " + keyState.value.index + " " + observer + " " + valueState.value)

        observer?.let {
            EventBus.getInstance().subscribe(it, "PricesUpdateNotification", SymbolListQuoteFetcher::class.java)
        }
        return ObserverDisposable(observer, fragment, symbols, keyState, valueState)
    }
}
