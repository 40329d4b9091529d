package com.fennevel.ixrora

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

// The heatmap's change colours, from deep red through grey to bright green.
val LossColorStrong = Color(0xFFF63538)
val LossColorMedium = Color(0xFFBF4045)
val LossColorLight = Color(0xFF8B444E)
val NeutralColor = Color(0xFF414554)
val GainColorLight = Color(0xFF35764E)
val GainColorMedium = Color(0xFF2F9E4F)
val GainColorStrong = Color(0xFF30CC5A)

@Composable
fun HeatmapTheme(content: @Composable () -> Unit) {
    MaterialTheme(colors = lightColors(), content = content)
}

@Composable
fun tabRowBackgroundColor(): Color = MaterialTheme.colors.surface

object ColorBlender {
    /**
     * The colour [value] takes between [startColor] at [startValue] and [endColor] at [endValue];
     * values outside the range take the nearer end.
     */
    fun blend(startColor: Color, endColor: Color, startValue: Float, endValue: Float, value: Float): Color {
        val fraction = ((value - startValue) / (endValue - startValue)).coerceIn(0f, 1f)
        return lerp(startColor, endColor, if (fraction.isNaN()) 0f else fraction)
    }
}

/**
 * Colour of a day change in percent: full loss/gain colour beyond ±3%, blended in between.
 */
fun dayPercentColor(percent: Float): Color {
    return when {
        percent < -3f -> LossColorStrong
        percent < -2f -> ColorBlender.blend(LossColorStrong, LossColorMedium, -3f, -2f, percent)
        percent < -1f -> ColorBlender.blend(LossColorMedium, LossColorLight, -2f, -1f, percent)
        percent < 0f -> ColorBlender.blend(LossColorLight, NeutralColor, -1f, 0f, percent)
        percent > 3f -> GainColorStrong
        percent > 2f -> ColorBlender.blend(GainColorMedium, GainColorStrong, 2f, 3f, percent)
        percent > 1f -> ColorBlender.blend(GainColorLight, GainColorMedium, 1f, 2f, percent)
        else -> ColorBlender.blend(NeutralColor, GainColorLight, 0f, 1f, percent)
    }
}
