package components

import androidx.compose.runtime.Composable
import com.fennevel.ixrora.ColorKeyRow

/** The index heatmap's footer: the key of its tiles' day-change colours. */
@Composable
fun HeatmapFooter() {
    ColorKeyRow("Today:")
}
