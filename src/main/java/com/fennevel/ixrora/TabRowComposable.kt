/*
 * Tab row that lists every registered index and marks as selected the tab whose position equals
 * the index in the shared launched-effect key. A click replaces that key and saves the chosen
 * position to app properties on an IO coroutine. A failed save is only logged and does not undo
 * the tab change.
 */
package com.fennevel.ixrora

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.data2.Logger2
import app.feed.AppProperties
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Tab
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Date

internal class TabRowComposable(
        private val state: MutableState<IndexHeatmapFragment.HeatmapLaunchedEffectKey>,
        private val scope: CoroutineScope,
        private val fragment: IndexHeatmapFragment
) {

    @Composable
    operator fun invoke() {
        IndexRegistry.indexes().forEachIndexed  { index, def ->
            val selected = state.value.index == index
            // Each click stores a new key object stamped with the current time, even if the tab is
            // already selected.
            Tab(
                    selected = selected,
                    onClick = {
                        // Change tab
                        state.value = IndexHeatmapFragment.HeatmapLaunchedEffectKey(Date(), index)
                        scope.launch(Dispatchers.IO) {
                            try {
                                // The position is stored as a decimal string, so tab 2 is saved as
                                // "2".
                                AppProperties.setString("indexHeatmap.tabIndex", index.toString())
                            } catch (e: Exception) {
                                Logger2.logErrorWithThrowable(fragment.logTag, "Failed to save symGroupHeatmap.sizeTabIndex", e)
                            }
                        }
                    },
                    text = { Text(def.name(), color = if (selected) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface) }
            )
        }
    }
}
