package com.fennevel.ixrora

import core.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import util.AppLogger

/** Suspending lambda that saves grouping mode to config. */
class SaveGroupingModeCoroutine(
    private val value: String,
    private val fragment: IxroRaFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // An Exception from the write is logged, not rethrown, so the calling scope keeps running.
        try {
            FeatureFlags.set("symGroupHeatmap.groupingMode", value)
        } catch (e: Exception) {
            AppLogger.error(fragment.getLogTag(), "MainContent: ", e)
        }
    }
}
