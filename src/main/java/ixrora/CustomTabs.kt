/*
 * Draws a pill-shaped row of tabs, one per string in the list, and keeps the selected index as
 * local remembered state. Clicking a tab stores its index, which recomposes the row so that tab
 * gets a white rounded background. Selection starts at the first tab and is not reported to the
 * caller.
 */
package ixrora

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun CustomTabs(
    list:List<String>
) {
    // Has no key, so the index is kept across recompositions even when the list changes.
    var selectedIndex by remember { mutableStateOf(0) }
    TabRow(
        selectedTabIndex = selectedIndex,
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(50)),
        backgroundColor = Color(0xFF1E76DA),
        indicator = { tabPositions ->
            TabRowDefaults.Indicator()
        },
        tabs = {
            list.forEachIndexed { index, title ->
                val selected = selectedIndex == index
                // Unselected tabs use the row's own blue, so only the selected one stands out.
                val modifier = if (selected) {
                    Modifier
                        .padding(5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White)
                } else {
                    Modifier
                        .padding(5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFF1E76DA))
                }
                // The label colour is the same whether or not the tab is selected.
                Tab(
                    selected =selected,
                    onClick = {  selectedIndex = index },
                    modifier = modifier,
                    text = { Text(title, color = Color(0xFF6FAAEE)) }
                )

            }
        }
    )
}
