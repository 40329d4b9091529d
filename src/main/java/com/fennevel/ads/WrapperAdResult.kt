/*
 * Relays one group's result for one ComboAdRequester request, deciding under the combo's lock
 * whether a fill is delivered now or saved. The first group to fill sets the shared
 * RequestSetStatus.filled flag and passes its displayer on. Later fills are stored on the group
 * and in combo.readyToFill under the slot index. Open and close events pass straight to the
 * caller.
 */
package com.fennevel.ads

import android.util.Log

class WrapperAdResult(val index: Int,
                      val requesterType: String,
                      val status: RequestSetStatus,
                      val requester: AdRequesterStatus,
                      val callback: AdResultCallback?,
                      val combo: ComboAdRequester): AdResultCallback {
    private val logTag = "WrapperAdResult"

    override fun adClosed() {
        Log.i(logTag, "adClosed: requester ${requesterType}")
        this.callback?.adClosed()
    }

    override fun adOpened() {
        Log.i(logTag, "adOpened: requester ${requesterType}")
        this.callback?.adOpened()
    }

    override fun filled(displayer: AdDisplayer?) {
        synchronized(combo) {
            // Clearing inProgress on both fill and noFill lets this group take part in the next
            // request.
            requester.inProgress = false
            if (displayer != null) {
                val displayerName = displayer::class.simpleName
                if (status.filled) {
                    Log.i(logTag, "${status.currentReq}  Already filled another ad first. Saving AdDisplayer for next request: " +
                            "${displayerName} requester ${requesterType} useFallback ${combo.useFallback} index ${index}")
                    requester.filledDisplayer = displayer
                    // A later fill for the same index replaces the group stored here.
                    combo.readyToFill[index] = requester
                } else {
                    Log.i(logTag, "#" + status.currentReq + " COMBOFILL First filled displayer " + displayerName +
                            " requester " + requesterType + " useFallback " + combo.useFallback +
                            " index " + index
                    )
                    status.filled = true
                    callback?.filled(displayer)
                    requester.resetInProgress()
                }
                return
            }
        }
    }

    override fun noFill() {
        Log.i(logTag, "noFill: requester ${requesterType}")
        synchronized(combo) {
            requester.inProgress = false
            status.noFillCount += 1
            Log.i(logTag, "noFill: requester ${requesterType} noFillCount ${status.noFillCount} total ${combo.requesters.size}")
            if (status.noFillCount > combo.requesters.size) {
                Log.i(logTag, "noFill: THIS SHOULDN't happen")
            }
            // This count is shared with the skips counted in ComboAdRequester. Example with three
            // groups: if one fills and two report noFill, the count stops at 2, so noFill never
            // fires.
            if (status.noFillCount == combo.requesters.size) {
                Log.i(logTag, "noFill for any requester! useFallback ${combo.useFallback}")
                callback?.noFill()
            }
        }
    }
}
