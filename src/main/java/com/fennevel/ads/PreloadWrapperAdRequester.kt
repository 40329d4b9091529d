/*
 * Keeps ads preloaded for a list of requesters and serves fill requests from whatever has already
 * filled. Each requester is wrapped in a CallbackIndex. Starting at construction, preloadAt asks
 * one callback at a time to fill, in steps 500 ms apart, and moves to the next position after each
 * result, skip or exception, wrapping past the end. A background event cancels the timer, which
 * ends this chain; a foreground event creates a new timer and restarts at position 0.
 * requestAdFill walks the callbacks round-robin, independently of the preload position.
 */
package com.fennevel.ads

import android.util.Log
import app.core.Event
import app.core.EventBus
import app.core.Listener
import java.util.Timer
import java.util.TimerTask

class PreloadWrapperAdRequester(val wrapped: List<AdRequester>): AdRequester {
    private val logTag = "PreWrapAdRequester"
    /**
     * The timer is null while the app is in the background. preloadAfterDelay uses ?., so
     * scheduling is silently dropped then. It must be declared above init, which schedules on it
     * straight away.
     */
    var timer: Timer? = Timer()
    /**
     * Holds one CallbackIndex per wrapped requester, in the same order.
     */
    val callbacks: List<CallbackIndex> = createCallbacks()
    private val backgroundListener = Listener{ onAppBackground(it) }
    private val foregroundListener = Listener{ onAppForeground(it) }

    init {
        EventBus.getInstance().subscribe(backgroundListener, "ApplicationDidEnterBackgroundNotification", null)
        EventBus.getInstance().subscribe(foregroundListener, "ApplicationWillEnterForegroundNotification", null)
        preloadAfterDelay(0)
    }

    private fun onAppBackground(event: Event) {
        Log.i(logTag, "App entered Background... stoping ad preload")
        // Clearing the field matters because a cancelled Timer throws IllegalStateException on
        // schedule, and callbacks still in flight call preloadAfterDelay.
        this.timer?.cancel()
        this.timer = null
    }

    private fun onAppForeground(event: Event) {
        Log.i(logTag, "App entered foreground... Starting ad preload")
        // A cancelled Timer cannot be reused, so a new one is created before the chain restarts at
        // position 0.
        this.timer = Timer()
        preloadAfterDelay(0)
    }

    /**
     * Next position for requestAdFill; the preload position lives only in the arguments passed
     * between preloadAt calls.
     */
    var index = 0
    /**
     * Set to the CallbackIndex whose fill was last handed out; it is marked not in use on the next
     * request.
     */
    private var activeCallback: CallbackIndex? = null;

    private fun createCallbacks(): List<CallbackIndex> {
        Log.i(logTag, "initCallbacks")
        val cbs = mutableListOf<CallbackIndex>()
        for ((index, requester) in wrapped.withIndex()) {
            cbs.add(CallbackIndex(index, requester))
        }
        return cbs
    }

    /**
     * Example with five callbacks: after position 4 finishes, preloadAfterDelay(5) leads to
     * preloadAt(5), which wraps c to 0.
     */
    private fun preloadAt(b: Int) {
        var c = b
        if (c >= callbacks.size) {
            Log.i(logTag, "preloadCallbacks: wrapping index 0")
            c = 0
        }
        var cb: CallbackIndex
        try {
            cb = callbacks[c]
            if (b == 5) {
                Log.i(logTag, "preload: preloading last")
            }
            // A callback that is not ready is skipped. If none are ready, the chain keeps polling
            // around the list every 500 ms.
            if (!cb.isReadyForRequest()) {
                Log.i(logTag, "preloadCallbacks: NOTREADY for request " + b + " callback " + cb + " req " + cb.requester + ". Requesting next.")
                preloadAfterDelay(c+1)
                return;
            }
            Log.i(logTag, "preloadCallbacks: PRELOADING " + b + " callback " + cb + " req " +cb.requester);
            // The chain advances only when the request answers with filled or noFill; open and
            // close events are forwarded without scheduling.
            cb.requestAdFill(object :AdResultCallback{
                override fun filled(displayer: AdDisplayer?) {
                    cb.filled(displayer)
                    preloadAfterDelay(c+1)
                }
                override fun noFill() {
                    cb.noFill()
                    preloadAfterDelay(c+1)
                }
                override fun adOpened() {
                    cb.adOpened()
                }
                override fun adClosed() {
                    cb.adClosed()
                }
            })
        } catch (e: Exception) {
            Log.e(logTag, "preload: cb.requestAdFill exception", e)
            preloadAfterDelay(c+1);
            return;
        }
    }

    /**
     * Each step is a one-shot task run 500 ms later on the Timer's thread.
     */
    private fun preloadAfterDelay(c: Int) {
        Log.i(logTag, "preloadAfterDelay: " + c)
        timer?.schedule(object : TimerTask() {
            override fun run() {
                preloadAt(c)
            }
        }, 500)
    }

    /**
     * Example with three callbacks: index goes 0, 1, 2, 0. The callback at the current index is
     * used whether or not it holds a fill. The previous active callback is released in either
     * case, but this one becomes active only when useFilledIfAvailable returns true.
     */
    override fun requestAdFill(callback: AdResultCallback?) {
        val requester = callbacks[index]

        if (index >= callbacks.size - 1) {
            index = 0
        } else {
            index += 1
        }

        val good = requester.useFilledIfAvailable(callback)
        if (activeCallback != null) {
            activeCallback!!.markNotUsing()
        }
        if (good) {
            activeCallback = requester
        }
    }
}
