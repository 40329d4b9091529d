package com.fennevel.ixrora

import core.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import util.AppLogger

/** Suspending lambda that saves view mode to config. */
class SaveViewModeCoroutine(
    private val value: String,
    private val fragment: IxroRaFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // An Exception from the write is logged, not rethrown, so the calling scope keeps running.
        try {
            FeatureFlags.set("symGroupHeatmap.viewMode", value)
        } catch (e: Exception) {
            AppLogger.error(fragment.getLogTag(), "MainContent: ", e)
        }
    }
}
