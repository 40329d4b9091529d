/*
 * Composes the overflow menu as an icon button that toggles it and a dropdown whose expansion
 * follows showFlag. Opening and dismissing both go through the toggle callback, so the caller owns
 * the expanded state and hands it back as showFlag on recomposition. The dropdown body passes the
 * view mode, grouping, fragment and scope on to DropdownItemsContent.
 */
package com.fennevel.ixrora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.DropdownMenu
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class OverflowMenuContent(
    private val toggle: (Boolean) -> Unit,
    private val showFlag: Boolean,
    private val detailedState: MutableState<HeatmapViewMode>,
    private val fragment: IxroRaFragment,
    private val scope: CoroutineScope,
    private val groupingState: MutableState<HeatmapGroupingMode>,
) {

    @Composable
    @JvmName(name = "invoke")
    operator fun invoke(rowScope: RowScope) {
        // The click action is remembered against both toggle and showFlag, so it is rebuilt
        // whenever the menu opens or closes and never acts on a stale expanded value.
        IconButton(
            onClick = remember(toggle, showFlag) { ToggleAction(toggle, showFlag) },
            content = HeatmapIcons.menuIcon,
        )
        DropdownMenu(
            expanded = showFlag,
            onDismissRequest = remember(toggle) { DismissAction(toggle) },
            content = {
                DropdownItemsContent(
                        detailedState = detailedState,
                        fragment = fragment,
                        scope = scope,
                        groupingState = groupingState,
                )
                        .invoke(this)
            },
        )
    }
}
