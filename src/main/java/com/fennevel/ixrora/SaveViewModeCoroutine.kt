/*
 * Writes the chosen view mode to the "symGroupHeatmap.viewMode" property when invoked in a
 * coroutine. Any exception is logged with the fragment's tag and not rethrown.
 */
package com.fennevel.ixrora

import app.feed.AppProperties
import kotlinx.coroutines.CoroutineScope
import app.data2.Logger2

/** Suspending lambda that saves view mode to config. */
class SaveViewModeCoroutine(
    private val value: String,
    private val fragment: IxroRaFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            AppProperties.setString("symGroupHeatmap.viewMode", value)
        } catch (e: Exception) {
            Logger2.logErrorWithThrowable(fragment.getLogTag(), "MainContent: ", e)
        }
    }
}
