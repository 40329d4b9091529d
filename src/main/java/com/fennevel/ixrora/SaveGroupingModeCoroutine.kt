/*
 * Writes the chosen grouping mode to the "symGroupHeatmap.groupingMode" property when invoked in a
 * coroutine. Any exception from the write is logged under the fragment's tag instead of
 * propagating.
 */
package com.fennevel.ixrora

import app.feed.AppProperties
import kotlinx.coroutines.CoroutineScope
import app.data2.Logger2

/** Suspending lambda that saves grouping mode to config. */
class SaveGroupingModeCoroutine(
    private val value: String,
    private val fragment: IxroRaFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            AppProperties.setString("symGroupHeatmap.groupingMode", value)
        } catch (e: Exception) {
            Logger2.logErrorWithThrowable(fragment.getLogTag(), "MainContent: ", e)
        }
    }
}
