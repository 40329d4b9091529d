package com.fennevel.ixrora

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import S3.AppLogger
import E3.FeatureFlags
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Tab
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Date

private class TabRowComposable(
        private val state: MutableState<IndexHeatmapFragment.HeatmapLaunchedEffectKey>,
        private val scope: CoroutineScope,
        private val fragment: IndexHeatmapFragment
) {

    @Composable
    operator fun invoke() {
        // Tab positions follow IndexRegistry order; that position is what goes into state and is
        // persisted.
        IndexRegistry.indexes().forEachIndexed  { index, def ->
            val selected = state.value.index == index
            // The fresh Date gives each tap a new key, even when the selected tab is tapped again.
            Tab(
                    selected = selected,
                    onClick = {
                        // Change tab
                        state.value = IndexHeatmapFragment.HeatmapLaunchedEffectKey(Date(), index)
                        scope.launch(Dispatchers.b()) {
                            try {
                                // Saved off the main thread; the tab has already switched through
                                // state, so a failed save only loses the remembered choice.
                                FeatureFlags.put("indexHeatmap.tabIndex", index.toString())
                            } catch (e: Exception) {
                                AppLogger.error(fragment.TAG, "Failed to save symGroupHeatmap.sizeTabIndex", e)
                            }
                        }
                    },
                    text = { Text(def.name(), color = if (selected) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface) }
            )
        }
    }
}
