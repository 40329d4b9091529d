/*
 * Tracks a sync as idle, running or complete; isPending covers idle and running, and toggleState
 * switches between complete and idle.
 */
package app.feed

class SyncState {
    /**
     * New instances start idle, so they report pending.
     */
    var state = ST_IDLE

    val isPending: Boolean
        get() = isIdle || isRunning
    val isComplete: Boolean
        get() = ST_COMPLETE == state
    val isIdle: Boolean
        get() = ST_IDLE == state
    val isRunning: Boolean
        get() = ST_RUNNING == state

    /**
     * Any state except complete becomes complete, and complete resets to idle.
     */
    fun toggleState() {
        state = if (!isComplete) ST_COMPLETE else ST_IDLE
    }

    companion object {
        const val ST_IDLE = 0
        const val ST_RUNNING = 1
        const val ST_COMPLETE = 3
    }
}
