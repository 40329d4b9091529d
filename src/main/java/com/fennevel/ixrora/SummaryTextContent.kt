/*
 * Builds two annotated strings, one for today's change and one for the total gain, each a label
 * followed by a value read from MutableState, so new text is picked up on recomposition.
 */
package com.fennevel.ixrora

import app.feed.SymbolGroup
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Content of the summary text row showing "Today: …" followed by "Gain: …".
 *
 * Pieces are separated so that the labels keep the default theme text
 * color; only the values are colored.
 */
class SummaryTextContent(
    private val group: SymbolGroup,
    private val todayText: MutableState<String>,
    private val gainText: MutableState<String>
) {
    @Composable
    fun invoke() {
        val todayString = buildAnnotatedString {
            withStyle(SpanStyle(color = LocalTextStyle.current.color)) {
                append("Today: ")
            }
            // changeColor goes through the Color constructor, so the value's color comes from the
            // group rather than the theme.
            withStyle(SpanStyle(color = Color(group.changeColor))) {
                append(todayText.value)
            }
        }

        // End padding of 2 dp separates this text from the gain text emitted next.
        Text(
            text = todayString,
            modifier = Modifier.padding(end = 2.dp)
        )

        val gainString = buildAnnotatedString {
            withStyle(SpanStyle(color = LocalTextStyle.current.color)) {
                append("Gain: ")
            }
            // The gain value uses totalChangeColor, which can differ from the today color above.
            withStyle(SpanStyle(color = Color(group.totalChangeColor))) {
                append(gainText.value)
            }
        }
        Text(text = gainString)
    }
}
