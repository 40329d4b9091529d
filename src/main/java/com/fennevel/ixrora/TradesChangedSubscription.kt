package com.fennevel.ixrora

import B3.NotificationCenter
import B3.NotificationObserver
import Q3.TradesChangedEvent
import androidx.compose.runtime.DisposableEffectResult

class TradesChangedSubscription(private val callback: NotificationObserver) : DisposableEffectResult {
    override fun dispose() {
        // The name and event class must match those used in addObserver.
        NotificationCenter.getInstance().removeObserver(callback, "TradesChangedNotification", TradesChangedEvent::class.java)
    }
}
