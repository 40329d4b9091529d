/*
 * Toolbar share button for the selected index heatmap. It builds a title and a link from the index
 * registry entry at the current tab position and passes them to the fragment's share method.
 */
package com.fennevel.ixrora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext

internal class ShareHeatmapButton(
        private val state: MutableState<IndexHeatmapFragment.HeatmapLaunchedEffectKey>,
        private val fragment: IndexHeatmapFragment
) {


    @Composable
    operator fun invoke(it: RowScope) {
        val context = LocalContext.current
        // The tab index is read inside the click handler rather than at composition, so the link
        // follows whichever tab is selected at the moment of the click.
        IconButton(
                onClick = {
                    val def = IndexRegistry.indexes()[state.value.index]
                    // Share link ends with the index slug
                    val slug = def.slug()
                    val indexName = def.name()
                    val title = "Share $indexName Heatmap"
                    val shareText = "Check out the $indexName Heatmap: https://quotes.example/app/heatmap/$slug"
                    fragment.shareText(context, title, shareText)
                },
                content = IndexIcons.share()
        )
    }

}
