/*
 * Share button for a sector view of a heatmap that shares a link whose path is the index slug
 * followed by the URL-encoded route segments. A click does nothing unless the data state is
 * Loaded, since only that state supplies the index.
 */
package com.fennevel.ixrora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

internal class ShareSectorButton(
        private val state: IndexHeatmapFragment.IndexDataState,
        private val symbols: List<String>,
        private val fragment: IndexHeatmapFragment,
        private val name: String
) {

    @Composable
    operator fun invoke(it: RowScope) {
        val context = LocalContext.current
        IconButton(
                onClick = {
                    if (state is IndexHeatmapFragment.IndexDataState.Loaded) {
                        val indexDef = IndexRegistry.indexes()[state.index]
                        
                        // Build the sector path: /app/heatmap/{IndexSlug}/{Path...}
                        val parts = symbols.toMutableList()
                        // Drop a leading "root" route segment
                        if (parts.isNotEmpty() && parts[0] == "root") {
                            // For example, symbols [root, Energy, Oil] become [Energy, Oil] here,
                            // and the final path is the slug, then Energy, then Oil, joined by
                            // slashes.
                            parts.removeAt(0)
                        }
                        
                        // Put the index slug first
                        parts.add(0, indexDef.slug())
                        
                        // Encode each part and join them into the path
                        val encodedParts = parts.map { java.net.URLEncoder.encode(it, java.nio.charset.StandardCharsets.UTF_8.toString()) }
                        // URLEncoder uses form encoding, so a space in a segment becomes a plus
                        // sign and a slash becomes %2F, which keeps each segment at a single path
                        // level.
                        val path = encodedParts.joinToString("/")
                        
                        val title = "Share $name Heatmap"
                        val shareText = "Check out the $name Heatmap: https://quotes.example/app/heatmap/$path"
                        fragment.shareText(context, title, shareText)
                    }
                },
                content = IndexIcons.shareSector()
        )
    }

}
