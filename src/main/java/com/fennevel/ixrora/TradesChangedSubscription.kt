/*
 * Ends the trade-change subscription when the effect leaves composition, removing the listener
 * under the same notification name and Trade class that TradesChangedEffect registered.
 */
package com.fennevel.ixrora

import app.core.EventBus
import app.core.Listener
import app.ui2.Trade
import androidx.compose.runtime.DisposableEffectResult

class TradesChangedSubscription(private val callback: Listener) : DisposableEffectResult {
    override fun dispose() {
        EventBus.getInstance().removeObserver(callback, "TradesChangedNotification", Trade::class.java)
    }
}
