package com.fennevel.ads

/**
 * One network group of ComboAdRequester: its requesters in priority order, its fallback, and the
 * state of its current request. Changed only while holding the ComboAdRequester's lock.
 */
class AdRequesterStatus(val type: String, val requesters: MutableList<AdRequester>, val fallback: AdRequester?) {
    var inProgress = false
    var skipCount = 0
    var useFallback = false
    /** An ad that filled after another group had already answered, parked for the next request. */
    var filledDisplayer: AdDisplayer? = null

    fun resetInProgress() {
        inProgress = false
        skipCount = 0
    }

    /**
     * Asks the fallback in fallback mode, else the requester for the slot index; with none, the
     * callback hears noFill.
     */
    fun requestAdFill(callback: AdResultCallback, index: Int) {
        val requester = if (useFallback) fallback else requesters.getOrNull(index % maxOf(requesters.size, 1))
        if (requester == null) {
            callback.noFill()
        } else {
            requester.requestAdFill(callback)
        }
    }
}
