/*
 * Hosts the heatmap's main content in a column sized by the caller's modifier. Every selection,
 * toggle, tab and update-trigger argument goes unchanged to the fragment's static main-content
 * call.
 */
package com.fennevel.ixrora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import core.SymbolGroup
import java.util.Date

/**
 * Column that hosts the fragment's main heatmap content with a weighted modifier.
 */
@Composable
internal fun HeatmapLayoutContent(
    modifier: Modifier,
    fragment: IxroRaFragment,
    callHeader: IxroRaFragment,
    selectedGroup: SymbolGroup?,
    onSelectedGroupChange: (Boolean) -> Unit,
    onUseSymbolColorsChange: (Boolean) -> Unit,
    onUseYield2Change: (Any?, Any?) -> Unit,
    onTabSelected: (Any?, Any?) -> Unit,
    heatmapUpdateTrigger: Date?,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The same fragment fills the first two positions, and callHeader is passed as a separate
        // fragment argument. The inner weight(1f) lets the main content fill this column's height,
        // which works only because the call is a direct child of the Column.
        IxroRaFragment.`callMainContent$services`(fragment, fragment, Modifier.weight(1f),
            callHeader,
            selectedGroup,
            onSelectedGroupChange,
            onUseSymbolColorsChange,
            onUseYield2Change,
            onTabSelected,
            heatmapUpdateTrigger)
    }
}
