package com.fennevel.ads

/**
 * One preload slot of PreloadWrapperAdRequester: loads through its requester and keeps the ad
 * that filled until it is handed out.
 */
class CallbackIndex(val index: Int, val requester: AdRequester) : AdResultCallback {
    private var loading = false
    private var using = false
    private var filledDisplayer: AdDisplayer? = null

    /** Not while loading, while its ad is shown, or while a loaded ad waits to be handed out. */
    @Synchronized
    fun isReadyForRequest(): Boolean = !loading && !using && filledDisplayer == null

    fun requestAdFill(callback: AdResultCallback) {
        synchronized(this) { loading = true }
        requester.requestAdFill(callback)
    }

    /**
     * Hands the loaded ad to the callback and marks the slot in use; without one the callback
     * hears noFill and false is returned.
     */
    fun useFilledIfAvailable(callback: AdResultCallback?): Boolean {
        val displayer: AdDisplayer?
        synchronized(this) {
            displayer = filledDisplayer
            filledDisplayer = null
            if (displayer != null) using = true
        }
        if (displayer == null) {
            callback?.noFill()
            return false
        }
        callback?.filled(displayer)
        return true
    }

    @Synchronized
    fun markNotUsing() {
        using = false
    }

    @Synchronized
    override fun filled(displayer: AdDisplayer?) {
        loading = false
        filledDisplayer = displayer
    }

    @Synchronized
    override fun noFill() {
        loading = false
    }

    override fun adOpened() {
    }

    override fun adClosed() {
    }
}
