/*
 * Builds the screen shell: a full-size surface in the theme's background color holds a top-aligned
 * column. The caller's content goes first with a modifier that claims all leftover height, and the
 * footer is placed below it.
 */
package com.fennevel.ixrora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import components.HeatmapFooter as Footer

/**
 * Root surface that fills the screen and invokes [content] with the weighted (flex) modifier.
 */
@Composable
internal fun BackgroundSurfaceContent(
    content: @Composable (Modifier) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colors.background,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Column sizes the unweighted footer first and gives the remaining height to whatever
            // the content applies this weight to, so the content must apply it to its top-level
            // element.
            content.invoke(Modifier.weight(1f))
            Footer()
        }
    }
}
